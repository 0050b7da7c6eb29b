/*
 * Holds one TaskLog row, keyed by LogID, and fills it either from a JSONObject with capitalized
 * keys or from a Cursor row read by column name.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("TaskLog")
public class ETaskLog {

	/**
	 * Requires a non-null json, since there is no null check before the first isNull call. "Body"
	 * is read without an isNull guard, so a missing Body throws a JSONException that is printed
	 * and skips Created, leaving it null.
	 */
	public ETaskLog(JSONObject json) {
		try {
			TaskID = json.isNull("TaskID") ? 0 : json.getInt("TaskID");
			AdminID = json.isNull("AdminID") ? 0 : json.getInt("AdminID");
			LawyerID = json.isNull("LawyerID") ? 0 : json.getInt("LawyerID");
			LawFirmID = json.isNull("LawFirmID") ? 0 : json.getInt("LawFirmID");
			LogID = json.isNull("LogID") ? 0 : json.getInt("LogID");
			LogType = json.isNull("LogType") ? 0 : json.getInt("LogType");
			UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");

			Body = json.getString("Body");
			if (!json.isNull("Created")) {
				// Uses TimeHelper.JsonToDate, not the strToDate that ETaskInfo uses.
				Created = TimeHelper.JsonToDate(json.getString("Created"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Has no try block, so a missing column or read error reaches the caller. A stored Created of
	 * 0 becomes the epoch Date.
	 */
	public ETaskLog(Cursor c) {
		TaskID = c.getInt(c.getColumnIndex("TaskID"));
		AdminID = c.getInt(c.getColumnIndex("AdminID"));
		LawyerID = c.getInt(c.getColumnIndex("LawyerID"));
		LawFirmID = c.getInt(c.getColumnIndex("LawFirmID"));
		LogID = c.getInt(c.getColumnIndex("LogID"));
		LogType = c.getInt(c.getColumnIndex("LogType"));
		UserID = c.getInt(c.getColumnIndex("UserID"));

		Body = c.getString(c.getColumnIndex("Body"));
		Created = new Date(c.getLong(c.getColumnIndex("Created")));
	}

	@FieldInfo
	public int TaskID;
	@FieldInfo
	public int AdminID;
	@FieldInfo
	public int LawyerID;
	@FieldInfo
	public int LawFirmID;
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int LogID;
	@FieldInfo
	public int LogType;
	@FieldInfo
	public int UserID;
	@FieldInfo
	public Date Created;
	@FieldInfo(Length = 500)
	public String Body;
}
