/*
 * Caches task timeouts from the server in the Timeouts table of Task.db and reads them back
 * through the TimeoutList view. The view joins them with task rows. The constructor builds the
 * table and view once per table version. getRemoteData fetches one page and upserts its rows by
 * ID, and getItems pages through the view for one user. Each call opens the single SQLiteDatabase
 * handle and closes it when done, and most calls lock on dbHelper.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskTimeout;
import com.mellatra.model.ETaskTimeoutInfo;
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

public class TaskTimeout {
	private static String TAG = TaskTimeout.class.getSimpleName();

	private final String DATABASE_TABLE = "Timeouts";
	private final int TABLE_VERSION = 1;
	private Context mContext;
	public DBHelper dbHelper;

	public TaskTimeout(Context context) {
		this.mContext = context;
		// The table is checked right away, so an instance is ready once it is constructed.
		dbHelper = new DBHelper(this.mContext, "Task.db", null, 12);
		this.CreateTable();
	}

	private void CreateView() {
		this.OpenDB();
		// The old view is dropped first because CREATE VIEW fails when the name already exists.
		db.execSQL("Drop View If Exists [TimeoutList]");
		// The left join starts from timeouts, so a timeout whose task row is absent is still
		// listed, with null task columns. Timeouts.UserID is exposed as LawyerID, which getItems
		// filters on.
		String Sql = "Create  View MAIN.[TimeoutList] As " +
				"SELECT task.*,  timeouts.Created AS TimeoutCreated, timeouts.ID, Timeouts.UserID AS LawyerID,Timeouts.TaskID AS LeftTaskID FROM timeouts left  JOIN  Task ON Timeouts.TaskID = Task.TaskID;";
		db.execSQL(Sql);
		this.CloseDB();
	}

	public void CreateTable() {
		synchronized (dbHelper) {
			this.OpenDB();
			try {
				// The table is rebuilt only when the stored version differs from TABLE_VERSION.
				// Exceptions are printed and swallowed, and if one is thrown before SetVersion,
				// the next construction tries again.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(ETaskTimeout.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
						this.CreateView();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public void Clear() {
		Helper.Debug(TAG, "清空数据");
		this.OpenDB();
		this.db.execSQL("DELETE FROM " + DATABASE_TABLE);
		this.CloseDB();
	}

	public boolean Exists(int ID) {
		synchronized (dbHelper) {
			this.OpenDB();
			String sql = "SELECT [ID] FROM " + DATABASE_TABLE
					+ " WHERE [ID]=?";
			Helper.Debug(TAG, sql);
			Cursor c = this.db.rawQuery(sql,
					new String[] { String.valueOf(ID) });
			boolean result;
			result = c.getCount() > 0 ? true : false;
			Helper.Debug(TAG, c.getCount() + "=" + ID);
			c.close();
			this.CloseDB();
			return result;
		}
	}

	public void Add(ETaskTimeout model) {
		synchronized (dbHelper) {
			this.dbHelper.CreateItem(model);
		}
	}

	public void Update(ETaskTimeout model, String Condition, String Fields,
			String Reject) {
		synchronized (dbHelper) {
			this.dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	private SQLiteDatabase db;

	public void OpenDB() {
		if (this.db == null || !this.db.isOpen()) {
			db = this.dbHelper.get();
		}
	}

	public void CloseDB() {
		if (this.db != null && this.db.isOpen()) {
			this.db.close();
		}
	}

	public ERequest getRemoteData(ERequest model) {
		// Pages are 1-based, so 0 or a negative page is raised to 1.
		if (model.CurrentPage < 1) {
			model.CurrentPage = 1;
		}
		Helper.Debug(TAG,
				String.format("正在获取远程数据 %1$d", model.CurrentPage));
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("SessionID", model.SessionID));
		data.add(new BasicNameValuePair("Page", String.valueOf(model.CurrentPage)));
		data.add(new BasicNameValuePair("PageSize", String.valueOf(model.PageSize)));
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		try {
			// A missing "total" or "pagecount" throws JSONException, which is only logged. The
			// model is then returned with JsonData set but its counts unchanged.
			JSONObject json = new JSONObject(HttpHelper.invoke("Task",
					"getTimeouts", true, data));
			model.JsonData = json;
			model.RecordCount = json.getInt("total");
			model.PageCount = json.getInt("pagecount");

			if (model.SaveToDB) {
				JSONArray array = json.getJSONArray("rows");
				for (int i = 0; i < array.length(); i++) {
					JSONObject _item = array.getJSONObject(i);
					ETaskTimeout item = new ETaskTimeout(_item);
					// This is an upsert by ID. Existing rows are updated with empty condition,
					// field and reject arguments, and new ones are inserted.
					if (this.Exists(item.ID)) {
						this.Update(item, "", "", "");
					} else {
						this.Add(item);
					}
				}
			}
		} catch (JSONException e) {
			Helper.Debug(TAG, String.format("增加数据：%1$s", e.getMessage()));
			e.printStackTrace();
		}
		return model;
	}

	/**
	 * Returns the first column of the last row, or 0 when there are no rows. It uses the current
	 * handle without opening it, so the caller must call OpenDB first, as getItems does.
	 */
	public int getRecordCount(String Sql) {
		int result = 0;
		Cursor c = this.db.rawQuery(Sql, null);
		while (c.moveToNext()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	public List<ETaskTimeoutInfo> getItems(ERequest request) {

		List<ETaskTimeoutInfo> result = new ArrayList<ETaskTimeoutInfo>();
		String CountSql = "SELECT COUNT(*) FROM TimeoutList";
		String Sql = "SELECT * FROM TimeoutList";
		String Condition = "";
		Condition = DBHelper.JoinSqlCondition(Condition, " [LawyerID]="
				+ request.UserID);

		if (!TextUtils.isEmpty(Condition)) {
			Sql += " WHERE " + Condition;
			CountSql += " WHERE " + Condition;
		}
		// The count query gets no ORDER or LIMIT, so RecordCount is the total of matching rows,
		// not the size of this page.
		Sql += " ORDER BY [Created] " + (request.Ascending ? "asc" : "desc");

		// A CurrentPage of 0 or less returns every row. Page 3 with PageSize 20 gives LIMIT 20
		// OFFSET 40.
		if (request.CurrentPage > 0) {
			Sql += " Limit " + String.valueOf(request.PageSize) + " Offset "
					+ String.valueOf((request.CurrentPage - 1) * request.PageSize);
		}
		this.OpenDB();
		request.RecordCount = getRecordCount(CountSql);
		// The page count is rounded up: 45 records at 20 per page gives 3 pages.
		request.PageCount = (int) Math.ceil((double) request.RecordCount
				/ (double) request.PageSize);
		Cursor c = this.db.rawQuery(Sql, null);
		while (c.moveToNext()) {
			result.add(new ETaskTimeoutInfo(c));
		}
		c.close();
		Helper.Debug(TAG, Sql);
		Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
		this.CloseDB();
		return result;

	}
}
