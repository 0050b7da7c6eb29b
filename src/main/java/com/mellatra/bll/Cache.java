/*
 * Stores keyed ECache records in a SQLite table, reached through one shared instance. Every
 * operation locks on the Cache class object, so reads, writes and table creation run one at a time
 * across threads. setCache can call Exists, Update and Add while holding that lock because Java
 * monitors are reentrant. Reads open the database through the helper and close it again before
 * returning.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.ECache;
import com.mellatra.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 缓存管理
 * 
 * */
public class Cache {

	private final String DATABASE_TABLE = "Cache";
	private final String DATABASE_NAME = "cache.db";
	private final int DATABASE_VERSION = 1;
	/**
	 * If this differs from the stored table version, CreateTable runs the helper's table creation
	 * again.
	 */
	private final int TABLE_VERSION = 1;
	private DBHelper dbHelper;
	private Context mContext;
	private SQLiteDatabase db;

	public Cache(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);

		CreateTable();
	}

	private static Cache m_Instance;

	/**
	 * The first call builds the instance with its context; later calls ignore their context
	 * argument.
	 */
	public static Cache getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (Cache.class) {
				if (m_Instance == null) {
					m_Instance = new Cache(context);
				}
			}
		}
		return m_Instance;
	}

	public void CreateTable() {
		synchronized (Cache.class) {
			try {
				// The version is recorded only when creation returns true, so a failed creation is
				// retried on the next construction; exceptions are printed and swallowed.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(ECache.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void OpenDB() {
		// A new handle is fetched only when none is open, and since every read closes it
		// afterwards, each read gets a fresh one.
		if (db == null || !db.isOpen()) {
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public ECache getItem(String key) {
		synchronized (Cache.class) {
			OpenDB();
			ECache model = null;
			String Sql = String.format("SELECT * FROM %1$s WHERE key=?",
					DATABASE_TABLE);
			Cursor c = db.rawQuery(Sql, new String[] { key });
			// Only the first matching row is read; the method returns null when the key is absent.
			if (c.moveToNext()) {
				model = new ECache(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	public boolean Exists(String key) {
		synchronized (Cache.class) {
			OpenDB();
			boolean exists = true;
			String Sql = String.format("SELECT * FROM %1$s WHERE key=?",
					DATABASE_TABLE);
			Cursor c = db.rawQuery(Sql, new String[] { key });
			// A query that returns zero rows means the key is absent.
			if (c.getCount() <= 0) {
				exists = false;
			}
			c.close();
			CloseDB();
			return exists;
		}
	}

	public void Add(ECache model) {
		synchronized (Cache.class) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(ECache model, String Condition, List<String> param,
			String Fields, String Reject) {
		synchronized (Cache.class) {
			dbHelper.UpdateItem(DATABASE_TABLE, model, Condition, param,
					Fields, Reject);
		}
	}

	public void setCache(ECache model) {
		try {
			synchronized (Cache.class) {
			// Upserts the record: an existing key is updated by a key=? condition with empty
			// Fields and Reject, otherwise the record is inserted; exceptions are printed, not
			// thrown.
			if (Exists(model.key)) {
				List<String> param = new ArrayList<String>();
				param.add(model.key);
				Update(model, "key=?", param, "", "");
			} else {
				Add(model);
			}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
