/*
 * Pairs a ColumnID with a LawColumnID as one row of the ColumnRelation table, read from a cursor
 * or from JSON, where absent or null keys become 0. Neither field is marked as a primary key.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** 表的名称：ColumnRelation */
@TableInfo("ColumnRelation")
public class EColumnRelation {
	public EColumnRelation(){}
	public EColumnRelation(Cursor c) {
		this.ColumnID = c.getInt(c.getColumnIndex("ColumnID"));
		this.LawColumnID = c.getInt(c.getColumnIndex("LawColumnID"));
	}
	
	public EColumnRelation(JSONObject json){
		try {
			this.ColumnID = json.isNull("ColumnID")?0 : json.getInt("ColumnID");
			this.LawColumnID = json.isNull("LawColumnID") ? 0 :json.getInt("LawColumnID");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	@FieldInfo
	public int ColumnID;
	@FieldInfo
	public int LawColumnID;
}
