/*
 * Keeps the link table between column IDs and law column IDs. It is stored in the same Column.db
 * file as Column, but through its own DBHelper and with this instance's dbHelper as the lock. Rows
 * are keyed by the pair ColumnID and LawColumnID: Insert upserts on that pair, and the JSON import
 * replaces the whole table. Lookups map column to law column or law column IDs back to column IDs,
 * each opening and closing the db handle inside the lock.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EColumnRelation;
import com.mellatra.utils.DBHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 栏目关系
 *
 */

public class ColumnRelation {

	private final String DATABASE_TABLE = "ColumnRelation";
	private final int TABLE_VERSION = 1;// 数据表结构版本

	private static ColumnRelation m_Instance;
	private DBHelper dbHelper;
	private SQLiteDatabase db;// 当前数据库
	private Context mContext;

	public ColumnRelation(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, Column.DATABASE_NAME, null, Column.DATABASE_VERSION);
		CreateTable();// 创建数据表
	}

	public static ColumnRelation getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new ColumnRelation(context);
		}
		return m_Instance;
	}

	/**
	 * 创建数据表
	 */
	public void CreateTable() {
		// Creation uses the explicit table name; the version is saved only on success, and
		// exceptions are only printed.
		synchronized (dbHelper) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {

					if (dbHelper.CreateTable(EColumnRelation.class, DATABASE_TABLE)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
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
		if (db != null && db.isOpen())
			db.close();
	}

	/***
	 * 根据主键检查数据是否存在
	 * 
	 * @return 存在返回true，不存在返回false
	 */
	public boolean Exists(int ColumnID, int LawColumnID) {
		// Both parts of the key must match, so a row with the same ColumnID but another
		// LawColumnID counts as absent.
		synchronized (dbHelper) {
			OpenDB();
			String sql = "SELECT [ColumnID] FROM " + DATABASE_TABLE + " WHERE [ColumnID]=? AND [LawColumnID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ColumnID), String.valueOf(LawColumnID) });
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

	public void Add(EColumnRelation item) {
		synchronized (dbHelper) {
			dbHelper.CreateItem(DATABASE_TABLE, item);
		}
	}

	/***
	 * 更新数据
	 * 
	 * @param item
	 */

	public void Update(EColumnRelation item, String Condition, String Fields, String Reject) {

		synchronized (dbHelper) {
			dbHelper.UpdateItem(DATABASE_TABLE, item, Condition, Fields, Reject);
		}

	}

	/**
	 * 插入或更新数据
	 * 
	 * @param model
	 */
	public void Insert(EColumnRelation model) {
		if (Exists(model.ColumnID, model.LawColumnID)) {
			// The condition is built from the two ints, so ColumnID 5 and LawColumnID 12 give
			// "ColumnID=5 AND LawColumnID=12".
			Update(model, String.format("ColumnID=%1$d AND LawColumnID=%2$d", model.ColumnID, model.LawColumnID), "",
					"");
		} else {
			Add(model);
		}
	}

	public void Clear() {
		// 执行删除的sql命令
		synchronized (dbHelper) {
			OpenDB();
			db.execSQL("DELETE FROM " + DATABASE_TABLE);
			CloseDB();
		}
	}

	/**
	 * 插入json数据
	 * 
	 * @param data
	 */
	public void Insert(JSONArray data) {
		// As in Column, an empty array keeps the old rows, and elements that fail to parse are
		// dropped without notice.
		if (data.length() > 0) {
			Clear();
		}
		for (int i = 0; i < data.length(); i++) {
			try {
				Insert(new EColumnRelation(data.getJSONObject(i)));
			} catch (JSONException e) {
			}
		}
	}

	// 获取栏目对应的律师分类ID
	public int ColumnToLawColumn(int cid) {
		synchronized (dbHelper) {
			OpenDB();
			String Sql = String.format("SELECT * FROM %1$s WHERE ColumnID =?", DATABASE_TABLE);
			EColumnRelation item = null;
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(cid) });
			// When several rows share one ColumnID, the query has no ORDER BY, so SQLite decides
			// which LawColumnID comes back; 0 means there is no link.
			if (c.moveToNext()) {
				item = new EColumnRelation(c);
			}
			c.close();
			CloseDB();
			return item == null ? 0 : item.LawColumnID;
		}
	}

	/***
	 * 根据栏目ID 获取 律师分类ID
	 * 
	 * @param ColumnID
	 * @return
	 */
	public int getLawyerID(int ColumnID) {
		synchronized (dbHelper) {
		int lawyerid = 0;

		// Gives the same result as ColumnToLawColumn: the first link row's LawColumnID, or 0.
		String Sql = "SELECT * FROM ColumnRelation WHERE ColumnID=?";
		OpenDB();
		Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(ColumnID) });
		if (c.moveToNext()) {
			EColumnRelation item = new EColumnRelation(c);
			lawyerid = item.LawColumnID;
		}
		c.close();
		CloseDB();
		return lawyerid;
		}
	}

	/***
	 * 根据律师子类 获取 新闻子类
	 * 
	 * @param Ids
	 *            如: 1,2,3
	 */
	public String getIdsByLawColumnIds(String Ids) {
		// Null or empty input returns "" without touching the database.
		if (!TextUtils.isEmpty(Ids)) {
			synchronized (dbHelper) {
			OpenDB();
			// 只保留数字ID，避免拼接进SQL的内容被注入
			List<String> safeIds = new ArrayList<String>();
			for (String id : Ids.split(",")) {
				try {
					// Each piece is trimmed and parsed, so " 07" becomes "7" and non-numeric
					// pieces vanish: "1, 2,x" gives IN(1,2).
					safeIds.add(String.valueOf(Long.parseLong(id.trim())));
				} catch (NumberFormatException e) {
				}
			}
			String Sql = String.format("SELECT * FROM %1$s WHERE LawColumnID IN(%2$s)", DATABASE_TABLE,
					TextUtils.join(",", safeIds));

			Cursor c = db.rawQuery(Sql, null);

			List<String> _ids = new ArrayList<String>();
			while (c.moveToNext()) {
				EColumnRelation item = new EColumnRelation(c);
				_ids.add(String.valueOf(item.ColumnID));
			}
			c.close();
			CloseDB();
			// Returns the matching ColumnIDs joined by commas; a column linked to several of the
			// given law columns appears once per link.
			return TextUtils.join(",", _ids.toArray());
			}
		}
		return "";

	}

}
