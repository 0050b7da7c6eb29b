/*
 * Copies eight columns of a cursor row into public fields: record and page counts, version, an
 * update text, a table name and a hash. Unlike the other models it carries no table annotations.
 */
package com.mellatra.model;

import android.database.Cursor;

public class EDataInfo {
	public EDataInfo(){}
	
	public EDataInfo(Cursor c) {
		RecordCount = c.getInt(c.getColumnIndex("RecordCount"));
		Version = c.getInt(c.getColumnIndex("Version"));
		CurrentPage = c.getInt(c.getColumnIndex("CurrentPage"));
		PageSize = c.getInt(c.getColumnIndex("PageSize"));
		PageCount = c.getInt(c.getColumnIndex("PageCount"));
		Updated = c.getString(c.getColumnIndex("Updated"));
		TableName = c.getString(c.getColumnIndex("TableName"));
		HashCode = c.getString(c.getColumnIndex("HashCode"));
	}
	
	
	public int RecordCount;

	public int Version;

	public int CurrentPage;

	public int PageSize;

	public int PageCount;

	public String Updated;

	public String TableName;
	
	public String HashCode;
}
