/*
 * Stores service records in the Service table of a local SQLite database and reads them back by
 * task, by ID, or by user, type and product. Each query takes the lock on dbHelper, reopens the
 * shared db handle through OpenDB, runs its SQL and closes the handle with CloseDB, so no
 * connection stays open between calls. The constructor prepares the table, and Insert chooses
 * between Update and Add by first calling Exists.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.ERequest;
import com.mellatra.model.EService;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;

import java.util.ArrayList;
import java.util.List;

public class Service {
	private static String TAG = "Service";
	private static Service m_Instance = null;

	private final String DATABASE_TABLE = "Service";
	private final String DATABASE_NAME = "UserInfo.db";
	private final int DATABASE_VERSION = 13;
	private final int TABLE_VERSION = 1;
	private SQLiteDatabase db;
	public DBHelper dbHelper;
	// 上下文
	private Context mContext;

	public Service(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}

	/**
	 * Creates one shared instance on the first call; the context passed on later calls is ignored.
	 */
	public static Service getInstance(Context context) {
		if (m_Instance == null)
			m_Instance = new Service(context);
		return m_Instance;
	}

	/**
	 * 创建数据表
	 */
	public void CreateTable() {

		synchronized (dbHelper) {
			OpenDB();

			try {
				// The table is created again only when its stored version differs from
				// TABLE_VERSION, and the version is recorded only after CreateTable reports
				// success, so a failed creation is tried again by the next constructor.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					boolean success = dbHelper.CreateTable(EService.class);
					if (success) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public boolean Exists(int ServiceID) {
		synchronized (dbHelper) {
			boolean success = true;
			OpenDB();
			String sql = "SELECT [ServiceID] FROM " + DATABASE_TABLE + " WHERE [ServiceID]=?";
			Helper.Debug(TAG, sql);

			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ServiceID) });
			// Only a count of zero makes the answer false; one or more matching rows make it true.
			if (c.getCount() <= 0)
				success = false;
			c.close();
			CloseDB();
			return success;
		}
	}

	public void Add(EService model) {

		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}

	}

	public void Update(EService model, String Condition, String Fields, String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/**
	 * Upserts by ServiceID: an existing row is updated with empty Condition, Fields and Reject
	 * arguments, otherwise a new row is added; a null model is ignored.
	 */
	public void Insert(EService model) {

		if (model != null) {
			if (Exists(model.ServiceID)) {
				Update(model, "", "", "");
			} else {
				Add(model);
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

	/**
	 * 获取列表数据
	 */
	public List<EService> getItems(ERequest request) {

		List<EService> result = new ArrayList<EService>();
		String Sql = "SELECT * FROM " + DATABASE_TABLE;
		String Condition = "";

		if (request.TaskID > 0) {
			Condition = DBHelper.JoinSqlCondition(Condition, " [TaskID]=" + request.TaskID);
		}

		if (!TextUtils.isEmpty(Condition)) {
			Sql += " WHERE " + Condition;
		}

		// Rows are ordered by Created, ascending only when request.Ascending is set.
		Sql += " ORDER BY [Created] " + (request.Ascending ? "asc" : "desc");

		// A CurrentPage of zero or less turns paging off and returns every row; otherwise page 3
		// with PageSize 20 gives LIMIT 20 OFFSET 40.
		if (request.CurrentPage > 0) {
			Sql += " Limit " + String.valueOf(request.PageSize) + " Offset "
					+ String.valueOf((request.CurrentPage - 1) * request.PageSize);
		}

		synchronized (dbHelper) {
		OpenDB();

		// PageCount is derived from whatever RecordCount the request already carries, since this
		// method does not count rows; 45 records at 20 per page gives ceil(2.25) = 3.
		request.PageCount = (int) Math.ceil((double) request.RecordCount / (double) request.PageSize);

		Cursor c = db.rawQuery(Sql, null);
		while (c.moveToNext()) {
			result.add(new EService(c));
		}
		c.close();

		Helper.Debug(TAG, Sql);
		Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));

		CloseDB();
		}

		return result;
	}

	public EService getItem(long ServiceID) {

		synchronized (dbHelper) {
			EService model = null;
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ServiceID]=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(ServiceID) });
			// If several rows share the ID the loop keeps the last one; with no match the result
			// is null.
			while (c.moveToNext()) {
				model = new EService(c);
			}
			c.close();

			CloseDB();

			return model;
		}
	}

	public EService getItem(int UserID, int ServiceType, int ProductID) {

		synchronized (dbHelper) {
			EService model = null;
			OpenDB();
			// Matches all three columns together and, as above, returns the last matching row or
			// null.
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE [UserID]=? AND [ServiceType]=? AND ProductID=?";
			Cursor c = db.rawQuery(Sql,
					new String[] { String.valueOf(UserID), String.valueOf(ServiceType), String.valueOf(ProductID) });
			while (c.moveToNext()) {
				model = new EService(c);
			}
			c.close();

			CloseDB();

			return model;
		}
	}

}
