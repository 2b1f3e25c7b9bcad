/*
 * Reads a quantity and a variation string from a JSON object; both keys are required, and a
 * failure is logged and leaves any field not yet read as null.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class OrderItemVariationItem implements Serializable
{
    private String quantity;
    private String variation;

    public OrderItemVariationItem(JSONObject data)
    {
        try
        {
            // quantity is read first, so if it is missing, variation is never read; a numeric
            // quantity is kept as its text.
            this.setQuantity(data.getString("quantity"));
            this.setVariation(data.getString("variation"));

        } catch (Exception e)
        {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + data + "\"");
         }
    }

    public String getQuantity()
    {
        return this.quantity;
    }

    public String getVariation()
    {
        return this.variation;
    }

    public void setQuantity(String quantity)
    {
        this.quantity = quantity;
    }

    public void setVariation(String variation)
    {
        this.variation = variation;
    }
}
