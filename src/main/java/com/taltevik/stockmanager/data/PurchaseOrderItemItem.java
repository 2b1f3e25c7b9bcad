/*
 * Holds eight string fields read from a JSON object: its own id, a purchase order id, an item's
 * id, name, variation and SKU, and a price and quantity. The constructor reads the keys in a fixed
 * order without presence checks. The first missing key throws, the catch logs the input, and that
 * field and every later one stay null.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PurchaseOrderItemItem implements Serializable
{
    private String itemId;
    private String itemName;
    private String itemVariation;
    private String price;
    private String purchaseOrderId;
    private String purchaseOrderItemId;
    private String quantity;
    private String sku;

    public PurchaseOrderItemItem(JSONObject data)
    {
        try
        {
            // Because this key is read first, JSON lacking it leaves all eight fields null.
            this.setPurchaseOrderItemId(data.getString("purchase_order_item_id"));
            this.setPurchaseOrderId(data.getString("purchase_order_id"));
            this.setItemId(data.getString("item_id"));
            this.setItemName(data.getString("item_name"));
            this.setItemVariation(data.getString("item_variation"));
            this.setSku(data.getString("sku"));
            // price and quantity are kept as text: a JSON 4.5 becomes "4.5" and a JSON null
            // becomes "null", since nothing here screens or parses them.
            this.setPrice(data.getString("price"));
            this.setQuantity(data.getString("quantity"));
        } catch (Exception e)
        {
            // Any exception, including one from a null data argument, is logged with the raw input
            // and swallowed, so callers get a partly filled object instead of an error.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + data + "\"");
         }
    }

    public String getItemId()
    {
        return this.itemId;
    }

    public String getItemName()
    {
        return this.itemName;
    }

    public String getItemVariation()
    {
        return this.itemVariation;
    }

    public String getPrice()
    {
        return this.price;
    }

    public String getPurchaseOrderId()
    {
        return this.purchaseOrderId;
    }

    public String getPurchaseOrderItemId()
    {
        return this.purchaseOrderItemId;
    }

    public String getQuantity()
    {
        return this.quantity;
    }

    public String getSku()
    {
        return this.sku;
    }

    public void setItemId(String itemId)
    {
        this.itemId = itemId;
    }

    public void setItemName(String itemName)
    {
        this.itemName = itemName;
    }

    public void setItemVariation(String itemVariation)
    {
        this.itemVariation = itemVariation;
    }

    public void setPrice(String price)
    {
        this.price = price;
    }

    public void setPurchaseOrderId(String purchaseOrderId)
    {
        this.purchaseOrderId = purchaseOrderId;
    }

    public void setPurchaseOrderItemId(String purchaseOrderItemId)
    {
        this.purchaseOrderItemId = purchaseOrderItemId;
    }

    public void setQuantity(String quantity)
    {
        this.quantity = quantity;
    }

    public void setSku(String sku)
    {
        this.sku = sku;
    }
}
