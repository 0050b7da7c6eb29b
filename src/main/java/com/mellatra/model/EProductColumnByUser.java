package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONObject;

/**
 * A product column opened to the current user; status bit 4 keeps it.
 */
@TableInfo("ProductColumnByUser")
public class EProductColumnByUser {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public long columnId;
	@FieldInfo
	public long parentID;
	@FieldInfo(Length = 50)
	public String name;
	@FieldInfo
	public int kind;
	@FieldInfo
	public int tag;
	@FieldInfo
	public int status;
	@FieldInfo
	public boolean enabled;
	@FieldInfo
	public int sortKey;

	public EProductColumnByUser(JSONObject json) {
		columnId = json.optLong("columnId");
		parentID = json.optLong("parentID");
		name = json.isNull("name") ? "" : json.optString("name");
		kind = json.optInt("kind");
		tag = json.optInt("tag");
		status = json.optInt("status");
		enabled = json.optBoolean("enabled", true);
		sortKey = json.optInt("sortKey");
	}

	public EProductColumnByUser(Cursor c) {
		columnId = c.getLong(c.getColumnIndex("columnId"));
		parentID = c.getLong(c.getColumnIndex("parentID"));
		name = c.getString(c.getColumnIndex("name"));
		kind = c.getInt(c.getColumnIndex("kind"));
		tag = c.getInt(c.getColumnIndex("tag"));
		status = c.getInt(c.getColumnIndex("status"));
		enabled = c.getInt(c.getColumnIndex("enabled")) == 1;
		sortKey = c.getInt(c.getColumnIndex("sortKey"));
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
}
