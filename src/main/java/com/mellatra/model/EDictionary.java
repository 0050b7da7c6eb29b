package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONObject;

/**
 * A dictionary entry (kind, key, value). Status bit 2 shows it, bit 8 removes it. data and enabled
 * are the screen's state only (e.g. the price typed for a service type).
 */
@TableInfo("Dictionary")
public class EDictionary {
	@FieldInfo
	public int kind;
	@FieldInfo(Length = 50)
	public String key;
	@FieldInfo(Length = 255)
	public String value;
	@FieldInfo
	public int status;
	private String data;
	private boolean enabled;

	public EDictionary() {
	}

	public EDictionary(JSONObject json) {
		if (json != null) {
			kind = json.optInt("kind");
			key = json.isNull("key") ? "" : json.optString("key");
			value = json.isNull("value") ? "" : json.optString("value");
			status = json.optInt("status");
		}
	}

	public EDictionary(Cursor c) {
		kind = c.getInt(c.getColumnIndex("kind"));
		key = c.getString(c.getColumnIndex("key"));
		value = c.getString(c.getColumnIndex("value"));
		status = c.getInt(c.getColumnIndex("status"));
	}

	public String getKey() {
		return key;
	}

	public int getKind() {
		return kind;
	}

	public int getStatus() {
		return status;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
