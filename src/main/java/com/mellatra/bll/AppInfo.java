/*
 * Keeps a single EAppInfo settings row in the AppInfo table of AppInfo.db. getItem reads the first
 * row, and when none can be read it stores and returns EAppInfo.getDefault(), so a row exists from
 * then on. getRemoteData fetches settings JSON from a URL and writes chosen columns into the local
 * row. One shared instance and the AppInfo class lock guard the db handle.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EAppInfo;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.HttpHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
	
	/**
	 * Public so other code can open the same database file with matching name and version.
	 */
	public static final String DATABASE_NAME = "AppInfo.db";
	public static final int DATABASE_VERSION = 2;
	
	private static AppInfo m_Instance;

	private SQLiteDatabase db;
	private final String DATABASE_TABLE = "AppInfo";
	private final int TABLE_VERSION = 7;

	private DBHelper dbHelper;
	private Context mContext;

	public AppInfo(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}

	public static AppInfo getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (AppInfo.class) {
				if (m_Instance == null) {
					m_Instance = new AppInfo(context);
				}
			}
		}
		return m_Instance;
	}

	public void CreateTable() {
		synchronized (AppInfo.class) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EAppInfo.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Read errors are printed and leave model null. The finally block calls CloseDB again, which
	 * does nothing once the handle is closed.
	 */
	public EAppInfo getItem() {
		synchronized (AppInfo.class) {
			EAppInfo model = null;
			try {
				OpenDB();
				String Sql = "SELECT * FROM " + DATABASE_TABLE;
				Cursor Cur = db.rawQuery(Sql,null);
				if(Cur.moveToNext()){
					model = new EAppInfo(Cur);
				}
				Cur.close();
				CloseDB();
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				CloseDB();
			}
			// With no row, the default is inserted before returning, so the next call reads it
			// back.
			if(model == null ){
				model = EAppInfo.getDefault();
				Add(model);
			}
			return model;
		}
	}

	/**
	 * The null-or-closed test runs outside the lock; only opening the handle is locked.
	 */
	public void OpenDB() {
		if (db == null || !db.isOpen()) {
			synchronized (AppInfo.class) {
				db = dbHelper.get();
			}
		}
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			synchronized (AppInfo.class) {
				db.close();
			}
		}
	}

	public boolean Exists() {
		synchronized (AppInfo.class) {
			boolean ret = false;
			OpenDB();
			String sql = "SELECT * FROM " + DATABASE_TABLE;
			try {
				Cursor c = db.rawQuery(sql, null);
				ret = (c.getCount() > 0);
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}finally {
				CloseDB();
			}
			return ret;
		}
	}

	public void Add(EAppInfo model) {
		synchronized (AppInfo.class) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(EAppInfo model, String Condition, String Fields,
			String Reject) {
		synchronized (AppInfo.class) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/**
	 * "1=1" matches every row, so an existing row is overwritten. Exists and Update take the lock
	 * separately, not as one step.
	 */
	public void UpdateItem(EAppInfo model) {
		if (Exists()) {
			Update(model, "1=1", "", "");
		} else {
			Add(model);
		}
	}

	public EAppInfo getRemoteData(String url) {
		EAppInfo model = null;
		try {
			model = new EAppInfo(new JSONObject(HttpHelper.GetString(url)));
			// Only these eight columns are written, with an empty condition. A JSON failure
			// happens before Update, leaves the local row untouched and returns null.
			Update(model,"","AcceptTimeout,ProcessTimeout,RepushTimeout,ServiceTimeout,AppDescription,DeprecatedVer,Version,Ver","");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}

}
