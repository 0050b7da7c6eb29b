/*
 * Represents one row of the Column table, with its own ID, its parent's ID, a child count, sort
 * key and display fields. It is built from either a cursor or a JSON object. Only the cursor path
 * reads Hits, so Hits stays 0 for a column built from JSON.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONException;
import org.json.JSONObject;

/** 表的名称：Column */
@TableInfo("Column")
public class EColumn {
	public EColumn(){}
	
	public EColumn(Cursor c) {
		this.Title = c.getString(c.getColumnIndex("Title"));
		this.ColumnID = c.getInt(c.getColumnIndex("ColumnID"));
		this.ParentID = c.getInt(c.getColumnIndex("ParentID"));
		this.ChildCount = c.getInt(c.getColumnIndex("ChildCount"));
		this.SortKey = c.getInt(c.getColumnIndex("SortKey"));
		this.Tag = c.getInt(c.getColumnIndex("Tag"));
		this.Icon= c.getString(c.getColumnIndex("Icon"));
		this.PicUrl= c.getString(c.getColumnIndex("PicUrl"));
		// Enabled is stored as an integer and only 1 maps to true; 0, or any other value such as
		// 2, gives false.
		int i = c.getInt(c.getColumnIndex("Enabled"));
		Enabled = (i==1)?true:false;
		this.Hits= c.getInt(c.getColumnIndex("Hits"));
		
	}
	
	public EColumn(JSONObject json){
		try {

			// Title is the only key read without an isNull fallback. If the read throws, the
			// JSONException skips all following assignments, leaving every field at its default.
			Title = json.getString("Title");
			this.ColumnID = json.isNull("ColumnID")?0:json.getInt("ColumnID");
			this.ParentID = json.isNull("ParentID")?0: json.getInt("ParentID");
			this.ChildCount = json.isNull("ChildCount")? 0:json.getInt("ChildCount");
			this.Tag = json.isNull("Tag")? 0:json.getInt("Tag");
			this.Enabled = json.isNull("Enabled")? false :json.getBoolean("Enabled");
			this.SortKey = json.isNull("SortKey")? 0 : json.getInt("SortKey");
			Icon =json.isNull("Icon")?"":json.getString("Icon");
			PicUrl = json.isNull("PicUrl")?"":json.getString("PicUrl");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/** 栏目名称 */
	@FieldInfo(Length=50)
	public String Title;
	/** 分类ID */
	@FieldInfo(IsPrimaryKey=FieldInfo.Boolean.TRUE)
	public int ColumnID;
	/** 父栏目ID */
	@FieldInfo
	public int ParentID;
	@FieldInfo
	public int ChildCount;
	@FieldInfo
	public int SortKey;
	@FieldInfo
	public int Tag;
	@FieldInfo(Length=50)
	public String Icon;
	@FieldInfo(Length=50)
	public String PicUrl;
	@FieldInfo
	public boolean Enabled;
	@FieldInfo
	public int Hits;
}
