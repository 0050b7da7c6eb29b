/*
 * Keeps a per-user column list in the ProductColumnByUser table of Column.db, fills it from the
 * remote getUserColumns call, and serves list, page, count and lookup queries from it. getInstance
 * builds a single instance, and its constructor runs CreateTable. When the stored table version
 * differs from TABLE_VERSION, CreateTable creates the table, records the version and fetches data
 * on a new thread. A refresh never empties the table. Each received entry with status bit 4 set is
 * inserted or updated by ColumnId, every other entry deletes its row, and ids missing from the
 * reply stay. Database methods lock on ProductColumnByUser.class and open and close the shared db
 * around each query.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EProductColumnByUser;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 该表内的数据为当前用户有权访问的栏目列表，已移除未激活或过期的栏目
 */
public class ProductColumnByUser {

	/**
	 * This is the same file name ProductColumn uses, so both tables sit in one database, and their
	 * versions are looked up by table name.
	 */
	public static final String DATABASE_NAME = "Column.db";
	public static final int DATABASE_VERSION = 2;
	public static final int TABLE_VERSION = 8;

	private static ProductColumnByUser m_Instance;
	private Context mContext;
	private DBHelper dbHelper;
	private SQLiteDatabase db = null;

	private String TAG = ProductColumnByUser.class.getSimpleName();

	private final String DATABASE_TABLE = "ProductColumnByUser";

	/**
	 * 构造函数 初始化运行环境
	 * 
	 * @param context
	 */
	public ProductColumnByUser(Context context) {

		mContext = context;

		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);

		CreateTable();

	}

	/**
	 * 取得单实例
	 * 
	 * @return ProductColumnByUser 实例
	 */
	public static ProductColumnByUser getInstance(Context context) {
		// Double-checked creation, so only one thread builds the instance. The application context
		// is stored instead of the caller's.
		if (m_Instance == null) {
			synchronized (ProductColumnByUser.class) {
				if (m_Instance == null) {
					m_Instance = new ProductColumnByUser(context.getApplicationContext());
				}
			}
		}

		return m_Instance;
	}

	public void CreateTable() {
		synchronized (ProductColumnByUser.class) {
			try {
				// A matching version means the table is kept and no download starts.
				if (dbHelper.GetVersion(DATABASE_TABLE) == TABLE_VERSION)
					return;

				if (dbHelper.CreateTable(EProductColumnByUser.class)) {
					dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);

					// The download runs on its own thread. getRemoteData here does not hold the
					// class lock across the refresh, only per row operation, so readers can see it
					// part-way through.
					new Thread() {
						@Override
						public void run() {
							getRemoteData();
						}
					}.start();
				}

			} catch (Exception e) {
				// Failures are only printed, and construction still completes.
				e.printStackTrace();
			}
		}
	}

	public List<EProductColumnByUser> getItems(long ParentID) {
		synchronized (ProductColumnByUser.class) {
			OpenDB();
			List<EProductColumnByUser> list = new ArrayList<EProductColumnByUser>();
			// Returns enabled children of ParentID in SortKey order, or an empty list when there
			// are none.
			String Sql = "SELECT * FROM ProductColumnByUser WHERE ParentID=" + ParentID;
			Sql += " AND Enabled=1 Order By SortKey asc";

			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumnByUser(c));
			}
			c.close();
			CloseDB();
			return list;
		}
	}

	/**
	 * 获取所有用于首页显示的栏目，分有客户端栏目和手机端栏目
	 */
	public List<EProductColumnByUser> getHomeItems() {
		synchronized (ProductColumnByUser.class) {
			OpenDB();
			List<EProductColumnByUser> list = new ArrayList<EProductColumnByUser>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			// Passes when bit 2 or bit 4 of Tag is set. For example, Tag 2 or 12 passes and Tag 9
			// does not.
			Sql += " WHERE Enabled=1 AND ((Tag|2)=Tag OR (Tag|4)=Tag) Order By SortKey asc";
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumnByUser(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
			return list;
		}
	}

	public List<EProductColumnByUser> getItems(String Ids) {
		synchronized (ProductColumnByUser.class) {
			OpenDB();
			List<EProductColumnByUser> list = new ArrayList<EProductColumnByUser>();
			// Keeps rows with bit 4 of status set: 12 passes because 12|4=12, and 8 fails because
			// 8|4=12.
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE (status|4)=status";
			// Ids is pasted verbatim into IN(...), so it must already be a comma-separated list
			// such as "3,7,12". Null or empty drops the id filter and returns every row with
			// status bit 4 set.
			if (!TextUtils.isEmpty(Ids)) {
				Sql += " AND columnId IN(" + Ids + ")";
			}

			Sql += " order by parentID asc,sortKey asc";
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumnByUser(c));
			}
			c.close();
			CloseDB();

			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
			return list;
		}
	}

	public List<EProductColumnByUser> getItems(int PageSize, int CurrentPage,
			String Condition) {
		synchronized (ProductColumnByUser.class) {
			OpenDB();
			List<EProductColumnByUser> list = new ArrayList<EProductColumnByUser>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			if (!TextUtils.isEmpty(Condition)) {
				// Condition is raw SQL placed after "where", so it must be a valid expression
				// without that keyword. Null or empty pages through all rows.
				Sql += " where " + Condition;
			}
			Sql += " Limit " + String.valueOf(PageSize);
			// Pages count from 1: PageSize 20 with CurrentPage 2 gives Offset 20.
			Sql += " Offset " + String.valueOf((CurrentPage - 1) * PageSize);
			Helper.Debug(TAG, Sql);
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				list.add(new EProductColumnByUser(c));
			}
			c.close();
			CloseDB();

			Helper.Debug(TAG, String.format("获取到 %1$d 条记录", list.size()));
			return list;
		}
	}

	public int getPageCount(int PageSize, String Condition) {
		int count = getCount(Condition);
		// Uses the same Condition as the paged query so the total matches it: 41 rows at PageSize
		// 20 give ceil(2.05) = 3 pages.
		return (int) (Math.ceil((double) count / PageSize));
	}

	public int getCount(String Condition) {
		synchronized (ProductColumnByUser.class) {
			String sql = "SELECT [ColumnID] FROM " + DATABASE_TABLE;

			if (!TextUtils.isEmpty(Condition)) {
				sql += " where " + Condition;
			}

			OpenDB();
			Cursor c = db.rawQuery(sql, null);
			// Counts rows that match Condition, or all rows when Condition is empty.
			int result = c.getCount();
			c.close();
			CloseDB();
			return result;
		}
	}

	public String getName(long ColumnID) {
		String name = "";
		// getItem takes this same class lock again. Java monitors are reentrant, so the nested
		// lock does not block.
		synchronized (ProductColumnByUser.class) {
			try {
				EProductColumnByUser model = getItem(ColumnID);
				// A missing row or any exception gives "".
				name = model == null ? "" : model.getName();
			} catch (Exception e) {
			}
		}
		return name;
	}

	public EProductColumnByUser getItem(long ColumnID) {
		synchronized (ProductColumnByUser.class) {
			OpenDB();
			EProductColumnByUser model = null;
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ColumnID]=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(ColumnID) });
			// Only the first matching row is used, or null when none matches.
			if (c.moveToNext()) {
				model = new EProductColumnByUser(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	public void OpenDB() {
		if (db == null || !db.isOpen())
			db = dbHelper.get();
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public void Clear() {
		synchronized (ProductColumnByUser.class) {
			OpenDB();
			db.execSQL("DELETE FROM " + DATABASE_TABLE);
			CloseDB();
		}
	}

	public boolean Exists(Long ColumnID) {
		synchronized (ProductColumnByUser.class) {
			OpenDB();
			String sql = "SELECT [ColumnID] FROM " + DATABASE_TABLE + " WHERE [ColumnID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ColumnID) });
			boolean result = (c.getCount() > 0);
			c.close();
			CloseDB();
			return result;
		}
	}

	public void Add(EProductColumnByUser model) {
		synchronized (ProductColumnByUser.class) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(EProductColumnByUser model, String Condition,
			String Fields, String Reject) {
		synchronized (ProductColumnByUser.class) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	public void Update(EProductColumnByUser model) {
		this.Update(model, "", "", "");
	}
	
	public void Delete(long columnId){
		synchronized (ProductColumnByUser.class) {
			OpenDB();
	        // Deletes by id with a bound argument. An id with no row changes nothing.
	        db.execSQL("DELETE FROM ProductColumnByUser WHERE columnId=?",
	                   new String[]{String.valueOf(columnId)});
	        CloseDB();
		}
	}

	public void Insert(EProductColumnByUser model) {
		Helper.Debug(TAG, "更新数据");

		// Upsert by ColumnId. Exists, Update and Add each lock separately, and no caller here
		// holds the lock around the whole sequence.
		if (this.Exists(model.getColumnId())) {
			this.Update(model);
		} else {
			this.Add(model);
		}
	}

	private void Insert(JSONArray data) {		
		for (int i = 0; i < data.length(); i++) {
			try {
				EProductColumnByUser model = new EProductColumnByUser(data.getJSONObject(i));
				// An entry whose status has bit 4 set is stored; any other status removes the row
				// for that columnId. Status 6 is kept (6|4=6), and status 2 deletes (2|4=6).
				if((model.status | 4) == model.status){
					this.Insert(model);
				}else{
					Delete(model.columnId);
				}				
			} catch (JSONException e) {
				// A malformed entry is printed and skipped, and later entries still apply.
				e.printStackTrace();
			}
		}
	}

	public void getRemoteData() {
		Helper.Debug(TAG, "开始 获取远程数据");

		List<NameValuePair> data = new ArrayList<NameValuePair>();
		JSONArray json;
		try {
			json = new JSONArray(HttpHelper.invoke("lawyerproduct",
					"getUserColumns", data));
			Insert(json);
		} catch (JSONException e) {
			// A reply that is not a JSON array is printed, and the table stays as it was.
			e.printStackTrace();
		}

	}

	public int getKind(long ColumnID) {
		EProductColumnByUser column = getItem(ColumnID);
		// Returns kind 0 when the column is missing.
		return column == null ? 0 : column.getKind();
	}
}
