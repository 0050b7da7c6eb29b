/*
 * Caches EApiCache rows in the ApiCache table of AppInfo.db, keyed by key alone or by the parent
 * and key pair. One shared instance comes from getInstance. Its constructor creates the table when
 * the version DBHelper recorded differs from TABLE_VERSION. Each read opens the shared db handle,
 * queries, and closes both cursor and handle while holding the ApiCache class lock, so the db
 * field is used by one thread at a time. setCache picks update or insert for a model.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EApiCache;
import com.mellatra.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class ApiCache {

	/**
	 * Filled once by getInstance and returned to every later caller.
	 */
	private static ApiCache m_Instance;

	private SQLiteDatabase db;
	private final String DATABASE_TABLE = "ApiCache";
	private final String DATABASE_NAME = "AppInfo.db";
	private final int DATABASE_VERSION = 2;
	/**
	 * Compared with the version DBHelper stores for this table; raising it makes CreateTable run
	 * again on the next construction.
	 */
	private final int TABLE_VERSION = 7;

	private DBHelper dbHelper;
	private Context mContext;

	public ApiCache(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, this.DATABASE_NAME, null,
				this.DATABASE_VERSION);
		CreateTable();
	}

	/**
	 * Double-checked creation: the null test is repeated inside the lock, so threads racing here
	 * build only one instance, using the first caller's context.
	 */
	public static ApiCache getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (ApiCache.class) {
				if (m_Instance == null) {
					m_Instance = new ApiCache(context);
				}
			}
		}
		return m_Instance;
	}

	public void CreateTable() {
		synchronized (ApiCache.class) {
			try {
				// The version is stored only when CreateTable reports success, so a failed
				// creation is tried again next time; exceptions are printed and swallowed.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EApiCache.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * An open handle is reused; a null or closed one is replaced by dbHelper.get.
	 */
	public void OpenDB() {
		if (db == null) {
			db = dbHelper.get();
		} else if (!db.isOpen()) {
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public EApiCache getItem(String parent, String key) {
		synchronized (ApiCache.class) {
			OpenDB();
			EApiCache model = null;
			String Sql = String.format(
					"SELECT * FROM %1$s WHERE parent=? and key=?",
					DATABASE_TABLE);
			Cursor Cur = db.rawQuery(Sql, new String[] { parent, key });
			// Only the first matching row is read; any further matches are ignored.
			if (Cur.moveToNext()) {
				model = new EApiCache(Cur);
			}
			Cur.close();
			CloseDB();
			return model;
		}
	}

	public String getUri(String key) {
		EApiCache cache = getItem(key);
		// Returns an empty string, not null, when no row has this key.
		return cache == null ? "" : cache.getUri();
	}

	/**
	 * Matches on key alone, whatever the parent, and takes the first row found.
	 */
	public EApiCache getItem(String key) {
		synchronized (ApiCache.class) {
			OpenDB();
			EApiCache model = null;
			String Sql = String.format("SELECT * FROM %1$s WHERE key=?",
					DATABASE_TABLE);
			Cursor Cur = db.rawQuery(Sql, new String[] { key });
			if (Cur.moveToNext()) {
				model = new EApiCache(Cur);
			}
			Cur.close();
			CloseDB();
			return model;
		}
	}

	public boolean Exists(String parent, String key) {
		synchronized (ApiCache.class) {
			OpenDB();
			String Sql = String.format(
					"SELECT * FROM %1$s WHERE parent=? and key=?",
					DATABASE_TABLE);
			Cursor Cur = db.rawQuery(Sql, new String[] { parent, key });
			boolean ret = false;
			// Any count above zero gives true, so duplicate rows still count as one hit.
			ret = Cur.getCount() > 0;
			Cur.close();
			CloseDB();
			return ret;
		}
	}

	public boolean Exists(String key) {
		synchronized (ApiCache.class) {
			OpenDB();
			String Sql = String.format("SELECT * FROM %1$s WHERE key=?",
					DATABASE_TABLE);
			Cursor Cur = db.rawQuery(Sql, new String[] { key });
			boolean ret = false;
			ret = Cur.getCount() > 0;
			Cur.close();
			CloseDB();
			return ret;
		}
	}

	public void Add(EApiCache model) {
		synchronized (ApiCache.class) {
			dbHelper.CreateItem(model);
		}
	}

	/**
	 * Condition uses ? placeholders bound from param in order, and the table name is passed
	 * explicitly to DBHelper.
	 */
	public void Update(EApiCache model, String Condition, List<String> param,
			String Fields, String Reject) {
		synchronized (ApiCache.class) {
			dbHelper.UpdateItem(DATABASE_TABLE, model, Condition, param,
					Fields, Reject);
		}
	}

	/**
	 * Upsert on the parent and key pair. The existence check and the write run under one
	 * hold of the lock.
	 */
	public void setCache(EApiCache model) {
		synchronized (ApiCache.class) {
		if (Exists(model.parent, model.key)) {
			// Binds model.parent then model.key, in that order, to the two placeholders of
			// "parent=? and key=?".
			List<String> values = new ArrayList<String>();
			values.add(model.parent);
			values.add(model.key);
			Update(model, "parent=? and key=?", values, "", "");
		} else {
			Add(model);
		}
		}
	}

}
