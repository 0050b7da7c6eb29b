package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product column (shop category). tag bits: 0x400 shows the product name row, 0x800 needs a
 * description, 1024 marks a leaf. setting is JSON text ({"Attribute":{..},"serviceTypes":[..]}),
 * units a comma list of price units.
 */
@TableInfo("ProductColumn")
public class EProductColumn {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public Long columnId;
	@FieldInfo
	public Long parentID;
	@FieldInfo(Length = 50)
	public String name;
	@FieldInfo
	public int kind;
	@FieldInfo
	public Integer tag;
	@FieldInfo
	public int status;
	@FieldInfo
	public boolean enabled;
	@FieldInfo
	public int sortKey;
	@FieldInfo
	public float minPrice;
	@FieldInfo
	public float maxPrice;
	@FieldInfo(Length = 50)
	public String units;
	@FieldInfo(Length = 1000)
	public String setting;

	public EProductColumn(JSONObject json) {
		columnId = json.optLong("columnId");
		parentID = json.optLong("parentID");
		name = json.isNull("name") ? "" : json.optString("name");
		kind = json.optInt("kind");
		tag = json.optInt("tag");
		status = json.optInt("status");
		enabled = json.optBoolean("enabled", true);
		sortKey = json.optInt("sortKey");
		minPrice = (float) json.optDouble("minPrice", 0);
		maxPrice = (float) json.optDouble("maxPrice", 0);
		units = json.isNull("units") ? "" : json.optString("units");
		setting = json.isNull("setting") ? "" : json.optString("setting");
	}

	public EProductColumn(Cursor c) {
		columnId = c.getLong(c.getColumnIndex("columnId"));
		parentID = c.getLong(c.getColumnIndex("parentID"));
		name = c.getString(c.getColumnIndex("name"));
		kind = c.getInt(c.getColumnIndex("kind"));
		tag = c.getInt(c.getColumnIndex("tag"));
		status = c.getInt(c.getColumnIndex("status"));
		enabled = c.getInt(c.getColumnIndex("enabled")) == 1;
		sortKey = c.getInt(c.getColumnIndex("sortKey"));
		minPrice = c.getFloat(c.getColumnIndex("minPrice"));
		maxPrice = c.getFloat(c.getColumnIndex("maxPrice"));
		units = c.getString(c.getColumnIndex("units"));
		setting = c.getString(c.getColumnIndex("setting"));
	}

	public Long getColumnId() {
		return columnId;
	}

	public String getName() {
		return name;
	}

	public int getKind() {
		return kind;
	}

	/** Returns null when setting is empty or not JSON. */
	public JSONObject getSetting() {
		try {
			return TextUtils.isEmpty(setting) ? null : new JSONObject(setting);
		} catch (JSONException e) {
			return null;
		}
	}

	public String[] getUnits() {
		return TextUtils.isEmpty(units) ? new String[0] : units.split(",");
	}
}
