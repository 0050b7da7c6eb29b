/*
 * Reads region names from a SQLite file, which dbHelper.OpenRawDB opens at region.db in the cache
 * directory using the raw resource region. It looks rows up by RegionID or lists them, optionally
 * by ParentID, ordered by Alif. Each query opens the database, maps rows to ERegion with Alif cut
 * to its first character, and closes it again, all under a lock on dbHelper.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ERegion;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;

import java.io.File;
import java.util.ArrayList;

public class Region { 
	 // 上下文
    private Context mContext;
	private DBHelper dbHelper;
	private SQLiteDatabase db;  
	private String TableName;	
	private String dbPath;
	private static Region m_Instance;
	/**
	 * Only the first call builds the instance. Later calls get that same instance, whatever
	 * context or TableName they pass.
	 */
	public static Region getInstance(Context context, String TableName) {
        if(m_Instance == null)
        	m_Instance = new Region(context, TableName);

        return m_Instance;      
    }
	
	public Region(Context context, String TableName){ 
		mContext = context;
		// TableName is passed as DBHelper's name argument, with version 1.
		dbHelper = new DBHelper(mContext, TableName, null, 1);  
		File f = new File(Helper.getCacheDir(mContext), "region.db");
		dbPath = f.toString();
		this.TableName = TableName;
	}
	  
	//获取地区名称   
	public String getName(int RegionID){
		ERegion model = getItem(RegionID);
		// Returns an empty string when no region has that id or the file could not be opened.
		return model == null ? "" : model.Name;
	}
	
	//获取地区信息   
	public ERegion getItem(int RegionID){
		synchronized(dbHelper) {
			db = dbHelper.OpenRawDB(dbPath, R.raw.region);
			if(db != null)
			{
				ERegion model = null;
				Cursor c = db.rawQuery("SELECT * FROM [" + TableName + "] WHERE RegionID=?", 
						new String[]{ String.valueOf(RegionID) });
				   
			    // If several rows share the id, the last one read wins.
			    while (c.moveToNext()) {
			    	model = new ERegion();
			    	model.Name = c.getString(c.getColumnIndex("Name"));
			    	model.Alif = c.getString(c.getColumnIndex("Alif"));
			    	model.ShortAlif = c.getString(c.getColumnIndex("ShortAlif"));
			    	// Alif is cut to its first character. Null or empty values are left as they
			    	// are.
			    	if(!TextUtils.isEmpty(model.Alif)) model.Alif = model.Alif.substring(0, 1);
			    	model.RegionID = c.getInt(c.getColumnIndex("RegionID"));
			    }
			    c.close();
			    db.close();
			    return model;
			}
			
			// Returns null when OpenRawDB gave no database.
			return null;
		}
	}
	
	public ArrayList<ERegion> getItems(){
		return getItems("", null);
	}

	private ArrayList<ERegion> getItems(String where, String[] args){
		synchronized(dbHelper) {
			ArrayList<ERegion> names = new ArrayList<ERegion>();
			db = dbHelper.OpenRawDB(dbPath, R.raw.region);
			if(db != null)
			{
				// where is appended right after the table name, so it must start with a space, as
				// " WHERE ParentID=?" does. An empty string lists every region.
				Cursor c = db.rawQuery("SELECT * FROM [" + TableName + "]" + where + " ORDER BY Alif", args);
				    
			    while (c.moveToNext()) {
			    	ERegion model = new ERegion();
			    	model.Name = c.getString(c.getColumnIndex("Name"));
			    	model.Alif = c.getString(c.getColumnIndex("Alif"));
			    	model.ShortAlif = c.getString(c.getColumnIndex("ShortAlif"));
			    	if(!TextUtils.isEmpty(model.Alif)) model.Alif = model.Alif.substring(0, 1);
			    	model.RegionID = c.getInt(c.getColumnIndex("RegionID"));
			    	names.add(model);
			    }
			    c.close();
			    db.close();
			}
			
			// The list is empty when the database could not be opened or no rows match.
			return names;
		}
	}

	//获取下级地区
	public ArrayList<ERegion> getItems(int ParentID){
		return getItems(" WHERE ParentID=?", new String[]{ String.valueOf(ParentID) });
	}
}
