/*
 * Holds one sales order read from a JSON object, keeping every value as a string and the order's
 * detail lines as a list of OrderDetailItem. The constructor first reads the four keys order_id,
 * shop_id, order_time and status without checking that they exist. It then copies each optional
 * key only when it is present and not null, and finally builds the detail list from the details
 * array. Any exception during parsing is caught and logged inside the constructor, so a caller
 * gets an object back rather than an error and must expect any field to be null. Getters and
 * setters give plain access to the fields after construction.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderItem implements Serializable
{
    /**
     * Starts as an empty list so getOrderDetails returns a list, not null, when the JSON has no
     * usable details; the constructor replaces it only after every detail entry has parsed.
     */
    private ArrayList<OrderDetailItem> orderDetails = new ArrayList<OrderDetailItem>();
    /**
     * Every amount, rate and id below is kept as the text the JSON gave. getString turns numbers
     * into their text, so 12.5 is stored as "12.5", and nothing in this class parses or validates
     * these values.
     */
    private String additionalCharge;
    private String address;
    private String amount;
    private String courierName;
    private String courierWebsite;
    private String customerId;
    private String customerName;
    private String deliveryRegionName;
    private String discount;
    private String exchangeCurrency;
    private String exchangeRate;
    private String orderComment;
    private String orderCurrency;
    private String orderId;
    private String orderTime;
    private String phone;
    private String pickUp;
    private String pickupLocationName;
    private String postage;
    private String sellerComment;
    private String shopId;
    private String status;
    private String tax;
    private String taxRate;
    private String taxRule;
    private String trackingId;

    public OrderItem(JSONObject data)
    {
        try
        {
            // These four keys are read without a has check, so a missing one throws JSONException
            // and control jumps to the catch. That field and every field after it stay null; for
            // example, JSON without order_id leaves every field null and the detail list empty.
            this.setOrderId(data.getString("order_id"));
            this.setShopId(data.getString("shop_id"));
            this.setOrderTime(data.getString("order_time"));
            this.setStatus(data.getString("status"));
            // Optional keys set their field only when the key exists and its string form is not
            // "null". getString reads a JSON null back as the text "null", so this test leaves the
            // field null instead of storing that text. A real string value "null" is skipped in
            // the same way.
            if (data.has("additional_charge") && ! data.getString("additional_charge").equals("null")) this.setAdditionalCharge(data.getString("additional_charge"));
            if (data.has("discount") && ! data.getString("discount").equals("null")) this.setDiscount(data.getString("discount"));
            if (data.has("tax") && ! data.getString("tax").equals("null")) this.setTax(data.getString("tax"));
            if (data.has("tax_rule") && ! data.getString("tax_rule").equals("null")) this.setTaxRule(data.getString("tax_rule"));
            if (data.has("tax_rate") && ! data.getString("tax_rate").equals("null")) this.setTaxRate(data.getString("tax_rate"));
            if (data.has("amount") && ! data.getString("amount").equals("null")) this.setAmount(data.getString("amount"));
            if (data.has("postage") && ! data.getString("postage").equals("null")) this.setPostage(data.getString("postage"));
            if (data.has("pick_up") && ! data.getString("pick_up").equals("null")) this.setPickUp(data.getString("pick_up"));
            if (data.has("delivery_region_name") && ! data.getString("delivery_region_name").equals("null")) this.setDeliveryRegionName(data.getString("delivery_region_name"));
            if (data.has("pickup_location_name") && ! data.getString("pickup_location_name").equals("null")) this.setPickupLocationName(data.getString("pickup_location_name"));
            if (data.has("order_currency") && ! data.getString("order_currency").equals("null")) this.setOrderCurrency(data.getString("order_currency"));
            if (data.has("exchange_currency") && ! data.getString("exchange_currency").equals("null")) this.setExchangeCurrency(data.getString("exchange_currency"));
            if (data.has("exchange_rate") && ! data.getString("exchange_rate").equals("null")) this.setExchangeRate(data.getString("exchange_rate"));
            if (data.has("customer_id") && ! data.getString("customer_id").equals("null")) this.setCustomerId(data.getString("customer_id"));
            if (data.has("customer_name") && ! data.getString("customer_name").equals("null")) this.setCustomerName(data.getString("customer_name"));
            if (data.has("address") && ! data.getString("address").equals("null")) this.setAddress(data.getString("address"));
            if (data.has("phone") && ! data.getString("phone").equals("null")) this.setPhone(data.getString("phone"));
            if (data.has("order_comment") && ! data.getString("order_comment").equals("null")) this.setOrderComment(data.getString("order_comment"));
            if (data.has("seller_comment") && ! data.getString("seller_comment").equals("null")) this.setSellerComment(data.getString("seller_comment"));
            if (data.has("courier_name") && ! data.getString("courier_name").equals("null")) this.setCourierName(data.getString("courier_name"));
            if (data.has("courier_website") && ! data.getString("courier_website").equals("null")) this.setCourierWebsite(data.getString("courier_website"));
            if (data.has("tracking_id") && ! data.getString("tracking_id").equals("null")) this.setTrackingId(data.getString("tracking_id"));

            // The getString test here only screens out a JSON null; an array reads back as its
            // JSON text and so passes. If details holds something other than an array,
            // getJSONArray throws and the detail list stays empty.
            if (data.has("details") && ! data.getString("details").equals("null"))
            {
                // Entries are gathered in a local list and assigned only after the loop, so a
                // failure on any entry leaves orderDetails as the empty default rather than a
                // partial list.
                ArrayList<OrderDetailItem> orderDetailArrayList = new ArrayList<OrderDetailItem>();
                JSONArray detailsJSONArray = data.getJSONArray("details");

                for (int i = 0; i < detailsJSONArray.length(); i++)
                {
                    JSONObject object = detailsJSONArray.getJSONObject(i);
                    // Each array element must be a JSON object; a non-object element makes
                    // getJSONObject throw, which ends the loop at that index.
                    OrderDetailItem orderDetail = new OrderDetailItem(object);
                    orderDetailArrayList.add(orderDetail);
                }
                this.setOrderDetails(orderDetailArrayList);
            }
        } catch (Exception e)
        {
            // Catches any exception, including a NullPointerException from a null data argument,
            // logs the whole input and returns normally; fields set before the failure keep their
            // values.
            Log.e("Data Error", "Could not parse malformed JSON: \"" + data + "\"");
        }
    }

    /**
     * Returns null when the JSON lacked additional_charge or held null for it; the same holds for
     * every optional getter below.
     */
    public String getAdditionalCharge()
    {
        return this.additionalCharge;
    }

    public String getAddress()
    {
        return this.address;
    }

    public String getAmount()
    {
        return this.amount;
    }

    public String getCourierName()
    {
        return this.courierName;
    }

    public String getCourierWebsite()
    {
        return this.courierWebsite;
    }

    public String getCustomerId()
    {
        return this.customerId;
    }

    public String getCustomerName()
    {
        return this.customerName;
    }

    public String getDeliveryRegionName()
    {
        return this.deliveryRegionName;
    }

    public String getDiscount()
    {
        return this.discount;
    }

    public String getExchangeCurrency()
    {
        return this.exchangeCurrency;
    }

    public String getExchangeRate()
    {
        return this.exchangeRate;
    }

    public String getOrderComment()
    {
        return this.orderComment;
    }

    public String getOrderCurrency()
    {
        return this.orderCurrency;
    }

    /**
     * Returns the stored list itself, so changes the caller makes to it change this order's
     * details.
     */
    public ArrayList<OrderDetailItem> getOrderDetails()
    {
        return this.orderDetails;
    }

    /**
     * Null only when order_id was missing or the data argument was null, since it is the first key
     * read.
     */
    public String getOrderId()
    {
        return this.orderId;
    }

    public String getOrderTime()
    {
        return this.orderTime;
    }

    public String getPhone()
    {
        return this.phone;
    }

    public String getPickUp()
    {
        return this.pickUp;
    }

    public String getPickupLocationName()
    {
        return this.pickupLocationName;
    }

    public String getPostage()
    {
        return this.postage;
    }

    public String getSellerComment()
    {
        return this.sellerComment;
    }

    public String getShopId()
    {
        return this.shopId;
    }

    public String getStatus()
    {
        return this.status;
    }

    public String getTax()
    {
        return this.tax;
    }

    public String getTaxRate()
    {
        return this.taxRate;
    }

    public String getTaxRule()
    {
        return this.taxRule;
    }

    public String getTrackingId()
    {
        return this.trackingId;
    }

    public void setAdditionalCharge(String additionalCharge)
    {
        this.additionalCharge = additionalCharge;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public void setAmount(String amount)
    {
        this.amount = amount;
    }

    public void setCourierName(String courierName)
    {
        this.courierName = courierName;
    }

    public void setCourierWebsite(String courierWebsite)
    {
        this.courierWebsite = courierWebsite;
    }

    public void setCustomerId(String customerId)
    {
        this.customerId = customerId;
    }

    public void setCustomerName(String customerName)
    {
        this.customerName = customerName;
    }

    public void setDeliveryRegionName(String deliveryRegionName)
    {
        this.deliveryRegionName = deliveryRegionName;
    }

    public void setDiscount(String discount)
    {
        this.discount = discount;
    }

    public void setExchangeCurrency(String exchangeCurrency)
    {
        this.exchangeCurrency = exchangeCurrency;
    }

    public void setExchangeRate(String exchangeRate)
    {
        this.exchangeRate = exchangeRate;
    }

    public void setOrderComment(String orderComment)
    {
        this.orderComment = orderComment;
    }

    public void setOrderCurrency(String orderCurrency)
    {
        this.orderCurrency = orderCurrency;
    }

    /**
     * Stores the given reference as is; passing null makes getOrderDetails return null.
     */
    public void setOrderDetails(ArrayList<OrderDetailItem> orderDetails)
    {
        this.orderDetails = orderDetails;
    }

    public void setOrderId(String orderId)
    {
        this.orderId = orderId;
    }

    public void setOrderTime(String orderTime)
    {
        this.orderTime = orderTime;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    public void setPickUp(String pickUp)
    {
        this.pickUp = pickUp;
    }

    public void setPickupLocationName(String pickupLocationName)
    {
        this.pickupLocationName = pickupLocationName;
    }

    public void setPostage(String postage)
    {
        this.postage = postage;
    }

    public void setSellerComment(String sellerComment)
    {
        this.sellerComment = sellerComment;
    }

    public void setShopId(String shopId)
    {
        this.shopId = shopId;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void setTax(String tax)
    {
        this.tax = tax;
    }

    public void setTaxRate(String taxRate)
    {
        this.taxRate = taxRate;
    }

    public void setTaxRule(String taxRule)
    {
        this.taxRule = taxRule;
    }

    public void setTrackingId(String trackingId)
    {
        this.trackingId = trackingId;
    }
}
