/*
 * Holds one image record of an item, either parsed from JSON or created blank with string
 * defaults. deleted and imageReloaded are never read from JSON, so they change only through their
 * setters.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

@SuppressWarnings("serial")
public class ItemImageItem implements Serializable
{
	private String itemImageId;
	private String itemId;
	private String imageName;
	private String position;
	private String deleted;
	private boolean imageReloaded;

	/**
	 * A blank image gets "0" for every id, for position and for deleted, and an empty name, so
	 * none of its string getters returns null.
	 */
	public ItemImageItem()
	{
		this.setItemImageId("0");
		this.setItemId("0");
		this.setImageName("");
		this.setPosition("0");
		this.setDeleted("0");
	}

	/**
	 * Unlike the blank constructor, this path leaves deleted null rather than "0". A missing key
	 * stops parsing at that key and leaves the fields after it null.
	 */
	public ItemImageItem(JSONObject jsonObject)
	{
		try
		{
			setItemImageId(jsonObject.getString("item_image_id"));
			setItemId(jsonObject.getString("item_id"));
			setImageName(jsonObject.getString("image_name"));
			setPosition(jsonObject.getString("position"));
		}
		catch(Exception e)
		{
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getDeleted()
	{
		return deleted;
	}

	public String getImageName()
	{
		return imageName;
	}

	public String getItemId()
	{
		return itemId;
	}

	public String getItemImageId()
	{
		return itemImageId;
	}

	public String getPosition()
	{
		return position;
	}

	public boolean isImageReloaded()
	{
		return imageReloaded;
	}

	public void setDeleted(String deleted)
	{
		this.deleted = deleted;
	}

	public void setImageName(String imageName)
	{
		this.imageName = imageName;
	}

	public void setImageReloaded(boolean imageReloaded)
	{
		this.imageReloaded = imageReloaded;
	}

	public void setItemId(String itemId)
	{
		this.itemId = itemId;
	}

	public void setItemImageId(String itemImageId)
	{
		this.itemImageId = itemImageId;
	}

	public void setPosition(String position)
	{
		this.position = position;
	}
}
