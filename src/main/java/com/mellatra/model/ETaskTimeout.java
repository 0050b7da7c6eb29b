/*
 * Holds one Timeouts row that links a TaskID and UserID under its own ID key, built from a
 * JSONObject with capitalized keys or from a Cursor row.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("Timeouts")
public class ETaskTimeout {

	public ETaskTimeout() {
		super();
	}

	/**
	 * A null json or missing keys leave defaults: 0 for the ids and null for Created. LastUpdated
	 * is never read from JSON.
	 */
	public ETaskTimeout(JSONObject json) {
		if (json != null) {
			try {
				Created = json.isNull("Created") ? null : TimeHelper
						.strToDate(json.getString("Created"));
				ID = json.isNull("ID") ? 0 : json.getInt("ID");
				TaskID = json.isNull("TaskID") ? 0 : json.getInt("TaskID");
				UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Any exception, such as one from an absent column, is printed and stops reading, so later
	 * fields keep their defaults. Created goes through new Date while LastUpdated uses
	 * TimeHelper.getDate.
	 */
	public ETaskTimeout(Cursor c) {
		try {
			Created = new Date(c.getLong(c.getColumnIndex("Created")));
			ID = c.getInt(c.getColumnIndex("ID"));
			TaskID = c.getInt(c.getColumnIndex("TaskID"));
			UserID = c.getInt(c.getColumnIndex("UserID"));
			LastUpdated = TimeHelper.getDate(c.getLong(c
					.getColumnIndex("LastUpdated")));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FieldInfo
	public Date Created;
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int ID;
	@FieldInfo
	public int TaskID;
	@FieldInfo
	public int UserID;
	@FieldInfo
	public Date LastUpdated;
}
