/*
 * Holds one line of an order, parsed from JSON. It records the item, the item's name, thumbnail,
 * variation and SKU, the quantity, the price and the tax rate. Every key is required. Each value
 * that reads back as "null" is skipped, leaving its field null, or 0.0 for quantity. A missing key
 * or a non-numeric quantity logs the object and ends parsing at that key.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class OrderDetailItem implements Serializable
{
	private String orderDetailId;
	private String orderId;
	private String orderTime;
	private String shopId;
	private String itemId;
	private String itemName;
	private String itemThumbnail;
	/**
	 * A double, so fractional amounts such as 0.5 survive. It stays 0.0 when its value is null or
	 * parsing stopped earlier.
	 */
	private double quantity;
	private String itemVariation;
	/**
	 * The getter and setter keep the upper-case SKU spelling, while the JSON key is item_sku.
	 */
	private String itemSKU;
	private String price;
	private String taxRate;

	public OrderDetailItem(JSONObject jsonObject)
	{
		try
		{
			// Each check calls getString, which throws on a missing key, so the fields form an
			// ordered chain. For example, without item_thumbnail, quantity and all later fields
			// stay unset, while orderDetailId through itemName are kept.
			if(!jsonObject.getString("order_detail_id").equals("null"))
			{
				setOrderDetailId(jsonObject.getString("order_detail_id"));
			}
			if(!jsonObject.getString("order_id").equals("null"))
			{
				setOrderId(jsonObject.getString("order_id"));
			}
			if(!jsonObject.getString("order_time").equals("null"))
			{
				setOrderTime(jsonObject.getString("order_time"));
			}
			if(!jsonObject.getString("shop_id").equals("null"))
			{
				setShopId(jsonObject.getString("shop_id"));
			}
			if(!jsonObject.getString("item_id").equals("null"))
			{
				setItemId(jsonObject.getString("item_id"));
			}
			if(!jsonObject.getString("item_name").equals("null"))
			{
				setItemName(jsonObject.getString("item_name"));
			}
			if(!jsonObject.getString("item_thumbnail").equals("null"))
			{
				setItemThumbnail(jsonObject.getString("item_thumbnail"));
			}
			// Tested through getString first because getDouble throws on a JSON null. A value
			// given as "2" or as 2 parses to 2.0 either way.
			if(!jsonObject.getString("quantity").equals("null"))
			{
				setQuantity(jsonObject.getDouble("quantity"));
			}
			if(!jsonObject.getString("item_variation").equals("null"))
			{
				setItemVariation(jsonObject.getString("item_variation"));
			}
			if(!jsonObject.getString("item_sku").equals("null"))
			{
				setItemSKU(jsonObject.getString("item_sku"));
			}
			if(!jsonObject.getString("price").equals("null"))
			{
				setPrice(jsonObject.getString("price"));
			}
			// tax_rate is read last, so it is the only key whose absence loses no other field.
			if(!jsonObject.getString("tax_rate").equals("null"))
			{
				setTaxRate(jsonObject.getString("tax_rate"));
			}
		}
		catch(Exception e)
		{
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getItemId()
	{
		return itemId;
	}

	public String getItemName()
	{
		return itemName;
	}

	public String getItemSKU()
	{
		return itemSKU;
	}

	public String getItemThumbnail()
	{
		return itemThumbnail;
	}

	public String getItemVariation()
	{
		return itemVariation;
	}

	public String getOrderDetailId()
	{
		return orderDetailId;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getOrderTime()
	{
		return orderTime;
	}

	public String getPrice()
	{
		return price;
	}

	public double getQuantity()
	{
		return quantity;
	}

	public String getShopId()
	{
		return shopId;
	}

	public String getTaxRate()
	{
		return taxRate;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	public void setItemName(String itemName)
	{
		this.itemName = itemName;
	}

	public void setItemSKU(String itemSKU)
	{
		this.itemSKU = itemSKU;
	}

	public void setItemThumbnail(String itemThumbnail)
	{
		this.itemThumbnail = itemThumbnail;
	}

	public void setItemVariation(String itemVariation)
	{
		this.itemVariation = itemVariation;
	}

	public void setOrderDetailId(String orderDetailId)
	{
		this.orderDetailId = orderDetailId;
	}

	public void setOrderId(String orderId)
	{
		this.orderId = orderId;
	}

	public void setOrderTime(String orderTime)
	{
		this.orderTime = orderTime;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	public void setQuantity(double quantity)
	{
		this.quantity = quantity;
	}

	public void setShopId(String shopId)
	{
		this.shopId = shopId;
	}

	public void setTaxRate(String taxRate)
	{
		this.taxRate = taxRate;
	}
}
