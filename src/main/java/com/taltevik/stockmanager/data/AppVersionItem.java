/*
 * Holds one app-version record read from a JSON object, with every field kept as the string the
 * object yields. The constructor reads seven keys in a fixed order inside one try block. On the
 * first missing key or other exception it logs the whole object and stops, so fields before the
 * failing key keep their values while the rest stay null.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * No serialVersionUID is declared, so the serialized form's version is derived from the class
 * shape and changes whenever fields are added or removed.
 */
@SuppressWarnings("serial")
public class AppVersionItem implements Serializable
{
	private String appVersionId;
	private String platform;
	private String versionValue;
	private String whatsNew;
	private String releaseDate;
	private String forceUpdate;
	private String extra1;

	public AppVersionItem(JSONObject jsonObject)
	{
		try
		{
			// getString throws on a missing key; with Android's org.json a JSON null comes back as
			// the text "null" rather than failing, so that text can end up stored here.
			setAppVersionId(jsonObject.getString("app_version_id"));
			setPlatform(jsonObject.getString("platform"));
			setVersionValue(jsonObject.getString("version_value"));
			setWhatsNew(jsonObject.getString("whats_new"));
			setReleaseDate(jsonObject.getString("release_date"));
			setForceUpdate(jsonObject.getString("force_update"));
			setExtra1(jsonObject.getString("extra_1"));
		}
		catch(Exception e)
		{
			Log.e("Data Error", "Could not parse malformed JSON: \"" + jsonObject + "\"");
		}
	}

	public String getAppVersionId()
	{
		return appVersionId;
	}

	public String getExtra1()
	{
		return extra1;
	}

	public String getForceUpdate()
	{
		return forceUpdate;
	}

	public String getPlatform()
	{
		return platform;
	}

	public String getReleaseDate()
	{
		return releaseDate;
	}

	public String getVersionValue()
	{
		return versionValue;
	}

	public String getWhatsNew()
	{
		return whatsNew;
	}

	public void setAppVersionId(String appVersionId)
	{
		this.appVersionId = appVersionId;
	}

	public void setExtra1(String extra1)
	{
		this.extra1 = extra1;
	}

	public void setForceUpdate(String forceUpdate)
	{
		this.forceUpdate = forceUpdate;
	}

	public void setPlatform(String platform)
	{
		this.platform = platform;
	}

	public void setReleaseDate(String releaseDate)
	{
		this.releaseDate = releaseDate;
	}

	public void setVersionValue(String versionValue)
	{
		this.versionValue = versionValue;
	}

	public void setWhatsNew(String whatsNew)
	{
		this.whatsNew = whatsNew;
	}
}
