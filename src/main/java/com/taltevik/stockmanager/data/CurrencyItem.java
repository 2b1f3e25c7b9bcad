/*
 * Reads a currency code and symbol from a JSON object, logging the object and leaving fields unset
 * when either key is missing.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import org.json.JSONObject;

public class CurrencyItem {

    private String currencyCode;
    private String symbol;

    public CurrencyItem(JSONObject object){
        try {
            currencyCode = object.getString("currency_code");
            symbol = object.getString("symbol");
        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }
}
