package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EUserOrgUser;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Local store of which organisations a user belongs to, one row per (userid, orgid), in the
 * UserOrgUsers table of UserInfo.db.
 */
public class UserOrgUser {
	private final String DATABASE_TABLE = "UserOrgUsers";
	private final int TABLE_VERSION = 1;
	private static UserOrgUser m_Instance = null;
	private static final String TAG = UserOrgUser.class.getSimpleName();
	public DBHelper dbHelper;
	private SQLiteDatabase db;

	public static UserOrgUser getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new UserOrgUser(context);
		}
		return m_Instance;
	}

	public UserOrgUser(Context context) {
		dbHelper = new DBHelper(context, UserOrg.DATABASE_NAME, null, UserOrg.DATABASE_VERSION);
		synchronized (dbHelper) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION && dbHelper.CreateTable(EUserOrgUser.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void OpenDB() {
		if (db == null || !db.isOpen()) {
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public boolean Exists(long userid, long orgid) {
		synchronized (dbHelper) {
			OpenDB();
			Cursor c = db.rawQuery("SELECT [id] FROM " + DATABASE_TABLE + " WHERE [userid]=? AND [orgid]=?",
					new String[] { String.valueOf(userid), String.valueOf(orgid) });
			boolean result = c.getCount() > 0;
			c.close();
			CloseDB();
			return result;
		}
	}

	/** Adds the membership, or rewrites the row already kept for the same user and organisation. */
	public void Insert(EUserOrgUser model) {
		synchronized (dbHelper) {
		if (Exists(model.userid, model.orgid)) {
			List<String> param = new ArrayList<String>();
			param.add(String.valueOf(model.userid));
			param.add(String.valueOf(model.orgid));
			synchronized (dbHelper) {
				dbHelper.UpdateItem("", model, "[userid]=? AND [orgid]=?", param, "", "");
			}
		} else {
			synchronized (dbHelper) {
				dbHelper.CreateItem(model);
			}
		}
		}
	}

	public void DeleteItem(long userid, long orgid) {
		synchronized (dbHelper) {
			OpenDB();
			db.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE [userid]=? AND [orgid]=?",
					new String[] { String.valueOf(userid), String.valueOf(orgid) });
			CloseDB();
		}
	}

	/** Forgets every membership of the user. */
	public void clear(long userid) {
		synchronized (dbHelper) {
			OpenDB();
			db.execSQL("DELETE FROM " + DATABASE_TABLE + " WHERE [userid]=?", new String[] { String.valueOf(userid) });
			CloseDB();
		}
	}

	public List<EUserOrgUser> getItems(Long userid) {
		synchronized (dbHelper) {
			List<EUserOrgUser> result = new ArrayList<EUserOrgUser>();
			OpenDB();
			Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE + " WHERE [userid]=? ORDER BY [joinTime] DESC",
					new String[] { String.valueOf(userid) });
			while (c.moveToNext()) {
				result.add(new EUserOrgUser(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, "找到 " + result.size());
			return result;
		}
	}
}
