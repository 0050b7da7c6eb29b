/*
 * Keeps a local SQLite copy of product columns in the ProductColumn table of Column.db and answers
 * list, page, count and lookup queries from it. getInstance builds a single instance, and its
 * constructor runs CreateTable. When the stored table version differs from TABLE_VERSION,
 * CreateTable creates the table, records the version and starts a thread that downloads the full
 * column list and replaces the rows. Every database method locks on ProductColumn.class and wraps
 * its query in OpenDB and CloseDB on the shared db field, so the connection is only open inside
 * one locked call at a time.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EProductColumn;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class ProductColumn {

	public static final String DATABASE_NAME = "Column.db";
	public static final int DATABASE_VERSION = 2;
	/**
	 * CreateTable compares this with the version dbHelper has stored for this table. Any other
	 * value makes it rebuild the table and fetch the remote data again.
	 */
	public static final int TABLE_VERSION = 8;

	private static ProductColumn m_Instance;
	private Context mContext;
	private DBHelper dbHelper;
	/**
	 * Shared by every query method. OpenDB reopens it and CloseDB closes it around each locked
	 * call.
	 */
	private SQLiteDatabase db = null;

	private String TAG = "Column";

	private final String DATABASE_TABLE = "ProductColumn";

	/**
	 * 构造函数 初始化运行环境
	 * 
	 * @param context
	 */
	public ProductColumn(Context context) {

		mContext = context;

		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);

		CreateTable();

	}

	/**
	 * 取得单实例
	 * 
	 * @return ProductColumn 实例
	 */
	public static ProductColumn getInstance(Context context) {
		// Double-checked creation: the outer check skips the lock once the instance exists, and
		// the inner one keeps two threads that both passed the first check from each constructing
		// one. The application context is stored instead of the caller's context.
		if (m_Instance == null) {
			synchronized (ProductColumn.class) {
				if (m_Instance == null) {
					m_Instance = new ProductColumn(context.getApplicationContext());
				}
			}
		}

		return m_Instance;
	}

	public void CreateTable() {
		synchronized (ProductColumn.class) {
			try {
				// If the recorded version already equals TABLE_VERSION, the table is kept as it is
				// and nothing is downloaded.
				if (dbHelper.GetVersion(DATABASE_TABLE) == TABLE_VERSION)
					return;

				// Only a successful create records the new version and starts the download. After
				// a failure the old version stays, so a later CreateTable call tries again.
				if (dbHelper.CreateTable(EProductColumn.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);

					// The network fetch runs off the calling thread, and getRemoteData takes the
					// class lock only while it writes rows.
					new Thread() {
						@Override
						public void run() {
							getRemoteData();
						}
					}.start();
				}

			} catch (Exception e) {
				// Any failure here is only printed. The instance is still built, and queries run
				// against whatever table exists.
				e.printStackTrace();
			}
		}
	}

	public List<EProductColumn> getItems(long ParentID) {
		synchronized (ProductColumn.class) {
			OpenDB();
			List<EProductColumn> list = new ArrayList<EProductColumn>();
			// Returns the enabled children of one parent in SortKey order. A parent with no
			// enabled children gives an empty list.
			String Sql = "SELECT * FROM ProductColumn WHERE ParentID=" + ParentID;
			Sql += " AND Enabled=1 Order By SortKey asc";

			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumn(c));
			}
			c.close();
			CloseDB();
			return list;
		}
	}

	/**
	 * 获取所有用于首页显示的栏目，分有客户端栏目和手机端栏目
	 */
	public List<EProductColumn> getHomeItems() {
		synchronized (ProductColumn.class) {
			OpenDB();
			List<EProductColumn> list = new ArrayList<EProductColumn>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			// (Tag|2)=Tag holds when bit 2 of Tag is set, and (Tag|4)=Tag when bit 4 is set. For
			// example, Tag 6 or 4 passes and Tag 1 does not.
			Sql += " WHERE Enabled=1 AND ((Tag|2)=Tag OR (Tag|4)=Tag) Order By SortKey asc";
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumn(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
			return list;
		}
	}

	public List<EProductColumn> getItems() {
		synchronized (ProductColumn.class) {
			OpenDB();
			List<EProductColumn> list = new ArrayList<EProductColumn>();
			// (status|4)=status keeps rows whose status has bit 4 set. Status 5 gives 5|4=5 and is
			// kept; status 3 gives 7 and is dropped. Rows are grouped by parent, then ordered by
			// SortKey.
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " where (status|4)=status" + " order by parentID asc,sortKey asc";
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumn(c));
			}
			c.close();
			CloseDB();

			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
			return list;
		}
	}

	public List<EProductColumn> getItems(int PageSize, int CurrentPage) {
		synchronized (ProductColumn.class) {
			OpenDB();
			List<EProductColumn> list = new ArrayList<EProductColumn>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " Limit " + String.valueOf(PageSize);
			// CurrentPage counts from 1: PageSize 10 with CurrentPage 3 gives Offset 20, which is
			// rows 21 to 30. No WHERE or ORDER BY is applied.
			Sql += " Offset " + String.valueOf((CurrentPage - 1) * PageSize);
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumn(c));
			}
			c.close();
			CloseDB();

			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
			return list;
		}
	}

	public int getPageCount(int PageSize) {
		int count = getCount();
		// Rounds up so a partial last page counts: 25 rows with PageSize 10 give ceil(2.5) = 3.
		// The count covers every row, as the unfiltered paging query does.
		return (int) (Math.ceil((double) count / PageSize));
	}

	public int getCount() {
		synchronized (ProductColumn.class) {
			String sql = "SELECT [ColumnID] FROM " + DATABASE_TABLE;
			OpenDB();
			Cursor c = db.rawQuery(sql, null);
			// The result is the cursor's row count over all ColumnIDs, with no filter on Enabled
			// or status.
			int result = c.getCount();
			c.close();
			CloseDB();
			return result;
		}
	}

	public String getName(long ColumnID) {
		String name = "";
		try {
			EProductColumn model = getItem(ColumnID);
			// A missing id, or any exception from the lookup, gives an empty string and never
			// null.
			name = model == null ? "" : model.getName();
		} catch (Exception e) {
		}
		return name;
	}

	public EProductColumn getItem(long ColumnID) {
		synchronized (ProductColumn.class) {
			OpenDB();
			EProductColumn model = null;
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ColumnID]=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(ColumnID) });
			// Only the first matching row is used. No match leaves the result null.
			if (c.moveToNext()) {
				model = new EProductColumn(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	public void OpenDB() {
		// Reuses db while it is still open; otherwise it takes a new connection from dbHelper.
		if (db == null || !db.isOpen())
			db = dbHelper.get();
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public void Clear() {
		synchronized (ProductColumn.class) {
			OpenDB();
			// Removes every row, while the table and its recorded version stay.
			db.execSQL("DELETE FROM " + DATABASE_TABLE);
			CloseDB();
		}
	}

	public boolean Exists(Long ColumnID) {
		synchronized (ProductColumn.class) {
			OpenDB();
			String sql = "SELECT [ColumnID] FROM " + DATABASE_TABLE + " WHERE [ColumnID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ColumnID) });
			boolean result = (c.getCount() > 0);
			c.close();
			CloseDB();
			return result;
		}
	}

	public void Add(EProductColumn model) {
		synchronized (ProductColumn.class) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(EProductColumn model, String Condition, String Fields,
			String Reject) {
		synchronized (ProductColumn.class) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	public void Update(EProductColumn model) {
		this.Update(model, "", "", "");
	}

	public void Insert(EProductColumn model) {
		Helper.Debug(TAG, "更新数据");

		// Upsert by ColumnId. Exists, Update and Add each take the class lock separately, so
		// another thread can act between the check and the write unless the caller already holds
		// the lock, as getRemoteData does.
		if (this.Exists(model.getColumnId())) {
			this.Update(model);
		} else {
			this.Add(model);
		}
	}

	private void Insert(JSONArray data) {
		// The table is emptied only when the download returned at least one entry, so an empty
		// array keeps the old rows.
		if (data.length() > 0) {
			this.Clear();
		}

		for (int i = 0; i < data.length(); i++) {
			try {
				// An entry that fails to parse is skipped silently, and the remaining entries are
				// still written.
				EProductColumn model = new EProductColumn(data.getJSONObject(i));
				this.Insert(model);
			} catch (JSONException e) {
			}
		}
	}

	public void getRemoteData() {
		Helper.Debug(TAG, "开始 获取远程数据");

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		JSONArray json;
		try {
			json = new JSONArray(HttpHelper.invoke("lawyerproduct",
					"getcolumns", data));
			// The lock is held across the whole clear and refill, so other locked readers never
			// see a half-filled table.
			synchronized (ProductColumn.class) {
				Insert(json);
			}
		} catch (JSONException e) {
			// A reply that is not a JSON array is only printed, and the table is left unchanged
			// because Insert never runs.
			e.printStackTrace();
		}

	}

	public int getKind(long ColumnID) {
		EProductColumn column = getItem(ColumnID);
		// Returns kind 0 when no column has that id.
		return column == null ? 0 : column.getKind();
	}
}
