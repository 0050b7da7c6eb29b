/*
 * Describes one service type, keyed by TypeID: name, texts, images, price, units and group. It is
 * filled either from a database cursor row or from a JSON object with capitalized keys. Balance
 * has no FieldInfo, and neither constructor sets it.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *	产品类型类
 */
@TableInfo("ServiceType")
public class EServiceType {
	@FieldInfo(Length=2000)
	public String Details;
	@FieldInfo(Length=50)
	public String Icon;
	@FieldInfo(Length=50)
	public String Name;
	@FieldInfo(Length=50)
	public String PicUrl;
	@FieldInfo
	public float Price;
	@FieldInfo
	public int Status;
	@FieldInfo(IsPrimaryKey=FieldInfo.Boolean.TRUE)
	public int TypeID;
	@FieldInfo(Length=1000)
	public String Intro;
	@FieldInfo
	public int GroupID;
	@FieldInfo
	public int Tag;
	@FieldInfo(Length=100)
	public String Units;
	public int Balance;
	
	public EServiceType(){}
	
	/**
	 * This constructor has no try block, so any exception from a column read propagates to the
	 * caller instead of being printed.
	 */
	public EServiceType(Cursor c){
		Details=c.getString(c.getColumnIndex("Details"));
		Icon=c.getString(c.getColumnIndex("Icon"));
		Name=c.getString(c.getColumnIndex("Name"));
		PicUrl=c.getString(c.getColumnIndex("PicUrl"));
		Price=c.getFloat(c.getColumnIndex("Price"));
		Status=c.getInt(c.getColumnIndex("Status"));
		TypeID=c.getInt(c.getColumnIndex("TypeID"));
		Intro=c.getString(c.getColumnIndex("Intro"));
		GroupID=c.getInt(c.getColumnIndex("GroupID"));
		Tag=c.getInt(c.getColumnIndex("Tag"));
		Units=c.getString(c.getColumnIndex("Units"));
	}
	
	/**
	 * The json argument must not be null, because isNull is called on it right away. Missing or
	 * JSON-null keys give "" or 0.
	 */
	public EServiceType(JSONObject json){
		try {
			Details=json.isNull("Details")?"":json.getString("Details");
			Icon=json.isNull("Icon")?"":json.getString("Icon");
			Intro=json.isNull("Intro")?"":json.getString("Intro");
			Name=json.isNull("Name")?"":json.getString("Name");
			PicUrl=json.isNull("PicUrl")?"":json.getString("PicUrl");
			Status=json.isNull("Status")?0:json.getInt("Status");
			TypeID=json.isNull("TypeID")?0:json.getInt("TypeID");
			// Price is read through get().toString(), so either a JSON number or a numeric string
			// parses. For example, 9.9 or "9.9" both give 9.9f.
			Price =json.isNull("Price")?0:Float.valueOf(json.get("Price").toString());
			GroupID = json.isNull("GroupID")?0:json.getInt("GroupID");
			Tag = json.isNull("Tag")?0:json.getInt("Tag");
			Units=json.isNull("Units")?"":json.getString("Units");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
