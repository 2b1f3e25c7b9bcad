/*
 * Holds one purchase order read from a JSON object as seven string fields, with getters and
 * setters for later access. The constructor reads each key in turn with no presence check. The
 * first missing key stops parsing and is logged, and that field and those after it stay null.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PurchaseOrderItem implements Serializable
{
    private String amount;
    private String createTime;
    private String notes;
    private String purchaseOrderId;
    private String shopId;
    private String status;
    private String supplierId;

    public PurchaseOrderItem(JSONObject data)
    {
        try
        {
            this.setPurchaseOrderId(data.getString("purchase_order_id"));
            this.setShopId(data.getString("shop_id"));
            this.setSupplierId(data.getString("supplier_id"));
            // amount keeps the JSON number's text, so 120 becomes "120"; no arithmetic happens
            // here.
            this.setAmount(data.getString("amount"));
            this.setStatus(data.getString("status"));
            // Unlike OrderItem there is no "null" screening here: a JSON null for notes, or for
            // any key in this constructor, is stored as the four-letter string "null" by
            // getString.
            this.setNotes(data.getString("notes"));
            this.setCreateTime(data.getString("create_time"));
        } catch (Exception e)
        {
            // Swallows the exception after logging the raw input, so the caller receives a partly
            // filled object instead of an error.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + data + "\"");
         }
    }

    public String getAmount()
    {
        return this.amount;
    }

    public String getCreateTime()
    {
        return this.createTime;
    }

    public String getNotes()
    {
        return this.notes;
    }

    public String getPurchaseOrderId()
    {
        return this.purchaseOrderId;
    }

    public String getShopId()
    {
        return this.shopId;
    }

    public String getStatus()
    {
        return this.status;
    }

    public String getSupplierId()
    {
        return this.supplierId;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public void setCreateTime(String createTime)
    {
        this.createTime = createTime;
    }

    public void setNotes(String notes)
    {
        this.notes = notes;
    }

    public void setPurchaseOrderId(String purchaseOrderId)
    {
        this.purchaseOrderId = purchaseOrderId;
    }

    public void setShopId(String shopId)
    {
        this.shopId = shopId;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setSupplierId(String supplierId)
    {
        this.supplierId = supplierId;
    }
}
