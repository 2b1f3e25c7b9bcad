/*
 * Holds one line of a stock request: the matching item ids in the sending and receiving shops, a
 * variation, and the requested amount as text. The JSON constructor requires every key except the
 * two item names, which become empty strings when missing or "null". A failure is logged inside
 * the constructor rather than thrown, so callers get an object whose later fields are left null.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class StockRequestItemItem implements Serializable {

    private String stockRequestItemId;
    private String stockRequestId;
    private String fromItemId;
    private String fromItemName;
    private String toItemId;
    private String toItemName;
    private String itemVariation;
    private String requestStock;

    public StockRequestItemItem() {

    }

    /**
     * Keys are read in field order, so a missing key leaves it and every field after it null; for
     * example, a missing to_item_id leaves the variation and request amount unset as well.
     */
    public StockRequestItemItem(JSONObject object) {
        try {
            setStockRequestItemId(object.getString("stock_request_item_id"));
            setStockRequestId(object.getString("stock_request_id"));
            setFromItemId(object.getString("from_item_id"));
            // Comparing with "null" catches a JSON null, which getString returns as that text.
            if(object.has("from_item_name") && ! object.getString("from_item_name").equals("null"))setFromItemName(object.getString("from_item_name"));
            else setFromItemName("");
            setToItemId(object.getString("to_item_id"));
            if(object.has("to_item_name") && ! object.getString("to_item_name").equals("null"))setToItemName(object.getString("to_item_name"));
            else setToItemName("");
            setItemVariation(object.getString("item_variation"));
            // The requested amount is not parsed as a number here, so a non-numeric value is
            // stored as given.
            setRequestStock(object.getString("request_stock"));
        } catch (Exception e) {
            // Catching the error here is what lets StockRequestItem add a partly filled line
            // instead of failing the whole request.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public String getFromItemId() {
        return fromItemId;
    }

    public String getFromItemName() {
        return fromItemName;
    }

    public String getItemVariation() {
        return itemVariation;
    }

    public String getRequestStock() {
        return requestStock;
    }

    public String getStockRequestId() {
        return stockRequestId;
    }

    public String getStockRequestItemId() {
        return stockRequestItemId;
    }

    public String getToItemId() {
        return toItemId;
    }

    public String getToItemName() {
        return toItemName;
    }

    public void setFromItemId(String fromItemId) {
        this.fromItemId = fromItemId;
    }

    public void setFromItemName(String fromItemName) {
        this.fromItemName = fromItemName;
    }

    public void setItemVariation(String itemVariation) {
        this.itemVariation = itemVariation;
    }

    public void setRequestStock(String requestStock) {
        this.requestStock = requestStock;
    }

    public void setStockRequestId(String stockRequestId) {
        this.stockRequestId = stockRequestId;
    }

    public void setStockRequestItemId(String stockRequestItemId) {
        this.stockRequestItemId = stockRequestItemId;
    }

    public void setToItemId(String toItemId) {
        this.toItemId = toItemId;
    }

    public void setToItemName(String toItemName) {
        this.toItemName = toItemName;
    }
}
