/*
 * Holds string fields for an item's id, name, variation and SKU plus a map of quantities; unlike
 * the other classes here it has no JSON constructor, so every field is filled through setters.
 */
package com.taltevik.stockmanager.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class OrderItemItem implements Serializable
{
    private String itemId;
    private String itemName;
    private String itemVariation;
    /**
     * Starts empty, not null, and getItemQuantity hands out this same map. Serializing the object
     * fails if any value in the map is not itself serializable.
     */
    private Map<String, Object> itemQuantity = new HashMap<>();
    private String sku;

    public String getItemId()
    {
        return this.itemId;
    }

    public String getItemName()
    {
        return this.itemName;
    }

    public Map<String, Object> getItemQuantity()
    {
        return this.itemQuantity;
    }

    public String getItemVariation()
    {
        return this.itemVariation;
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

    public void setItemQuantity(Map<String, Object> itemQuantity)
    {
        this.itemQuantity = itemQuantity;
    }

    public void setItemVariation(String itemVariation)
    {
        this.itemVariation = itemVariation;
    }

    public void setSku(String sku)
    {
        this.sku = sku;
    }
}
