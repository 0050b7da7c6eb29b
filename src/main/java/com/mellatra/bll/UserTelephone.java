package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.ETelephone;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The phone numbers a user accepts orders with, in the UserTelephone table of UserInfo.db: those
 * the server sends with the base data, and those typed in when accepting an order.
 */
public class UserTelephone {
	private final String DATABASE_TABLE = "UserTelephone";
	private final int TABLE_VERSION = 1;
	public DBHelper dbHelper;
	private SQLiteDatabase db;

	public UserTelephone(Context context) {
		dbHelper = new DBHelper(context, UserInfo.DATABASE_NAME, null, UserInfo.DATABASE_VERSION);
		synchronized (UserTelephone.class) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION && dbHelper.CreateTable(ETelephone.class)) {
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

	private int getInt(String sql, String... args) {
		synchronized (UserTelephone.class) {
			OpenDB();
			Cursor c = db.rawQuery(sql, args);
			int result = c.moveToNext() ? c.getInt(0) : 0;
			c.close();
			CloseDB();
			return result;
		}
	}

	/** Upserts a row by TelID. */
	public void Insert(ETelephone model) {
		synchronized (UserTelephone.class) {
			if (getInt("SELECT COUNT(*) FROM " + DATABASE_TABLE + " WHERE [TelID]=?", String.valueOf(model.TelID)) > 0) {
				dbHelper.UpdateItem(model, "", "", "");
			} else {
				dbHelper.CreateItem(model);
			}
		}
	}

	/** Keeps a number typed in by the user; a number the user already has is not added twice. */
	public void Insert(int UserID, String Telephone) {
		synchronized (UserTelephone.class) {
			if (getInt("SELECT COUNT(*) FROM " + DATABASE_TABLE + " WHERE [UserID]=? AND [Telephone]=?",
					String.valueOf(UserID), Telephone) == 0) {
				ETelephone model = new ETelephone();
				model.TelID = getInt("SELECT IFNULL(MAX([TelID]),0)+1 FROM " + DATABASE_TABLE);
				model.UserID = UserID;
				model.Telephone = Telephone;
				model.Updated = TimeHelper.getDate();
				dbHelper.CreateItem(model);
			}
		}
	}

	/** Stores the numbers the server sent (the Telephone array of the base data). */
	public void Insert(JSONArray array) {
		for (int i = 0; i < array.length(); i++) {
			try {
				Insert(new ETelephone(array.getJSONObject(i)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public ETelephone getItem(int TelID) {
		List<ETelephone> list = query("SELECT * FROM " + DATABASE_TABLE + " WHERE [TelID]=?", String.valueOf(TelID));
		return list.isEmpty() ? null : list.get(0);
	}

	public List<ETelephone> getItems(int UserID) {
		return query("SELECT * FROM " + DATABASE_TABLE + " WHERE [UserID]=? ORDER BY [Updated] DESC", String.valueOf(UserID));
	}

	private List<ETelephone> query(String sql, String... args) {
		synchronized (UserTelephone.class) {
			List<ETelephone> result = new ArrayList<ETelephone>();
			OpenDB();
			Cursor c = db.rawQuery(sql, args);
			while (c.moveToNext()) {
				result.add(new ETelephone(c));
			}
			c.close();
			CloseDB();
			return result;
		}
	}
}
