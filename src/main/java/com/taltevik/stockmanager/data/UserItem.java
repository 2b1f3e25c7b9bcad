/*
 * Holds one user's account data, built from a JSON object or left empty by the no-argument
 * constructor. The JSON constructor never reads a token, so callers must supply it through
 * setToken.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import org.json.JSONObject;

public class UserItem {

    private String userId;
    private String token;
    private String userName;
    private String email;
    private String timezone;
    private String defaultShopId;
    private String passwordExpiryDate;

    /**
     * Starts with every field null, to be filled through the public setters.
     */
    public UserItem() {

    }

    public UserItem(JSONObject object){
        try {
            // "user_id" is required: getString throws when it is missing, which skips every
            // optional field below and leaves them null.
            setUserId(object.getString("user_id"));
            // Each optional key is checked with isNull as well as has, because getString on a JSON
            // null returns the text "null" rather than failing.
            if(object.has("username") && !object.isNull("username"))setUserName(object.getString("username"));
            if(object.has("email") && !object.isNull("email"))setEmail(object.getString("email"));
            if(object.has("timezone") && !object.isNull("timezone"))setTimezone(object.getString("timezone"));
            if(object.has("default_shop_id") && !object.isNull("default_shop_id"))setDefaultShopId(object.getString("default_shop_id"));
            if(object.has("password_expiry_date") && !object.isNull("password_expiry_date"))setPasswordExpiryDate(object.getString("password_expiry_date"));
        } catch (Exception e) {
            // The object may be a login answer, so its content is not logged
            Log.e("Data Error", "Could not parse malformed JSON");
        }
    }

    public String getDefaultShopId() {
        return defaultShopId;
    }

    public String getEmail() {
        return email;
    }

    public String getPasswordExpiryDate() {
        return passwordExpiryDate;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setDefaultShopId(String defaultShopId) {
        this.defaultShopId = defaultShopId;
    }

    /**
     * Email, user name and password expiry are private to set, so they can only come from the JSON
     * constructor.
     */
    private void setEmail(String email) {
        this.email = email;
    }

    private void setPasswordExpiryDate(String passwordExpiryDate) {
        this.passwordExpiryDate = passwordExpiryDate;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    private void setUserName(String userName) {
        this.userName = userName;
    }
}
