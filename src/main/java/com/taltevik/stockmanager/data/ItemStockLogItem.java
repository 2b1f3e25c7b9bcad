/*
 * Holds one stock-change log entry parsed from JSON. It records the item, the variation, the
 * change, the resulting stock, a type, links to an order, purchase order, stock request or sale,
 * and a time. Unlike the other data classes here, it is not Serializable. The four link ids
 * default to "0" when their key is absent, so they are never null once parsing reaches them.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import org.json.JSONObject;

public class ItemStockLogItem
{
	private String itemId;
	private String itemVariation;
	private double stockChange;
	/**
	 * stock and stockChange are read with getDouble. A missing or non-numeric value throws and
	 * leaves every later field unset, including the link ids and logTime.
	 */
	private double stock;
	private String type;
	private String orderId;
	private String purchaseOrderId;
	private String stockRequestId;
	private String saleNumber;
	private String logTime;

	public ItemStockLogItem(JSONObject jsonObject)
	{
		try
		{
			setItemId(jsonObject.getString("item_id"));
			setItemVariation(jsonObject.getString("item_variation"));
			setStockChange(jsonObject.getDouble("stock_change"));
			setStock(jsonObject.getDouble("stock"));
			setType(jsonObject.getString("type"));

			// An absent link key becomes "0", but a key present with a JSON null is stored as the
			// text "null" by Android's org.json, not as "0".
			if(jsonObject.has("order_id"))
			{
				setOrderId(jsonObject.getString("order_id"));
			}
			else
			{
				setOrderId("0");
			}

			if(jsonObject.has("purchase_order_id"))
			{
				setPurchaseOrderId(jsonObject.getString("purchase_order_id"));
			}
			else
			{
				setPurchaseOrderId("0");
			}

			if(jsonObject.has("stock_request_id"))
			{
				setStockRequestId(jsonObject.getString("stock_request_id"));
			}
			else
			{
				setStockRequestId("0");
			}

			if(jsonObject.has("sale_number"))
			{
				setSaleNumber(jsonObject.getString("sale_number"));
			}
			else
			{
				setSaleNumber("0");
			}

			// log_time is read last and is required. If it is missing, the four link ids are
			// already set but logTime stays null.
			setLogTime(jsonObject.getString("log_time"));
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

	public String getItemVariation()
	{
		return itemVariation;
	}

	public String getLogTime()
	{
		return logTime;
	}

	public String getOrderId()
	{
		return orderId;
	}

	public String getPurchaseOrderId()
	{
		return purchaseOrderId;
	}

	public String getSaleNumber()
	{
		return saleNumber;
	}

	public double getStock()
	{
		return stock;
	}

	public double getStockChange()
	{
		return stockChange;
	}

	public String getStockRequestId()
	{
		return stockRequestId;
	}

	public String getType()
	{
		return type;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	public void setItemVariation(String itemVariation)
	{
		this.itemVariation = itemVariation;
	}

	public void setLogTime(String logTime)
	{
		this.logTime = logTime;
	}

	public void setOrderId(String orderId)
	{
		this.orderId = orderId;
	}

	public void setPurchaseOrderId(String purchaseOrderId)
	{
		this.purchaseOrderId = purchaseOrderId;
	}

	public void setSaleNumber(String saleNumber)
	{
		this.saleNumber = saleNumber;
	}

	public void setStock(double stock)
	{
		this.stock = stock;
	}

	public void setStockChange(double stockChange)
	{
		this.stockChange = stockChange;
	}

	public void setStockRequestId(String stockRequestId)
	{
		this.stockRequestId = stockRequestId;
	}

	public void setType(String type)
	{
		this.type = type;
	}
}
