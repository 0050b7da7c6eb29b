/*
 * Stores column rows in a local SQLite table and serves them to callers, filling the table either
 * from a server response or from a bundled database. Each query method opens the shared db handle
 * through OpenDB, reads rows into EColumn objects and closes it again with CloseDB, all while
 * holding the ServiceType.class lock so that no other caller reopens or closes the single db field
 * in between. Writes go through DBHelper, and Insert chooses update or add by ColumnID.
 * getRemoteData and InitRawDB also feed LawColumn and ColumnRelation, whose tables live in the
 * same database file.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EColumn;
import com.mellatra.model.EColumnRelation;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***
 * 栏目
 *
 */

public class Column {

	/**
	 * ColumnRelation uses this same file name, so both tables live in one database.
	 */
	public static final String DATABASE_NAME = "Column.db";
	/**
	 * CreateTable compares this with the version DBHelper has stored for the table, so raising it
	 * makes the next construction call dbHelper.CreateTable again.
	 */
	public static final int TABLE_VERSION = 12;// 数据表结构版本
	public static final int DATABASE_VERSION = 2; // 数据库版本
	private String TAG = "Column";

	private final String DATABASE_TABLE = "Column";
	/**
	 * Only getInstance sets this; the constructor stays public, so other instances with their own
	 * DBHelper can still be built.
	 */
	private static volatile Column m_Instance;
	private DBHelper dbHelper;
	/**
	 * All query methods share this handle, which OpenDB fills and CloseDB closes, so it must only
	 * be touched while the ServiceType.class lock is held.
	 */
	private SQLiteDatabase db;// 当前数据库
	private Context mContext;

	public Column(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();// 创建数据表
	}

	/**
	 * Double-checked creation on the same ServiceType.class lock the rest of the class uses; the
	 * volatile field makes the instance built inside the lock visible to threads that see it as
	 * non-null outside.
	 */
	public static Column getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (ServiceType.class) {
				if (m_Instance == null) {
					m_Instance = new Column(context);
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
				// The version is recorded only when creation reports success, so a failed creation
				// is tried again on the next construction; exceptions are only printed.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EColumn.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/***
	 * 获取子分类列表
	 * 
	 * @param ParentID
	 * @return
	 */
	public List<EColumn> getItems(int ParentID) {
		synchronized (ServiceType.class) {
			OpenDB();
			List<EColumn> items = new ArrayList<EColumn>();

			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			// Returns only the enabled children of the given parent, in ascending SortKey order.
			Sql += " WHERE ParentID=" + ParentID;
			Sql += " AND Enabled=1 Order By SortKey asc";

			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				items.add(new EColumn(c));
			}
			c.close();
			CloseDB();
			return items;
		}
	}

	/**
	 * 获取展示在首页的分类
	 * 
	 * @return
	 */
	public List<EColumn> getHomeItems() {
		synchronized (ServiceType.class) {
			OpenDB();
			List<EColumn> items = new ArrayList<EColumn>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			// Keeps enabled rows whose Tag has the 2 bit or the 4 bit set, because OR-ing a bit in
			// leaves Tag unchanged only if that bit was already there. For Tag 6, 6|2 is 6, so the
			// row is kept; for Tag 1, 1|2 is 3 and 1|4 is 5, so the row is dropped.
			Sql += " WHERE Enabled=1 AND ((Tag|2)=Tag OR (Tag|4)=Tag) Order By SortKey asc";
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				items.add(new EColumn(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", items.size()));
			return items;
		}
	}

	public List<EColumn> getItems() {
		synchronized (ServiceType.class) {
			OpenDB();
			List<EColumn> items = new ArrayList<EColumn>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " WHERE Enabled=1 Order By SortKey asc";
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				items.add(new EColumn(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", items.size()));
			return items;
		}
	}

	public List<EColumn> getItems(int PageSize, int CurrentPage) {
		synchronized (ServiceType.class) {
			OpenDB();
			List<EColumn> items = new ArrayList<EColumn>();

			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " WHERE Enabled=1 Order By  Hits desc,SortKey asc";
			// CurrentPage starts at 1: with PageSize 10 and CurrentPage 3 the offset is (3-1)*10 =
			// 20, which gives rows 21 to 30 of the Hits-then-SortKey order.
			Sql += " Limit " + String.valueOf(PageSize) + " Offset " + String.valueOf((CurrentPage - 1) * PageSize);
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				items.add(new EColumn(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", items.size()));
			return items;
		}
	}

	/***
	 * 点击次数+1
	 * 
	 * @param ColumnID
	 */
	public void Click(int ColumnID) {
		synchronized (ServiceType.class) {
			// ifnull turns a NULL Hits into 1 instead of leaving it NULL; an unknown ColumnID
			// updates nothing.
			String Sql = "Update [" + DATABASE_TABLE + "] Set Hits=ifnull(Hits,0)+1 WHERE [ColumnID]=?";
			OpenDB();
			db.execSQL(Sql, new String[] { String.valueOf(ColumnID) });
			CloseDB();
		}
	}

	/**
	 * 获取列表页数
	 * 
	 * @param PageSize
	 * @return
	 */
	public int getPageCount(int PageSize) {
		int count;
		synchronized (ServiceType.class) {
			OpenDB();
			// Counts only enabled rows, the same filter the paged getItems uses.
			Cursor c = db.rawQuery("SELECT [ColumnID] FROM " + DATABASE_TABLE + " WHERE Enabled=1", null);
			count = c.getCount();
			c.close();
			CloseDB();
		}
		// Rounds up so a partial last page counts: 25 rows with PageSize 10 give 2.5, which
		// becomes 3. With PageSize 0 the division gives infinity, which the cast turns into
		// Integer.MAX_VALUE, or NaN when there are no rows, which the cast turns into 0.
		return (int) Math.ceil((double) count / PageSize);
	}

	public int getCount() {
		synchronized (ServiceType.class) {
			// Unlike getPageCount, this also counts disabled rows.
			String sql = "SELECT [ColumnID] FROM " + DATABASE_TABLE;
			OpenDB();
			Cursor c = db.rawQuery(sql, null);
			int result = c.getCount();
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * Returns an empty string both when no row has this ColumnID and when the lookup throws.
	 */
	public String getTitle(int ColumnID) {
		String title = "";
		try {
			EColumn m = getItem(ColumnID);
			title = m == null ? "" : m.Title;

		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return title;
	}

	public EColumn getItem(int ColumnID) {
		synchronized (ServiceType.class) {
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ColumnID]=?";
			EColumn item = null;
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(ColumnID) });
			// Only the first matching row is used; the result is null when no row matches.
			if (c.moveToNext()) {
				item = new EColumn(c);
			}
			c.close();
			CloseDB();
			return item;
		}
	}

	public void OpenDB() {
		// Reuses the handle while it is open and otherwise asks DBHelper for a new one, since
		// CloseDB closes it after each query.
		if (db == null || !db.isOpen()) {
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if (db != null && db.isOpen())
			db.close();
	}

	public void Clear() {
		// 执行删除的sql命令
		synchronized (ServiceType.class) {
			OpenDB();
			// Removes every row, enabled or not; the table and its recorded version stay.
			db.execSQL("DELETE FROM " + DATABASE_TABLE);
			CloseDB();
		}
	}

	/***
	 * 根据主键检查数据是否存在
	 * 
	 * @return 存在返回true，不存在返回false
	 */
	public boolean Exists(int ColumnID) {
		synchronized (ServiceType.class) {
			OpenDB();
			String sql = "SELECT [ColumnID] FROM " + DATABASE_TABLE + " WHERE [ColumnID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ColumnID) });
			boolean result = c.getCount() > 0;
			c.close();
			CloseDB();
			return result;
		}
	}

	/***
	 * 添加数据
	 * 
	 * @param item
	 */

	public void Add(EColumn item) {
		synchronized (ServiceType.class) {
			// DBHelper writes the row itself, without OpenDB or the db field.
			dbHelper.CreateItem(item);
		}
	}

	/***
	 * 更新数据
	 * 
	 * @param item
	 */

	public void Update(EColumn item, String Condition, String Fields, String Reject) {

		synchronized (ServiceType.class) {
			dbHelper.UpdateItem(item, Condition, Fields, Reject);
		}

	}

	/***
	 * 更新数据
	 * 
	 * @param item
	 */

	public void Update(EColumn item) {
		// Empty condition, field and reject arguments leave the choice of row and columns to
		// DBHelper.UpdateItem.
		Update(item, "", "", "");
	}

	/**
	 * 插入或更新数据
	 * 
	 * @param model
	 */
	public void Insert(EColumn model) {
		Helper.Debug(TAG, "更新数据");
		// Upserts keyed on ColumnID: a known ID is updated and a new one is added.
		if (Exists(model.ColumnID)) {
			Update(model);
		} else {
			Add(model);
		}
	}

	/**
	 * 插入json数据
	 * 
	 * @param data
	 */
	private void Insert(JSONArray data) {
		// Old rows are wiped only when the array has entries, so an empty server list keeps the
		// current data. Elements that fail to parse are skipped silently, and if the array repeats
		// a ColumnID, the later element updates the row the earlier one added.
		if (data.length() > 0) {
			Clear();
		}
		for (int i = 0; i < data.length(); i++) {
			try {
				Insert(new EColumn(data.getJSONObject(i)));
			} catch (JSONException e) {
			}
		}
	}

	/***
	 * 获取远程数据
	 */
	public void getRemoteData() {
		Helper.Debug(TAG, "开始 获取远程数据");
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		try {
			// The response must be a JSON object. Its three arrays are handled in the order
			// Column, LawColumn, ColumnLawColumn, and a missing or null key skips only that part.
			// A JSONException stops the rest and leaves the parts already written in place.
			JSONObject json = new JSONObject(HttpHelper.invoke("Column", "getallcolumns", data));
			synchronized (ServiceType.class) {

				if (!json.isNull("Column")) {
					Insert(json.getJSONArray("Column"));
				}
			}

			// The LawColumn and relation imports lock on this instance's dbHelper instead of on
			// ServiceType.class.
			synchronized (dbHelper) {
				if (!json.isNull("LawColumn")) {
					LawColumn lawColumn = new LawColumn(mContext);
					lawColumn.Insert(json.getJSONArray("LawColumn"));
				}
			}

			synchronized (dbHelper) {
				if (!json.isNull("ColumnLawColumn")) {
					ColumnRelation relation = new ColumnRelation(mContext);
					relation.Insert(json.getJSONArray("ColumnLawColumn"));
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取预置数据库数据
	 */
	public void InitRawDB() {
		synchronized (dbHelper) {
			// The bundled database is expected at column.db under the app data path. OpenRawDB
			// receives both that path and the raw resource, and a null result skips the whole
			// import.
			String dbPath = new File(Helper.getDataPath(mContext, null), "column.db").toString();

			SQLiteDatabase rawDB = dbHelper.OpenRawDB(dbPath, R.raw.column);
			if (rawDB != null) {
				// 栏目
				Cursor c = rawDB.rawQuery("SELECT * FROM [Column]", null);
				while (c.moveToNext()) {
					// Bundled rows are merged by key without a Clear first, unlike the JSON
					// import, so existing rows that are not in the bundle remain.
					Insert(new EColumn(c));
				}
				c.close();

				// 律师栏目
				c = rawDB.rawQuery("SELECT * FROM [LawColumn]", null);

				LawColumn law = new LawColumn(mContext);
				while (c.moveToNext()) {
					// Law column rows are read with the EColumn row type and handed to LawColumn.
					law.Insert(new EColumn(c));
				}
				c.close();

				// 栏目关系
				c = rawDB.rawQuery("SELECT * FROM [ColumnRelation]", null);
				ColumnRelation cr = new ColumnRelation(mContext);
				while (c.moveToNext()) {
					cr.Insert(new EColumnRelation(c));
				}
				c.close();

				rawDB.close();

			}

		}
	}

}
