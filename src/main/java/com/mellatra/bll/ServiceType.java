/*
 * Keeps a local SQLite copy of service types, filtered by group, an enabled bit and tag bits, and
 * refreshes it from a remote service on a background thread. All database work locks on the
 * ServiceType class object, and each query reopens the shared db handle through OpenDB and closes
 * it through CloseDB afterwards. The background thread passes each downloaded item to Insert,
 * which upserts by TypeID through Exists, Update and Add.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EServiceType;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceType {

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile ServiceType m_Instance = null;

	private final String DATABASE_TABLE = "ServiceType";

	private final String DATABASE_NAME = "ServiceType.db";
	public final static int DATABASE_VERSION = 2;
	private final int TABLE_VERSION = 9;
	private SQLiteDatabase db;
	private DBHelper dbHelper;
	private Context mContext;
	/**
	 * Holds the last array downloaded by RemoteDataThread and is written from that thread.
	 */
	private JSONArray RemoteData;

	public ServiceType(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		// The handle is opened once here; later calls reopen it through OpenDB because every query
		// closes it.
		db = dbHelper.get();
		CreateTable();
	}

	public static ServiceType getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (ServiceType.class) {
				if (m_Instance == null) {
					m_Instance = new ServiceType(context);
				}
			}
		}
		return m_Instance;
	}

	/**
	 * 创建数据表
	 */
	public void CreateTable() {

		synchronized (ServiceType.class) {

			try {
				// The table is rebuilt only when its stored version differs from TABLE_VERSION,
				// and the version is recorded only when CreateTable reports success.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					boolean success = dbHelper.CreateTable(EServiceType.class);
					if (success) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public String getName(int TypeID) {
		EServiceType model = getItem(TypeID);
		// getItem never returns null, so when no row matches this yields the Name of a freshly
		// constructed EServiceType.
		return model == null ? "" : model.Name;
	}

	/**
	 * 根据ID获取数据
	 */
	public EServiceType getItem(int TypeID) {

		synchronized (ServiceType.class) {
			OpenDB();

			// Starts from an empty model so callers get an object rather than null when the ID is
			// missing; only the first matching row is read.
			EServiceType model = new EServiceType();
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [TypeID]=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(TypeID) });
			if (c.moveToNext()) {
				model = new EServiceType(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	/**
	 * 返回全部已启用的服务类型列表
	 */
	public List<EServiceType> getItems() {
		synchronized (ServiceType.class) {
			List<EServiceType> result = new ArrayList<EServiceType>();
			OpenDB();
			// The bit test keeps only rows whose Status already has the 4 bit set: Status 5 gives
			// 5|4 = 5 and is kept, Status 2 gives 6 and is skipped.
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE ([Status]|4)=[Status] ORDER BY [TypeID] ASC";
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				result.add(new EServiceType(c));
			}
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * 返回指定分组中已启用的服务类型列表
	 */
	public List<EServiceType> getItems(int GroupID) {
		synchronized (ServiceType.class) {
			List<EServiceType> result = new ArrayList<EServiceType>();
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE GroupID=? AND ([Status]|4)=[Status] ORDER BY [TypeID] ASC";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(GroupID) });
			while (c.moveToNext()) {
				result.add(new EServiceType(c));
			}
			c.close();
			CloseDB();
			return result;
		}
	}

	public List<EServiceType> getItems(int GroupID, int Tag) {
		synchronized (ServiceType.class) {
			List<EServiceType> result = new ArrayList<EServiceType>();
			OpenDB();
			// Keeps rows whose Tag holds every bit of the given Tag: with Tag 3 a row Tag of 7
			// matches and 5 does not, and a Tag of 0 matches every row of the group. Status is not
			// checked here.
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE GroupID=? AND (Tag|?)=Tag ORDER BY [TypeID] ASC";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(GroupID), String.valueOf(Tag) });
			while (c.moveToNext()) {
				result.add(new EServiceType(c));
			}
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * 分页获取服务类型
	 */
	public List<EServiceType> getItems(int GroupID, int PageSize, int CurrentPage) {
		synchronized (ServiceType.class) {
			OpenDB();

			List<EServiceType> list = new ArrayList<EServiceType>();

			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " WHERE GroupID=? AND ([Status]|4)=[Status] ORDER BY [TypeID] ASC";

			// Pages start at 1; page 2 with PageSize 10 gives LIMIT 10 OFFSET 10.
			Sql += " Limit " + String.valueOf(PageSize) + " Offset " + String.valueOf((CurrentPage - 1) * PageSize);

			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(GroupID) });
			while (c.moveToNext()) {
				list.add(new EServiceType(c));
			}
			c.close();
			CloseDB();

			return list;
		}
	}

	/**
	 * 获取总页数
	 */
	public int getPageCount(int GroupID, int PageSize) {
		// Counts only enabled rows through getItems(GroupID), whereas getCount counts every row of
		// the group; 25 enabled rows at PageSize 10 gives 3 pages.
		int count = getItems(GroupID).size();
		return (int) Math.ceil((double) count / (double) PageSize);
	}

	/**
	 * 获取总记录数
	 */
	public int getCount(int GroupID) {
		synchronized (ServiceType.class) {
			String sql = "SELECT [TypeID] FROM " + DATABASE_TABLE + " WHERE GroupID=?";
			OpenDB();
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(GroupID) });
			int result = c.getCount();
			c.close();
			CloseDB();

			return result;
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

	public boolean Exists(int TypeID) {
		synchronized (ServiceType.class) {
			boolean success = true;

			OpenDB();
			String sql = "SELECT [TypeID] FROM " + DATABASE_TABLE + " WHERE [TypeID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(TypeID) });
			if (c.getCount() <= 0)
				success = false;
			c.close();

			CloseDB();

			return success;
		}
	}

	public void Add(EServiceType model) {
		synchronized (ServiceType.class) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(EServiceType model, String Condition, String Fields, String Reject) {
		synchronized (ServiceType.class) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	public void Insert(EServiceType model) {
		// Models with a TypeID below 1 are dropped before any database access.
		if (model != null && model.TypeID >= 1) {
			if (Exists(model.TypeID)) {
				Update(model, "", "", "");
			} else {
				Add(model);
			}
		}
	}

	private class RemoteDataThread extends Thread {
		@Override
		public void run() {
			try {
				// Any network or parse failure is caught below and ends the loop, leaving the
				// items already inserted in place and skipping the rest.
				RemoteData = new JSONArray(HttpHelper.invoke("ServiceType", "getitems", null));
				for (int i = 0; i < RemoteData.length(); i++) {
					JSONObject json = RemoteData.getJSONObject(i);
					EServiceType model = new EServiceType(json);
					Insert(model);
				}
				CloseDB();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns at once; the table changes only as the thread runs, so reads made right after this
	 * call may still see the old data.
	 */
	public void getRemoteData() {
		RemoteDataThread t = new RemoteDataThread();
		t.start();
	}
}
