/*
 * Holds one variation of an item, parsed from JSON or created blank with only the id set to "0".
 * The JSON constructor requires every key except purchase_price. It skips a field when the value
 * reads back as "null", so JSON nulls leave fields at their defaults instead of storing that text.
 * Keys are read in a fixed order inside one try block, so a missing key stops parsing at that
 * point.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class ItemVariationItem implements Serializable
{
	private String itemVariationId;
	private String itemId;
	private String variationValue;
	private String price;
	private String onSalePrice;
	private String onSaleExpiryDate;
	private String postageTemplateId;
	private String weight;
	/**
	 * 0.0 when stock is null, absent, or parsing stopped before reaching it.
	 */
	private double stock;
	private String sku;
	private String purchasePrice;
	private String lowStockThreshold;

	/**
	 * Only the id is set; every other string field stays null and stock stays 0.0.
	 */
	public ItemVariationItem()
	{
		setItemVariationId("0");
	}

	public ItemVariationItem(JSONObject jsonObject)
	{
		try
		{
			// getString throws on a missing key, so each check also acts as a required-key test.
			// For example, JSON without on_sale_price keeps price but leaves on_sale_expiry_date
			// and every later field unset. A JSON null id leaves itemVariationId null here, not
			// the blank constructor's "0".
			if(!jsonObject.getString("item_variation_id").equals("null"))
			{
				setItemVariationId(jsonObject.getString("item_variation_id"));
			}
			if(!jsonObject.getString("item_id").equals("null"))
			{
				setItemId(jsonObject.getString("item_id"));
			}
			if(!jsonObject.getString("variation_value").equals("null"))
			{
				setVariationValue(jsonObject.getString("variation_value"));
			}
			if(!jsonObject.getString("price").equals("null"))
			{
				setPrice(jsonObject.getString("price"));
			}
			if(!jsonObject.getString("on_sale_price").equals("null"))
			{
				setOnSalePrice(jsonObject.getString("on_sale_price"));
			}
			if(!jsonObject.getString("on_sale_expiry_date").equals("null"))
			{
				setOnSaleExpiryDate(jsonObject.getString("on_sale_expiry_date"));
			}
			if(!jsonObject.getString("postage_template_id").equals("null"))
			{
				setPostageTemplateId(jsonObject.getString("postage_template_id"));
			}
			if(!jsonObject.getString("weight").equals("null"))
			{
				setWeight(jsonObject.getString("weight"));
			}
			// The null test uses getString because getDouble would throw on a JSON null. A
			// non-numeric string still throws on the next line.
			if(!jsonObject.getString("stock").equals("null"))
			{
				setStock(jsonObject.getDouble("stock"));
			}
			// low_stock_threshold is read before sku, so a missing threshold leaves sku null as
			// well.
			if(!jsonObject.getString("low_stock_threshold").equals("null"))
			{
				setLowStockThreshold(jsonObject.getString("low_stock_threshold"));
			}
			if(!jsonObject.getString("sku").equals("null"))
			{
				setSku(jsonObject.getString("sku"));
			}
			// purchase_price is the only optional key; has() guards it, so its absence does not
			// end parsing.
			if(jsonObject.has("purchase_price") && !jsonObject.getString("purchase_price").equals("null"))
			{
				setPurchasePrice(jsonObject.getString("purchase_price"));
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

	public String getItemVariationId()
	{
		return itemVariationId;
	}

	public String getLowStockThreshold()
	{
		return lowStockThreshold;
	}

	public String getOnSaleExpiryDate()
	{
		return onSaleExpiryDate;
	}

	public String getOnSalePrice()
	{
		return onSalePrice;
	}

	public String getPostageTemplateId()
	{
		return postageTemplateId;
	}

	public String getPrice()
	{
		return price;
	}

	public String getPurchasePrice()
	{
		return purchasePrice;
	}

	public String getSku()
	{
		return sku;
	}

	public double getStock()
	{
		return stock;
	}

	public String getVariationValue()
	{
		return variationValue;
	}

	public String getWeight()
	{
		return weight;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	public void setItemVariationId(String itemVariationId)
	{
		this.itemVariationId = itemVariationId;
	}

	public void setLowStockThreshold(String lowStockThreshold)
	{
		this.lowStockThreshold = lowStockThreshold;
	}

	public void setOnSaleExpiryDate(String onSaleExpiryDate)
	{
		this.onSaleExpiryDate = onSaleExpiryDate;
	}

	public void setOnSalePrice(String onSalePrice)
	{
		this.onSalePrice = onSalePrice;
	}

	public void setPostageTemplateId(String postageTemplateId)
	{
		this.postageTemplateId = postageTemplateId;
	}

	public void setPrice(String price)
	{
		this.price = price;
	}

	public void setPurchasePrice(String purchasePrice)
	{
		this.purchasePrice = purchasePrice;
	}

	public void setSku(String sku)
	{
		this.sku = sku;
	}

	public void setStock(double stock)
	{
		this.stock = stock;
	}

	public void setVariationValue(String variationValue)
	{
		this.variationValue = variationValue;
	}

	public void setWeight(String weight)
	{
		this.weight = weight;
	}
}
