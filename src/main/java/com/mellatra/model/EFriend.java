/*
 * Holds one row of the Friend table, linking a UserID to a PeerUserID with a status and dates,
 * built from JSON or from a cursor. The JSON path sets neither NickName nor Alif. The cursor path
 * reads Alif but not NickName, and rebuilds both dates from millisecond counts.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** 表的名称：Friend */
@TableInfo("Friend")
public class EFriend {
	
	/**
	 * Icon has no column mapping and is set only by callers.
	 */
	public int Icon;
	public EFriend(){}
	public EFriend(JSONObject json){
		
		 try {
			this.FriendID = json.isNull("FriendID") ? 0 :json.getInt("FriendID");
			this.Status = json.isNull("Status") ?0 : json.getInt("Status");
			this.UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");
			this.PeerUserID = json.isNull("PeerUserID") ? 0 : json.getInt("PeerUserID");
			// Both dates go through TimeHelper.JsonToDate rather than strToDate. They are read
			// without a null check, so if Updated is missing the JSONException also leaves Created
			// null.
			this.Updated = TimeHelper.JsonToDate(json.getString("Updated"));
			this.Created = TimeHelper.JsonToDate(json.getString("Created"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/** 昵称 */
	@FieldInfo(Length=50)
	public String NickName;
	/** 关系创建日期 */
	@FieldInfo
	public Date Created;
	@FieldInfo(IsPrimaryKey=FieldInfo.Boolean.TRUE)
	public int FriendID;
	@FieldInfo
	public int Status;
	@FieldInfo
	public Date Updated;
	@FieldInfo
	public int UserID;
	@FieldInfo
	public int PeerUserID;
	@FieldInfo(Length=50)
	public String Alif;
	
	 public EFriend(Cursor cursor) {
		 this.Created = new Date(cursor.getLong(cursor.getColumnIndex("Created")));
		 this.FriendID = cursor.getInt(cursor.getColumnIndex("FriendID"));
		 this.Status = cursor.getInt(cursor.getColumnIndex("Status"));
		 this.Updated =  new Date( cursor.getLong( cursor.getColumnIndex("Updated"))); 
		 this.UserID = cursor.getInt(cursor.getColumnIndex("UserID"));
		 this.PeerUserID = cursor.getInt(cursor.getColumnIndex("PeerUserID"));
		 this.Alif = cursor.getString(cursor.getColumnIndex("Alif"));
		  
    }
	
}
