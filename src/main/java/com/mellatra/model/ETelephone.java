/*
 * Holds one telephone number for a user in the UserTelephone table, keyed by TelID, and is filled
 * from a JSONObject or a Cursor row.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("UserTelephone")
public class ETelephone {

	public ETelephone() {
		super();
	}

	/**
	 * A null json or absent keys give 0 ids, an empty Telephone and a null Updated. When present,
	 * Updated is parsed with TimeHelper.JsonToDate.
	 */
	public ETelephone(JSONObject json) {
		if (json != null) {
			try {
				TelID = json.isNull("TelID") ? 0 : json.getInt("TelID");
				UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");
				Telephone = json.isNull("Telephone") ? "" : json
						.getString("Telephone");
				Updated = json.isNull("Updated") ? null : TimeHelper
						.JsonToDate(json.getString("Updated"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Has no try block, so a missing column or read failure reaches the caller. Updated is
	 * converted through TimeHelper.getDate.
	 */
	public ETelephone(Cursor c) {
		Telephone = c.getString(c.getColumnIndex("Telephone"));
		UserID = c.getInt(c.getColumnIndex("UserID"));
		TelID = c.getInt(c.getColumnIndex("TelID"));
		Updated = TimeHelper
				.getDate(c.getLong(c.getColumnIndex("Updated")));

	}

	@FieldInfo(Length = 50)
	public String Telephone;
	@FieldInfo
	public int UserID;
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int TelID;
	@FieldInfo
	public Date Updated;
}
