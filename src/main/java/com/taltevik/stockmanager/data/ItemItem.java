/*
 * Builds a stock item from a JSON object. item_id is required; every other key is read only when
 * present, and the nested item_images and item_variations arrays become ItemImageItem and
 * ItemVariationItem lists. An absent key leaves its field at the default: null for strings, 0.0
 * for stock, and an empty list for images and variations. All parsing runs in one try block, so
 * the first exception logs the object and abandons every key after it. The list getters return the
 * held lists themselves, so callers can add or remove images and variations in place.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("serial")
public class ItemItem implements Serializable
{
	private String itemId;
	private String categoryId;
	private String itemName;
	private String price;
	private String onSalePrice;
	private String onSaleExpiryDate;
	private String postageTemplateId;
	private String weight;
	private String thumbnail;
	/**
	 * A double rather than a string, so fractional amounts survive parsing. It is 0.0 when the
	 * stock key is absent or parsing stopped before reaching it.
	 */
	private double stock;
	private String sku;
	private String purchasePrice;
	private String taxRate;
	private String lowStockThreshold;
	private String shopId;
	private String featured;
	private String sellByWeight;
	private String supplierId;
	private String popular;
	private String suspended;
	/**
	 * Both lists start empty and are replaced only when the matching JSON array is present and not
	 * null.
	 */
	private ArrayList<ItemImageItem> itemImages = new ArrayList<ItemImageItem>();
	private ArrayList<ItemVariationItem> itemVariations = new ArrayList<ItemVariationItem>();

	public ItemItem(JSONObject jsonObject)
	{
		try
		{
			// item_id is the one key read without a has() check. A missing item_id throws at once,
			// leaving every field unset except the two empty lists.
			setItemId(jsonObject.getString("item_id"));
			if(jsonObject.has("category_id"))
			{
				setCategoryId(jsonObject.getString("category_id"));
			}
			if(jsonObject.has("item_name"))
			{
				setItemName(jsonObject.getString("item_name"));
			}
			if(jsonObject.has("price"))
			{
				setPrice(jsonObject.getString("price"));
			}
			if(jsonObject.has("thumbnail"))
			{
				setThumbnail(jsonObject.getString("thumbnail"));
			}
			if(jsonObject.has("on_sale_price"))
			{
				setOnSalePrice(jsonObject.getString("on_sale_price"));
			}
			if(jsonObject.has("on_sale_expiry_date"))
			{
				setOnSaleExpiryDate(jsonObject.getString("on_sale_expiry_date"));
			}
			if(jsonObject.has("postage_template_id"))
			{
				setPostageTemplateId(jsonObject.getString("postage_template_id"));
			}
			if(jsonObject.has("weight"))
			{
				setWeight(jsonObject.getString("weight"));
			}
			if(jsonObject.has("stock"))
			{
				// getDouble accepts a number or a numeric string. Text such as "abc" throws and
				// ends parsing here, leaving sku and every later field unset.
				setStock(jsonObject.getDouble("stock"));
			}
			if(jsonObject.has("sku"))
			{
				setSku(jsonObject.getString("sku"));
			}
			// With Android's org.json a JSON null reads back as the string "null", so this check
			// keeps taxRate null instead of storing that text. The other keys here lack the check
			// and can store "null".
			if(jsonObject.has("tax_rate") && !jsonObject.getString("tax_rate").equals("null"))
			{
				setTaxRate(jsonObject.getString("tax_rate"));
			}
			if(jsonObject.has("purchase_price"))
			{
				setPurchasePrice(jsonObject.getString("purchase_price"));
			}
			if(jsonObject.has("low_stock_threshold"))
			{
				setLowStockThreshold(jsonObject.getString("low_stock_threshold"));
			}
			if(jsonObject.has("shop_id"))
			{
				setShopId(jsonObject.getString("shop_id"));
			}
			if(jsonObject.has("featured"))
			{
				setFeatured(jsonObject.getString("featured"));
			}
			if(jsonObject.has("sell_by_weight"))
			{
				setSellByWeight(jsonObject.getString("sell_by_weight"));
			}
			if(jsonObject.has("supplier_id"))
			{
				setSupplierId(jsonObject.getString("supplier_id"));
			}
			if(jsonObject.has("popular"))
			{
				setPopular(jsonObject.getString("popular"));
			}
			if(jsonObject.has("suspended"))
			{
				setSuspended(jsonObject.getString("suspended"));
			}
			// The value is compared with "null" first so a JSON null skips the array. Otherwise
			// getJSONArray would throw and the variations read below would be lost.
			if(jsonObject.has("item_images") && !jsonObject.getString("item_images").equals("null"))
			{
				ArrayList<ItemImageItem> itemImageItems = new ArrayList<ItemImageItem>();
				JSONArray jsonArray = jsonObject.getJSONArray("item_images");
				for(int i = 0; i < jsonArray.length(); ++i)
				{
					JSONObject object = jsonArray.getJSONObject(i);
					// A malformed image object is logged inside ItemImageItem and still added with
					// partial fields. Only a non-object element makes getJSONObject throw, which
					// ends the whole parse.
					ItemImageItem imageItem = new ItemImageItem(object);
					itemImageItems.add(imageItem);
				}
				// The list is built locally and set once, so a failure partway through the array
				// leaves itemImages as the initial empty list rather than a partial one.
				setItemImages(itemImageItems);
			}
			if(jsonObject.has("item_variations") && !jsonObject.getString("item_variations").equals("null"))
			{
				ArrayList<ItemVariationItem> itemVariationItems = new ArrayList<ItemVariationItem>();
				JSONArray jsonArray = jsonObject.getJSONArray("item_variations");
				for(int i = 0; i < jsonArray.length(); ++i)
				{
					JSONObject object = jsonArray.getJSONObject(i);
					// Same pattern as the images: ItemVariationItem logs its own parse errors and
					// the partly filled variation is still added.
					ItemVariationItem itemVariationItem = new ItemVariationItem(object);
					itemVariationItems.add(itemVariationItem);
				}
				setItemVariations(itemVariationItems);
			}
		}
		catch(Exception e)
		{
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getCategoryId()
	{
		return categoryId;
	}

	public String getFeatured()
	{
		return featured;
	}

	public String getItemId()
	{
		return itemId;
	}

	public ArrayList<ItemImageItem> getItemImages()
	{
		return itemImages;
	}

	public String getItemName()
	{
		return itemName;
	}

	public ArrayList<ItemVariationItem> getItemVariations()
	{
		return itemVariations;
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

	public String getPopular()
	{
		return popular;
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

	public String getSellByWeight()
	{
		return sellByWeight;
	}

	public String getShopId()
	{
		return shopId;
	}

	public String getSku()
	{
		return sku;
	}

	public double getStock()
	{
		return stock;
	}

	public String getSupplierId()
	{
		return supplierId;
	}

	public String getSuspended()
	{
		return suspended;
	}

	public String getTaxRate()
	{
		return taxRate;
	}

	public String getThumbnail()
	{
		return thumbnail;
	}

	public String getWeight()
	{
		return weight;
	}

	public void setCategoryId(String categoryId)
	{
		this.categoryId = categoryId;
	}

	public void setFeatured(String featured)
	{
		this.featured = featured;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	public void setItemImages(ArrayList<ItemImageItem> itemImages)
	{
		this.itemImages = itemImages;
	}

	public void setItemName(String itemName)
	{
		this.itemName = itemName;
	}

	public void setItemVariations(ArrayList<ItemVariationItem> itemVariations)
	{
		this.itemVariations = itemVariations;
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

	public void setPopular(String popular)
	{
		this.popular = popular;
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

	public void setSellByWeight(String sellByWeight)
	{
		this.sellByWeight = sellByWeight;
	}

	public void setShopId(String shopId)
	{
		this.shopId = shopId;
	}

	public void setSku(String sku)
	{
		this.sku = sku;
	}

	public void setStock(double stock)
	{
		this.stock = stock;
	}

	public void setSupplierId(String supplierId)
	{
		this.supplierId = supplierId;
	}

	public void setSuspended(String suspended)
	{
		this.suspended = suspended;
	}

	public void setTaxRate(String taxRate)
	{
		this.taxRate = taxRate;
	}

	public void setThumbnail(String thumbnail)
	{
		this.thumbnail = thumbnail;
	}

	public void setWeight(String weight)
	{
		this.weight = weight;
	}
}
