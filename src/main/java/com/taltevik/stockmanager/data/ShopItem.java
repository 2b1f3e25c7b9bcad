/*
 * Holds one shop's settings as read from a JSON object, keeping every value as the text the JSON
 * gave, with no parsing of numbers, flags or currencies. The JSON constructor copies each known
 * key through its setter and marks the object loaded only if it reaches the end without an
 * exception. The no-argument constructor and the setters never touch that flag. Getters and
 * setters are plain field access, so callers decide what each text value means. Every field is a
 * String or a boolean, so default Java serialization carries the whole object, the loaded flag
 * included.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

public class ShopItem implements Serializable {

    /**
     * Only key the JSON constructor requires; if it is absent the parse stops at once, leaving
     * every field null and loaded false.
     */
    private String shopId;
    private String userId;
    private String shopCode;
    private String shopName;
    private String shopDescription;
    private String contactDetails;
    /**
     * The currencies are stored as the raw text from the JSON; nothing here checks them against
     * any list or pairs sale with exchange currency.
     */
    private String saleCurrency;
    private String exchangeCurrency;
    private String bankAccount;
    private String paypalAccount;
    /**
     * Flag-like fields such as this one stay text, so any test of them is a string comparison made
     * by the caller, and a missing key leaves null rather than a default.
     */
    private String enablePaypal;
    private String shopLogo;
    private String shopLayout;
    private String shopLanguage;
    /**
     * Kept as text; the modes it can take are decided by whatever code reads it, not here.
     */
    private String stockMode;
    private String enablePickUp;
    private String freeShipping;
    private String taxRule;
    /**
     * Not parsed, so arithmetic needs the caller to convert it; a JSON number such as 7.5 is
     * stored as the text getString builds from it.
     */
    private String taxRate;
    private String defaultShop;
    private String shoppingCartNotes;
    /**
     * closed and closeNotes are independent fields; nothing here ties a note to the closed flag or
     * clears one when the other changes.
     */
    private String closed;
    private String closeNotes;
    private String disableCustomerOrder;
    private String disableCustomerOrderNotes;
    /**
     * The payment QR code fields hold whatever text the JSON gives; nothing here reads or checks
     * what that text contains.
     */
    private String wxPaymentQRCode;
    private String wxPaymentAutoExchange;
    private String alipayPaymentQRCode;
    private String alipayPaymentAutoExchange;
    private String otherPaymentQRCode;
    private String otherPaymentQRCodeTitle;
    private String enableGuestCheckout;
    private String siteDomain;
    private String siteThemeId;
    private String siteAnnouncement;
    private String enableSiteDesktopSlider;
    private String enableSiteMobileSlider;
    private String hideOrderCustomerNameField;
    private String hideOrderPhoneField;
    private String hideOrderAddressField;
    private String hideOrderOrderCommentField;
    /**
     * An ordinary non-transient field, so it is written out with the rest of the object whenever
     * the object is serialized.
     */
    private String passcode;

    /**
     * True only after the JSON constructor has assigned every present key without an exception. It
     * stays false for objects built with the no-argument constructor, however many setters are
     * called afterwards.
     */
    private boolean loaded;

    /**
     * Produces a shop with every String field null and isLoaded() false; callers fill it through
     * the setters.
     */
    public ShopItem() {
        loaded = false;
    }

    /**
     * Reads shop_id unconditionally and every other key only when has() reports it, so an absent
     * optional key leaves its field null instead of failing the parse. has() only tests that the
     * key exists, so a key present with a JSON null still goes through getString. A null object or
     * a missing shop_id throws inside the try, is logged, and leaves loaded false.
     */
    public ShopItem(JSONObject object) {
        try {
            // Must come first: it is the only call here that reads a key without checking for it
            // first, and when it fails no other field has been touched.
            setShopId(object.getString("shop_id"));
            // If any later call throws, fields already assigned keep their values while loaded
            // stays false, so a half-filled object can reach the caller.
            if(object.has("user_id"))setUserId(object.getString("user_id"));
            if(object.has("shop_code"))setShopCode(object.getString("shop_code"));
            if(object.has("shop_name"))setShopName(object.getString("shop_name"));
            if(object.has("shop_description"))setShopDescription(object.getString("shop_description"));
            if(object.has("contact_details"))setContactDetails(object.getString("contact_details"));
            if(object.has("sale_currency"))setSaleCurrency(object.getString("sale_currency"));
            if(object.has("exchange_currency"))setExchangeCurrency(object.getString("exchange_currency"));
            if(object.has("bank_account"))setBankAccount(object.getString("bank_account"));
            if(object.has("paypal_account"))setPaypalAccount(object.getString("paypal_account"));
            if(object.has("enable_paypal"))setEnablePaypal(object.getString("enable_paypal"));
            if(object.has("shop_logo"))setShopLogo(object.getString("shop_logo"));
            if(object.has("shop_layout"))setShopLayout(object.getString("shop_layout"));
            if(object.has("shop_language"))setShopLanguage(object.getString("shop_language"));
            if(object.has("stock_mode"))setStockMode(object.getString("stock_mode"));
            if(object.has("enable_pick_up"))setEnablePickUp(object.getString("enable_pick_up"));
            if(object.has("free_shipping"))setFreeShipping(object.getString("free_shipping"));
            if(object.has("tax_rule"))setTaxRule(object.getString("tax_rule"));
            if(object.has("tax_rate"))setTaxRate(object.getString("tax_rate"));
            if(object.has("default_shop"))setDefaultShop(object.getString("default_shop"));
            if(object.has("shopping_cart_notes"))setShoppingCartNotes(object.getString("shopping_cart_notes"));
            if(object.has("closed"))setClosed(object.getString("closed"));
            if(object.has("close_notes"))setCloseNotes(object.getString("close_notes"));
            if(object.has("disable_customer_order"))setDisableCustomerOrder(object.getString("disable_customer_order"));
            if(object.has("disable_customer_order_notes"))setDisableCustomerOrderNotes(object.getString("disable_customer_order_notes"));
            if(object.has("wx_payment_qrcode"))setWxPaymentQRCode(object.getString("wx_payment_qrcode"));
            if(object.has("wx_payment_auto_exchange"))setWxPaymentAutoExchange(object.getString("wx_payment_auto_exchange"));
            if(object.has("alipay_payment_qrcode"))setAlipayPaymentQRCode(object.getString("alipay_payment_qrcode"));
            if(object.has("alipay_payment_auto_exchange"))setAlipayPaymentAutoExchange(object.getString("alipay_payment_auto_exchange"));
            if(object.has("other_payment_qrcode"))setOtherPaymentQRCode(object.getString("other_payment_qrcode"));
            if(object.has("other_payment_qrcode_title"))setOtherPaymentQRCodeTitle(object.getString("other_payment_qrcode_title"));
            if(object.has("enable_guest_checkout"))setEnableGuestCheckout(object.getString("enable_guest_checkout"));
            if(object.has("site_domain"))setSiteDomain(object.getString("site_domain"));
            if(object.has("site_theme_id"))setSiteThemeId(object.getString("site_theme_id"));
            if(object.has("site_announcement"))setSiteAnnouncement(object.getString("site_announcement"));
            if(object.has("enable_site_desktop_slider"))setEnableSiteDesktopSlider(object.getString("enable_site_desktop_slider"));
            if(object.has("enable_site_mobile_slider"))setEnableSiteMobileSlider(object.getString("enable_site_mobile_slider"));
            if(object.has("hide_order_customer_name_field"))setHideOrderCustomerNameField(object.getString("hide_order_customer_name_field"));
            if(object.has("hide_order_phone_field"))setHideOrderPhoneField(object.getString("hide_order_phone_field"));
            if(object.has("hide_order_address_field"))setHideOrderAddressField(object.getString("hide_order_address_field"));
            if(object.has("hide_order_order_comment_field"))setHideOrderOrderCommentField(object.getString("hide_order_order_comment_field"));
            if(object.has("passcode"))setPasscode(object.getString("passcode"));
            // Placed last so it runs only when every earlier step succeeded.
            loaded = true;
        } catch (Exception e) {
            // The object may hold the shop passcode, so its content is not logged
            Log.e("Data Error","Could not parse malformed JSON");
        }
    }

    public String getAlipayPaymentAutoExchange() {
        return alipayPaymentAutoExchange;
    }

    public String getAlipayPaymentQRCode() {
        return alipayPaymentQRCode;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public String getCloseNotes() {
        return closeNotes;
    }

    /**
     * Returns the flag as text, or null when the JSON had no closed key; callers compare the
     * string themselves.
     */
    public String getClosed() {
        return closed;
    }

    public String getContactDetails() {
        return contactDetails;
    }

    public String getDefaultShop() {
        return defaultShop;
    }

    public String getDisableCustomerOrder() {
        return disableCustomerOrder;
    }

    public String getDisableCustomerOrderNotes() {
        return disableCustomerOrderNotes;
    }

    public String getEnableGuestCheckout() {
        return enableGuestCheckout;
    }

    public String getEnablePaypal() {
        return enablePaypal;
    }

    public String getEnablePickUp() {
        return enablePickUp;
    }

    public String getEnableSiteDesktopSlider() {
        return enableSiteDesktopSlider;
    }

    public String getEnableSiteMobileSlider() {
        return enableSiteMobileSlider;
    }

    public String getExchangeCurrency() {
        return exchangeCurrency;
    }

    public String getFreeShipping() {
        return freeShipping;
    }

    public String getHideOrderAddressField() {
        return hideOrderAddressField;
    }

    public String getHideOrderCustomerNameField() {
        return hideOrderCustomerNameField;
    }

    public String getHideOrderOrderCommentField() {
        return hideOrderOrderCommentField;
    }

    public String getHideOrderPhoneField() {
        return hideOrderPhoneField;
    }

    public String getOtherPaymentQRCode() {
        return otherPaymentQRCode;
    }

    public String getOtherPaymentQRCodeTitle() {
        return otherPaymentQRCodeTitle;
    }

    /**
     * Returns the stored text as is, with no masking.
     */
    public String getPasscode() {
        return passcode;
    }

    public String getPaypalAccount() {
        return paypalAccount;
    }

    public String getSaleCurrency() {
        return saleCurrency;
    }

    public String getShopCode() {
        return shopCode;
    }

    public String getShopDescription() {
        return shopDescription;
    }

    /**
     * Null when the object came from the no-argument constructor and setShopId was never called,
     * or when the JSON constructor got no usable shop_id.
     */
    public String getShopId() {
        return shopId;
    }

    public String getShopLanguage() {
        return shopLanguage;
    }

    public String getShopLayout() {
        return shopLayout;
    }

    public String getShopLogo() {
        return shopLogo;
    }

    public String getShopName() {
        return shopName;
    }

    public String getShoppingCartNotes() {
        return shoppingCartNotes;
    }

    public String getSiteAnnouncement() {
        return siteAnnouncement;
    }

    public String getSiteDomain() {
        return siteDomain;
    }

    public String getSiteThemeId() {
        return siteThemeId;
    }

    public String getStockMode() {
        return stockMode;
    }

    /**
     * Returns the raw text; null when the JSON had no tax_rate key.
     */
    public String getTaxRate() {
        return taxRate;
    }

    public String getTaxRule() {
        return taxRule;
    }

    public String getUserId() {
        return userId;
    }

    public String getWxPaymentAutoExchange() {
        return wxPaymentAutoExchange;
    }

    public String getWxPaymentQRCode() {
        return wxPaymentQRCode;
    }

    /**
     * Lets callers tell a completed JSON parse apart from a failed one or a hand-built object.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public void setAlipayPaymentAutoExchange(String alipayPaymentAutoExchange) {
        this.alipayPaymentAutoExchange = alipayPaymentAutoExchange;
    }

    public void setAlipayPaymentQRCode(String alipayPaymentQRCode) {
        this.alipayPaymentQRCode = alipayPaymentQRCode;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public void setCloseNotes(String closeNotes) {
        this.closeNotes = closeNotes;
    }

    /**
     * Accepts any text, including null; nothing here checks its form.
     */
    public void setClosed(String closed) {
        this.closed = closed;
    }

    public void setContactDetails(String contactDetails) {
        this.contactDetails = contactDetails;
    }

    public void setDefaultShop(String defaultShop) {
        this.defaultShop = defaultShop;
    }

    public void setDisableCustomerOrder(String disableCustomerOrder) {
        this.disableCustomerOrder = disableCustomerOrder;
    }

    public void setDisableCustomerOrderNotes(String disableCustomerOrderNotes) {
        this.disableCustomerOrderNotes = disableCustomerOrderNotes;
    }

    public void setEnableGuestCheckout(String enableGuestCheckout) {
        this.enableGuestCheckout = enableGuestCheckout;
    }

    public void setEnablePaypal(String enablePaypal) {
        this.enablePaypal = enablePaypal;
    }

    public void setEnablePickUp(String enablePickUp) {
        this.enablePickUp = enablePickUp;
    }

    public void setEnableSiteDesktopSlider(String enableSiteDesktopSlider) {
        this.enableSiteDesktopSlider = enableSiteDesktopSlider;
    }

    public void setEnableSiteMobileSlider(String enableSiteMobileSlider) {
        this.enableSiteMobileSlider = enableSiteMobileSlider;
    }

    public void setExchangeCurrency(String exchangeCurrency) {
        this.exchangeCurrency = exchangeCurrency;
    }

    public void setFreeShipping(String freeShipping) {
        this.freeShipping = freeShipping;
    }

    public void setHideOrderAddressField(String hideOrderAddressField) {
        this.hideOrderAddressField = hideOrderAddressField;
    }

    public void setHideOrderCustomerNameField(String hideOrderCustomerNameField) {
        this.hideOrderCustomerNameField = hideOrderCustomerNameField;
    }

    public void setHideOrderOrderCommentField(String hideOrderOrderCommentField) {
        this.hideOrderOrderCommentField = hideOrderOrderCommentField;
    }

    public void setHideOrderPhoneField(String hideOrderPhoneField) {
        this.hideOrderPhoneField = hideOrderPhoneField;
    }

    public void setOtherPaymentQRCode(String otherPaymentQRCode) {
        this.otherPaymentQRCode = otherPaymentQRCode;
    }

    public void setOtherPaymentQRCodeTitle(String otherPaymentQRCodeTitle) {
        this.otherPaymentQRCodeTitle = otherPaymentQRCodeTitle;
    }

    /**
     * Stores the value without any check or masking.
     */
    public void setPasscode(String passcode) {
        this.passcode = passcode;
    }

    public void setPaypalAccount(String paypalAccount) {
        this.paypalAccount = paypalAccount;
    }

    public void setSaleCurrency(String saleCurrency) {
        this.saleCurrency = saleCurrency;
    }

    public void setShopCode(String shopCode) {
        this.shopCode = shopCode;
    }

    public void setShopDescription(String shopDescription) {
        this.shopDescription = shopDescription;
    }

    /**
     * Does not mark the object loaded; only the JSON constructor sets that flag.
     */
    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public void setShopLanguage(String shopLanguage) {
        this.shopLanguage = shopLanguage;
    }

    public void setShopLayout(String shopLayout) {
        this.shopLayout = shopLayout;
    }

    public void setShopLogo(String shopLogo) {
        this.shopLogo = shopLogo;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }

    public void setShoppingCartNotes(String shoppingCartNotes) {
        this.shoppingCartNotes = shoppingCartNotes;
    }

    public void setSiteAnnouncement(String siteAnnouncement) {
        this.siteAnnouncement = siteAnnouncement;
    }

    public void setSiteDomain(String siteDomain) {
        this.siteDomain = siteDomain;
    }

    public void setSiteThemeId(String siteThemeId) {
        this.siteThemeId = siteThemeId;
    }

    /**
     * Any text is accepted, so an unknown mode is stored as given.
     */
    public void setStockMode(String stockMode) {
        this.stockMode = stockMode;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public void setTaxRule(String taxRule) {
        this.taxRule = taxRule;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setWxPaymentAutoExchange(String wxPaymentAutoExchange) {
        this.wxPaymentAutoExchange = wxPaymentAutoExchange;
    }

    /**
     * Like every setter here, it stores the reference it is given without copying or checking it.
     */
    public void setWxPaymentQRCode(String wxPaymentQRCode) {
        this.wxPaymentQRCode = wxPaymentQRCode;
    }
}
