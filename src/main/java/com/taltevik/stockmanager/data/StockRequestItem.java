/*
 * Holds one stock request between two shops, with its line items, built from JSON or filled by
 * hand. The JSON constructor requires the ids, notes, status and create time, turns absent or
 * "null" shop names into empty strings, and builds one StockRequestItemItem per element of the
 * items array. Any failure is logged and leaves the fields set so far; there is no flag marking
 * success.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class StockRequestItem implements Serializable{

    private String stockRequestId;
    private String fromShopId;
    private String fromShopName;
    private String toShopId;
    private String toShopName;
    private String notes;
    private String status;
    private String createTime;
    /**
     * Starts as an empty list, so a request whose JSON has no items, or whose parse fails, still
     * returns a list from getItems.
     */
    private ArrayList<StockRequestItemItem> items = new ArrayList<>();

    public StockRequestItem() {
        // Notes start as an empty string for hand-built requests; the other text fields start
        // null.
        setNotes("");
    }

    public StockRequestItem(JSONObject object) {
        try {
            setStockRequestId(object.getString("stock_request_id"));
            setFromShopId(object.getString("from_shop_id"));
            // The comparison with "null" catches a JSON null, which getString turns into that
            // text; such names and missing ones both become empty strings.
            if(object.has("from_shop_name") && ! object.getString("from_shop_name").equals("null"))setFromShopName(object.getString("from_shop_name"));
            else setFromShopName("");
            setToShopId(object.getString("to_shop_id"));
            if(object.has("to_shop_name") && ! object.getString("to_shop_name").equals("null"))setToShopName(object.getString("to_shop_name"));
            else setToShopName("");
            // Unlike the names, notes must be present; if it is missing, status, create time and
            // items stay unset.
            setNotes(object.getString("notes"));
            setStatus(object.getString("status"));
            setCreateTime(object.getString("create_time"));
            // A missing or "null" items key keeps the initial empty list.
            if(object.has("items") && ! object.getString("items").equals("null")){
                // Built in a local list and assigned only after the loop, so an element that is
                // not an object aborts the parse and leaves the field as the empty list rather
                // than a partial one.
                ArrayList<StockRequestItemItem> items = new ArrayList<>();
                JSONArray jsonArray = object.getJSONArray("items");
                for(int i=0;i<jsonArray.length();i++){
                    JSONObject itemObj = jsonArray.getJSONObject(i);
                    // Each element's own parse errors are caught inside StockRequestItemItem, so a
                    // malformed element is still added, with some of its fields unset.
                    items.add(new StockRequestItemItem(itemObj));
                }
                setItems(items);
            }
        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getFromShopId() {
        return fromShopId;
    }

    public String getFromShopName() {
        return fromShopName;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it show up in this request.
     */
    public ArrayList<StockRequestItemItem> getItems() {
        return items;
    }

    public String getNotes() {
        return notes;
    }

    public String getStatus() {
        return status;
    }

    public String getStockRequestId() {
        return stockRequestId;
    }

    public String getToShopId() {
        return toShopId;
    }

    public String getToShopName() {
        return toShopName;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setFromShopId(String fromShopId) {
        this.fromShopId = fromShopId;
    }

    public void setFromShopName(String fromShopName) {
        this.fromShopName = fromShopName;
    }

    public void setItems(ArrayList<StockRequestItemItem> items) {
        this.items = items;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStockRequestId(String stockRequestId) {
        this.stockRequestId = stockRequestId;
    }

    public void setToShopId(String toShopId) {
        this.toShopId = toShopId;
    }

    public void setToShopName(String toShopName) {
        this.toShopName = toShopName;
    }
}
