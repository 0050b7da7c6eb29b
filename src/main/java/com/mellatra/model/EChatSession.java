/*
 * Holds one row of the ChatSession table, either created empty for callers to fill or copied
 * column by column from a cursor. Every @FieldInfo field has a same-named column read in the
 * cursor constructor. Created and Updated come back from millisecond counts, so a cursor read
 * never leaves them null.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import java.util.Date;

/** 表的名称：ChatSession */
@TableInfo("ChatSession")
public class EChatSession {
	
	/**
	 * Unlike EChatMessage.Data, this is kept as raw text and is not parsed.
	 */
	@FieldInfo
	public String Data;
	@FieldInfo(Length=50)
	public  String Title;
	
	public EChatSession(){}
	
	
	public EChatSession(Cursor cursor){
		Data= cursor.getString(cursor.getColumnIndex("Data"));
		 Title= cursor.getString(cursor.getColumnIndex("Title"));
		 Intro= cursor.getString(cursor.getColumnIndex("Intro"));
		 DestUserName= cursor.getString(cursor.getColumnIndex("DestUserName"));
		 NewMsg=cursor.getInt(cursor.getColumnIndex("NewMsg"));
		 SessionID=cursor.getInt(cursor.getColumnIndex("SessionID"));
		 GroupID=cursor.getInt(cursor.getColumnIndex("GroupID"));
		 DestUserID=cursor.getInt(cursor.getColumnIndex("DestUserID"));
		 OwnerID=cursor.getInt(cursor.getColumnIndex("OwnerID"));
		 Created= new Date(cursor.getLong(cursor.getColumnIndex("Created")));
		 Updated= new Date(cursor.getLong(cursor.getColumnIndex("Updated")));
		 Status= cursor.getInt(cursor.getColumnIndex("Status"));
		 DataType= cursor.getInt(cursor.getColumnIndex("DataType"));
		ItemID = cursor.getInt(cursor.getColumnIndex("ItemID"));
		
		
	}
	@FieldInfo(Length=100)
	public String Intro;
	/** 对方名称 */
	@FieldInfo(Length=50)
	public String DestUserName;
	@FieldInfo
	public int NewMsg;
	/**
	 * SessionID is flagged IsIdentity as well as primary key, whereas the primary keys of the
	 * other tables here carry only IsPrimaryKey.
	 */
	@FieldInfo(IsIdentity=FieldInfo.Boolean.TRUE,IsPrimaryKey=FieldInfo.Boolean.TRUE)
	public int SessionID;
	@FieldInfo
	public int GroupID;
	@FieldInfo
	public int DestUserID;
	@FieldInfo
	public int OwnerID;
	@FieldInfo
	public Date Created;
	@FieldInfo
	public Date Updated;
	@FieldInfo
	public int Status;
	@FieldInfo
	public int DataType;
	
	@FieldInfo
	public int ItemID;
	
	
}
