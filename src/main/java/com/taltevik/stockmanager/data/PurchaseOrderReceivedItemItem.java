/*
 * Holds a record of five string fields, built either empty, to be filled through setters, or from
 * a JSON object. The JSON constructor reads all five keys in order without presence checks and
 * logs the first failure instead of throwing, leaving later fields null.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class PurchaseOrderReceivedItemItem implements Serializable
{
    private String purchaseOrderId;
    private String purchaseOrderItemId;
    private String purchaseOrderReceivedItemId;
    private String receivedQuantity;
    private String receivedTime;

    /**
     * Sets the received-item id to "-1" and leaves every other field null until setters fill them.
     */
    public PurchaseOrderReceivedItemItem()
    {
        this.setPurchaseOrderReceivedItemId("-1");
    }

    /**
     * Does not call the no-argument constructor, so a missing purchase_order_received_item_id
     * leaves the id null rather than "-1" and the remaining keys unread.
     */
    public PurchaseOrderReceivedItemItem(JSONObject data)
    {
        try
        {
            this.setPurchaseOrderReceivedItemId(data.getString("purchase_order_received_item_id"));
            this.setPurchaseOrderId(data.getString("purchase_order_id"));
            this.setPurchaseOrderItemId(data.getString("purchase_order_item_id"));
            // received_quantity is stored as text, so a JSON 3 becomes "3", and a JSON null
            // becomes the string "null".
            this.setReceivedQuantity(data.getString("received_quantity"));
            this.setReceivedTime(data.getString("received_time"));

        } catch (Exception e)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + data + "\"");
         }
    }

    public String getPurchaseOrderId()
    {
        return this.purchaseOrderId;
    }

    public String getPurchaseOrderItemId()
    {
        return this.purchaseOrderItemId;
    }

    public String getPurchaseOrderReceivedItemId()
    {
        return this.purchaseOrderReceivedItemId;
    }

    public String getReceivedQuantity()
    {
        return this.receivedQuantity;
    }

    public String getReceivedTime()
    {
        return this.receivedTime;
    }

    public void setPurchaseOrderId(String purchaseOrderId)
    {
        this.purchaseOrderId = purchaseOrderId;
    }

    public void setPurchaseOrderItemId(String purchaseOrderItemId)
    {
        this.purchaseOrderItemId = purchaseOrderItemId;
    }

    public void setPurchaseOrderReceivedItemId(String purchaseOrderReceivedItemId)
    {
        this.purchaseOrderReceivedItemId = purchaseOrderReceivedItemId;
    }

    public void setReceivedQuantity(String receivedQuantity)
    {
        this.receivedQuantity = receivedQuantity;
    }

    public void setReceivedTime(String receivedTime)
    {
        this.receivedTime = receivedTime;
    }
}
