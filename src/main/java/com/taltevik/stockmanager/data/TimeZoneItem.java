/*
 * Holds a time zone id with a display name and an English display name, read from three required
 * JSON keys. A missing key is logged and leaves that field and every later one null.
 */
package com.taltevik.stockmanager.data;

import android.util.Log;

import org.json.JSONObject;

public class TimeZoneItem {

    private String timeZone;
    private String displayName;
    private String displayNameEN;

    /**
     * This is the only constructor, so every instance starts from JSON, though the setters can
     * change the fields afterwards.
     */
    public TimeZoneItem(JSONObject object){
        try {
            setTimeZone(object.getString("time_zone"));
            setDisplayName(object.getString("display_name"));
            setDisplayNameEN(object.getString("display_name_en"));
        } catch (Exception e) {
            Log.e("Data Error", "Could not parse malformed JSON: \"" + object + "\"");
        }
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNameEN() {
        return displayNameEN;
    }

    public String getTimeZone() {
        return timeZone;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setDisplayNameEN(String displayNameEN) {
        this.displayNameEN = displayNameEN;
    }

    public void setTimeZone(String timeZone) {
        this.timeZone = timeZone;
    }
}
