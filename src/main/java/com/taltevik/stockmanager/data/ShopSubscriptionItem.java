/*
 * Holds a shop's subscription record from JSON: two required ids and four expiry values kept as
 * text. The JSON constructor reads the ids with getString, so a missing one aborts the parse. It
 * reads each expiry only when isNull reports the key present and not JSON null; otherwise that
 * expiry stays null. There is no loaded flag, so a failed parse shows only in the log and in the
 * fields it left null.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopSubscriptionItem implements Serializable{

    private String shopSubscriptionId;
    private String shopId;
    /**
     * Null means the key was absent or JSON null in the source; any other value is the text given,
     * with no date parsing here.
     */
    private String siteExpiry = null;
    private String trialExpiry = null;
    private String enterpriseExpiry = null;
    private String enterpriseTrialExpiry = null;

    public ShopSubscriptionItem() {

    }

    public ShopSubscriptionItem(JSONObject object){
        try {
            // If this throws, every field stays null; if shop_id is the one missing, only the
            // subscription id is set.
            setShopSubscriptionId(object.getString("shop_subscription_id"));
            setShopId(object.getString("shop_id"));
            if(!object.isNull("site_expiry"))setSiteExpiry(object.getString("site_expiry"));
            if(!object.isNull("trial_expiry"))setTrialExpiry(object.getString("trial_expiry"));
            if(!object.isNull("enterprise_expiry"))setEnterpriseExpiry(object.getString("enterprise_expiry"));
            if(!object.isNull("enterprise_trial_expiry"))setEnterpriseTrialExpiry(object.getString("enterprise_trial_expiry"));
        } catch (Exception e) {
            Log.e("Data Error","Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public String getEnterpriseExpiry() {
        return enterpriseExpiry;
    }

    public String getEnterpriseTrialExpiry() {
        return enterpriseTrialExpiry;
    }

    public String getShopId() {
        return shopId;
    }

    public String getShopSubscriptionId() {
        return shopSubscriptionId;
    }

    public String getSiteExpiry() {
        return siteExpiry;
    }

    public String getTrialExpiry() {
        return trialExpiry;
    }

    public void setEnterpriseExpiry(String enterpriseExpiry) {
        this.enterpriseExpiry = enterpriseExpiry;
    }

    public void setEnterpriseTrialExpiry(String enterpriseTrialExpiry) {
        this.enterpriseTrialExpiry = enterpriseTrialExpiry;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopSubscriptionId(String shopSubscriptionId) {
        this.shopSubscriptionId = shopSubscriptionId;
    }

    public void setSiteExpiry(String siteExpiry) {
        this.siteExpiry = siteExpiry;
    }

    public void setTrialExpiry(String trialExpiry) {
        this.trialExpiry = trialExpiry;
    }
}
