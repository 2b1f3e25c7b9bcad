/*
 * Holds a category read from JSON, plus a list of child categories that the JSON constructor never
 * fills. Callers attach children through getSubcategories or setSubcategories, which return and
 * store the list object itself rather than a copy, so changes through either are seen by this
 * category.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class CategoryItem implements Serializable
{
	private String categoryId;
	private String categoryName;
	private String parentCategoryId;
	/**
	 * shopId is never read from JSON; it stays null unless setShopId is called.
	 */
	private String shopId;
	private String position;
	/**
	 * Starts as an empty list, so getSubcategories returns null only after setSubcategories has
	 * been given null.
	 */
	private ArrayList<CategoryItem> subcategories = new ArrayList<CategoryItem>();

	public CategoryItem()
	{

	}

	public CategoryItem(JSONObject jsonObject)
	{
		try
		{
			// Keys are read in order and a missing one aborts the rest; for example, JSON without
			// position leaves both position and parentCategoryId null.
			setCategoryId(jsonObject.getString("category_id"));
			setCategoryName(jsonObject.getString("category_name"));
			setPosition(jsonObject.getString("position"));
			setParentCategoryId(jsonObject.getString("parent_category_id"));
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

	public String getCategoryName()
	{
		return categoryName;
	}

	public String getParentCategoryId()
	{
		return parentCategoryId;
	}

	public String getPosition()
	{
		return position;
	}

	public String getShopId()
	{
		return shopId;
	}

	public ArrayList<CategoryItem> getSubcategories()
	{
		return subcategories;
	}

	public void setCategoryId(String categoryId)
	{
		this.categoryId = categoryId;
	}

	public void setCategoryName(String categoryName)
	{
		this.categoryName = categoryName;
	}

	public void setParentCategoryId(String parentCategoryId)
	{
		this.parentCategoryId = parentCategoryId;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}

	public void setShopId(String shopId)
	{
		this.shopId = shopId;
	}

	public void setSubcategories(ArrayList<CategoryItem> subcategories)
	{
		this.subcategories = subcategories;
	}
}
