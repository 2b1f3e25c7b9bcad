/*
 * Holds app-wide session state (user, shop, resource URLs, currencies, decimal point) in one
 * lazily created instance, and offers static helpers for MD5 hashing, date checks, number
 * formatting and parsing, and hiding the keyboard. The number helpers read the decimal point
 * through getInstance, so setDecimalPoint must run before numbers are shown or read for a shop
 * whose point is not ".". Both subscription checks rest on isDateAfterToday.
 */
package com.taltevik.stockmanager;

import android.app.Activity;
import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taltevik.stockmanager.data.CurrencyItem;
import com.taltevik.stockmanager.data.ShopItem;
import com.taltevik.stockmanager.data.ShopSubscriptionItem;
import com.taltevik.stockmanager.data.UserItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

public class AppGlobal {

    public static final boolean SHOW_LOG = false;

    private static final Pattern DATE_PATTERN = Pattern.compile("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");

    /**
     * Created on first call to getInstance and kept for the life of the process; every static
     * helper that needs the decimal point reads it here.
     */
    private static AppGlobal instance;

    private UserItem user;
    private ShopItem shop;
    private String itemResURL;
    private String shopResURL;
    private ArrayList<CurrencyItem> currencies = new ArrayList<CurrencyItem>();
    private String decimalPoint = ".";
    private String currencySymbolBeforeAmount;

    private AppGlobal() {

    }

    /**
     * Synchronized so two threads calling at once cannot each create an instance and end up
     * reading different session state.
     */
    public static synchronized AppGlobal getInstance() {
        if (instance == null) {
            instance = new AppGlobal();
        }
        return instance;
    }

    // The address of the web service, one setting for the whole app
    public static String getRestfulAPIEndpoint() {
        return System.getProperty("stockmanager.endpoint", "http://127.0.0.1:8080");
    }

    public static String md5(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // The mask turns the signed byte into 0–255, and "%02x" keeps a leading zero, so
                // each byte gives exactly two lowercase hex digits and the result has 32
                // characters.
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            // Callers get an empty string rather than an exception if the digest or encoding
            // cannot be obtained.
            return "";
        }
    }

    // True only when the date ("yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss") falls on a day after today
    public static boolean isDateAfterToday(String dateString) {
        if (dateString == null) {
            return false;
        }
        String s = dateString.trim();
        if (!DATE_PATTERN.matcher(s).matches()) {
            return false;
        }
        // The length picks the format: exactly 10 characters means date only, anything longer
        // already matched the time part in DATE_PATTERN.
        SimpleDateFormat format = new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US);
        // Non-lenient parsing rejects impossible values such as month 13 instead of rolling them
        // into the next year.
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(s, position);
        if (date == null || position.getIndex() != s.length()) {
            return false;
        }
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Compares only the day part as text; zero-padded year-month-day strings sort in calendar
        // order, so the check is strictly later and a date equal to today gives false.
        return s.substring(0, 10).compareTo(today) > 0;
    }

    // At most `decimals` decimals, no trailing zeros, with the shop's decimal point
    public static String getLocalizedStringFromDouble(double value, int decimals) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "";
        }
        // HALF_UP rounding at the requested scale, e.g. 2.5004 with 3 decimals becomes 2.500; a
        // negative count is treated as 0.
        BigDecimal number = BigDecimal.valueOf(value).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP);
        // Stripping zeros turns 2.500 into 2.5, and toPlainString keeps a value like 100 as "100"
        // rather than "1E+2".
        String s = number.stripTrailingZeros().toPlainString();
        if (s.equals("-0")) {
            s = "0";
        }
        // Swaps in the shop's point last, so with "," the example above becomes "2,5".
        return s.replace(".", getInstance().getDecimalPoint());
    }

    // Reads text written with the shop's decimal point; 0 when it is not a number
    public static double getDoubleFromLocalizedString(String s, int decimals) {
        if (!isDouble(s)) {
            return 0;
        }
        try {
            // Reverses the formatting above, e.g. "2,5" with point "," becomes "2.5" for
            // BigDecimal, which then rounds to the given decimals.
            String plain = s.trim().replace(getInstance().getDecimalPoint(), ".");
            return new BigDecimal(plain).setScale(Math.max(decimals, 0), RoundingMode.HALF_UP).doubleValue();
        } catch (Exception e) {
            return 0;
        }
    }

    // A number written with the shop's decimal point, e.g. "12", "-1", "2,5" where the point is ","
    public static boolean isDouble(String s) {
        if (s == null) {
            return false;
        }
        // Quoted so a "." point matches only a literal dot, not any character.
        String point = Pattern.quote(getInstance().getDecimalPoint());
        // Accepts a sign, digits with an optional point and optional fraction ("3," or "3,5"), or
        // a point followed by digits (",5"); an empty string or a lone point fails.
        return s.trim().matches("[-+]?(\\d+(" + point + "\\d*)?|" + point + "\\d+)");
    }

    // A whole number, e.g. "12" or "-1"
    public static boolean isInteger(String s) {
        if (s == null || !s.trim().matches("[-+]?\\d+")) {
            return false;
        }
        try {
            // The regex allows any number of digits, so parsing also rejects values outside int
            // range, such as "3000000000".
            Integer.parseInt(s.trim());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static void dismissKeyboard(Activity activity, EditText editText) {
        if (activity == null || editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static boolean shopHasEnterpriseValidSubscription(ShopSubscriptionItem shopSubscriptionItem) {
        // A trial or subscription that expires today is already treated as invalid, since
        // isDateAfterToday needs a later day; a null or badly formed expiry also gives false.
        return shopSubscriptionItem != null && isDateAfterToday(shopSubscriptionItem.getEnterpriseExpiry());
    }

    public static boolean shopHasEnterpriseValidTrial(ShopSubscriptionItem shopSubscriptionItem) {
        return shopSubscriptionItem != null && isDateAfterToday(shopSubscriptionItem.getEnterpriseTrialExpiry());
    }

    public String getDecimalPoint() {
        return decimalPoint;
    }

    public String getItemResURL() {
        return itemResURL;
    }

    public ShopItem getShop() {
        return shop;
    }

    public String getShopResURL() {
        return shopResURL;
    }

    public UserItem getUser() {
        return user;
    }

    public void setCurrencies(ArrayList<CurrencyItem> currencies) {
        this.currencies = currencies;
    }

    public void setCurrencySymbolBeforeAmount(String currencySymbolBeforeAmount) {
        this.currencySymbolBeforeAmount = currencySymbolBeforeAmount;
    }

    public void setDecimalPoint(String decimalPoint) {
        // a shop without a setting uses "."
        if (decimalPoint == null || decimalPoint.length() == 0) {
            this.decimalPoint = ".";
        } else {
            this.decimalPoint = decimalPoint;
        }
    }

    public void setItemResURL(String itemResURL) {
        this.itemResURL = itemResURL;
    }

    public void setShop(ShopItem shop) {
        this.shop = shop;
    }

    public void setShopResURL(String shopResURL) {
        this.shopResURL = shopResURL;
    }

    public void setUser(UserItem user) {
        this.user = user;
    }
}
