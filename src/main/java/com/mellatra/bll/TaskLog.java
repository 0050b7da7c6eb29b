/*
 * Caches task log entries in a local SQLite table and keeps them in step with a remote Task
 * service: pages of logs are fetched and optionally upserted, single logs are fetched by ID, and
 * new logs are posted and then copied into the table. Local reads lock on dbHelper and wrap each
 * query in OpenDB and CloseDB, which reopen and close the shared db handle. getItems counts
 * matching rows through getRecordCount, which relies on its caller having opened the handle and
 * taken the lock. Instances are created directly, with no shared getInstance.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskLog;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskLog {
	private static String TAG = "TaskLog";
	private final String DATABASE_TABLE = "TaskLog";
	private final String DATABASE_NAME = "TaskLog.db";
	private final int DATABASE_VERSION = 2;

	private SQLiteDatabase db;
	private Context mContext;
	public DBHelper dbHelper;

	public TaskLog(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}

	/**
	 * 创建数据表
	 */
	public void CreateTable() {

		synchronized (dbHelper) {
			OpenDB();

			try {
				// The table version is tied to DATABASE_VERSION, so changing that one constant
				// also makes this method recreate the table.
				if (dbHelper.GetVersion(DATABASE_TABLE) != DATABASE_VERSION) {
					boolean success = dbHelper.CreateTable(ETaskLog.class);
					if (success) {
						dbHelper.SetVersion(DATABASE_TABLE, DATABASE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	public void Clear() {
		Helper.Debug(TAG, "清空数据");
		synchronized (dbHelper) {
			OpenDB();
			// Removes every row while the table itself stays.
			db.execSQL("DELETE FROM " + DATABASE_TABLE);
			CloseDB();
		}
	}

	public boolean Exists(int LogID) {
		synchronized (dbHelper) {
			boolean success = true;
			OpenDB();
			String sql = "SELECT [LogID] FROM " + DATABASE_TABLE + " WHERE [LogID]=?";
			Helper.Debug(TAG, sql);
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(LogID) });
			if (c.getCount() <= 0)
				success = false;
			Helper.Debug(TAG, String.valueOf(c.getCount()) + "=" + String.valueOf(LogID));
			c.close();
			CloseDB();
			return success;
		}
	}

	public void Add(ETaskLog model) {
		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(ETaskLog model, String Condition, String Fields, String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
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
	 * 获取远程数据
	 */
	public ERequest getRemoteData(ERequest model) {
		// Pages are numbered from 1, so zero or negative values are raised to 1 before the request
		// is built.
		if (model.CurrentPage < 1) {
			model.CurrentPage = 1;
		}
		Helper.Debug(TAG, String.format("正在获取远程数据 %1$d", model.CurrentPage));

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("TaskID", String.valueOf(model.TaskID)));
		data.add(new BasicNameValuePair("SessionID", model.SessionID));
		data.add(new BasicNameValuePair("Page", String.valueOf(model.CurrentPage)));
		data.add(new BasicNameValuePair("rows", String.valueOf(model.PageSize)));
		data.add(new BasicNameValuePair("order", model.Ascending ? "asc" : "desc"));

		// 取得JSONObject
		try {
			// RecordCount and PageCount come from the reply's "total" and "pagecount" fields; if a
			// field is missing, the JSONException leaves the fields set before it in place and
			// returns the model without saving rows.
			JSONObject json = new JSONObject(HttpHelper.invoke("Task", "getLogs", true, data));
			model.JsonData = json;
			model.RecordCount = json.getInt("total");
			model.PageCount = json.getInt("pagecount");
			// With SaveToDB set, each row is upserted by LogID; the whole reply stays available in
			// model.JsonData either way.
			if (model.SaveToDB) {
				JSONArray array = json.getJSONArray("rows");
				for (int i = 0; i < array.length(); i++) {
					JSONObject itemJson = array.getJSONObject(i);
					ETaskLog item = new ETaskLog(itemJson);

					if (Exists(item.LogID)) {
						Update(item, "", "", "");
					} else {
						Add(item);
					}
				}
			}
		} catch (JSONException e) {
			Helper.Debug(TAG, String.format("增加数据：%1$s", e.getMessage()));
			return model;
		}
		return model;
	}

	/**
	 * Uses db directly with no OpenDB or locking, so the caller must have opened the handle and
	 * hold the dbHelper lock, as getItems does. Returns the first column of the last row, or 0
	 * when the query yields no rows.
	 */
	public int getRecordCount(String Sql) {
		int result = 0;
		Cursor c = db.rawQuery(Sql, null);
		while (c.moveToNext()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	/**
	 * 获取列表数据
	 */
	public List<ETaskLog> getItems(ERequest request) {

		List<ETaskLog> result = new ArrayList<ETaskLog>();
		String CountSql = "SELECT COUNT(*) FROM " + DATABASE_TABLE;
		String Sql = "SELECT * FROM " + DATABASE_TABLE;
		String Condition = "";

		if (request.TaskID > 0) {
			Condition = DBHelper.JoinSqlCondition(Condition, " [TaskID]=" + request.TaskID);
		}

		if (!TextUtils.isEmpty(Condition)) {
			Sql += " WHERE " + Condition;
			// The count query shares the WHERE clause but gets no ORDER BY or LIMIT, so it counts
			// every matching row rather than one page.
			CountSql += " WHERE " + Condition;
		}

		Sql += " ORDER BY [Created] " + (request.Ascending ? "asc" : "desc");

		// A CurrentPage of zero or less returns all matching rows; page 2 with PageSize 15 gives
		// LIMIT 15 OFFSET 15.
		if (request.CurrentPage > 0) {
			Sql += " Limit " + String.valueOf(request.PageSize) + " Offset "
					+ String.valueOf((request.CurrentPage - 1) * request.PageSize);
		}

		synchronized (dbHelper) {
			OpenDB();

			request.RecordCount = getRecordCount(CountSql);
			// With 31 matching rows and PageSize 15, ceil(2.07) gives 3 pages.
			request.PageCount = (int) Math.ceil((double) request.RecordCount / (double) request.PageSize);

			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				result.add(new ETaskLog(c));
			}
			c.close();

			Helper.Debug(TAG, Sql);
			Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));

			CloseDB();
		}

		return result;
	}

	public ETaskLog getItem(long LogID) {

		synchronized (dbHelper) {
			ETaskLog model = null;
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [LogID]=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(LogID) });
			// Keeps the last row if several share the ID; null when none match.
			while (c.moveToNext()) {
				model = new ETaskLog(c);
			}
			c.close();

			CloseDB();

			return model;
		}
	}

	/**
	 * 远程接口：新增工作踪迹
	 */
	public EMessage doWriteLog(int TaskID, int LawyerID, String Body) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("LawyerID", String.valueOf(LawyerID)));
		data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
		data.add(new BasicNameValuePair("Body", Body));

		EMessage msg = null;

		try {
			// If the reply is not valid JSON, msg stays null, nothing is written locally and null
			// is returned.
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Task", "doWriteLog", true, data)));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (msg != null) {
			// The new entry is read back from the server by the ItemID in the reply and inserted
			// with Add, not with the Exists-based upsert used in getRemoteData.
			ETaskLog model = this.getRemoteItem(msg.ItemID);
			if (model != null) {
				this.Add(model);
			}
		}

		return msg;
	}

	/**
	 * 远程接口：获取某一条工作踪迹
	 */
	public ETaskLog getRemoteItem(int LogID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("LogID", String.valueOf(LogID)));

		ETaskLog model = null;

		try {
			// Returns null when the reply cannot be parsed as a JSON object.
			model = new ETaskLog(new JSONObject(HttpHelper.invoke("Task", "getLog", true, data)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}

}
