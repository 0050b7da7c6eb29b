/*
 * Caches products in a local SQLite table filled from JSON arrays, and answers lookups, filtered
 * lists and price queries from it. AnalyzingJSON turns each array entry into an EProduct and
 * upserts it through Insert, which calls Exists and then either updates a fixed set of fields or
 * adds a new row. Every query locks on the per-instance dbHelper and opens and closes the
 * connection around its statement.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EProduct;
import com.mellatra.model.EProductList;
import com.mellatra.model.ERequest;
import com.mellatra.model.EServiceType;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Product {
	private Context mContext;
	private static Product m_Instance;
	private SQLiteDatabase db;
	private final String DATABASE_TABLE = "Product";
	private final String DATABASE_NAME = "Product.db";
	private final int TABLE_VERSION = 8;
	public DBHelper dbHelper;

	public static Product getInstance(Context cxt) {
		if (m_Instance == null) {
			m_Instance = new Product(cxt);
		}
		return m_Instance;
	}

	public Product(Context mContext) {
		this.mContext = mContext;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, 1);
		CreateTable();
	}

	/**
	 * 创建数据表
	 */
	public void CreateTable() {
		synchronized (dbHelper) {
			try {
				// The table mark is written only when creation succeeds, so a failed creation is
				// tried again on the next construction.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EProduct.class)) {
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
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * 增加
	 * 
	 * @param model
	 */
	public void Add(EProduct model) {
		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}

	/**
	 * 更新
	 * 
	 * @param model
	 */
	public void Update(EProduct model, String Condition, String Fields, String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/**
	 * 判断是否存在
	 * 
	 * @param ProductID
	 */
	public boolean Exists(int ProductID) {
		synchronized (dbHelper) {
			boolean ret = false;
			OpenDB();
			String sql = "SELECT [ProductID] FROM " + DATABASE_TABLE + " WHERE [ProductID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ProductID) });
			if (c.getCount() > 0) {
				ret = true;
			} else {
				ret = false;
			}
			c.close();
			CloseDB();
			return ret;
		}
	}

	/** 更新 */
	public void Insert(EProduct model) {
		// Existing rows are updated only in these listed columns; new rows are added whole.
		Insert(model, "Price,Kind,ProductName,ProductID,Status,Intro,PriceUnit,OrdersCount");
	}

	public void Insert(EProduct model, String Fields) {
		if (model == null) {
			return;
		}
		if (Exists(model.ProductID)) {
			Update(model, "", Fields, "");
		} else {
			Add(model);
		}
	}

	/**
	 * A malformed entry is skipped on its own, and the rest of the array is still stored.
	 */
	public void AnalyzingJSON(JSONArray arr) {
		if (arr != null) {
			for (int i = 0; i < arr.length(); i++) {
				try {
					EProduct model = new EProduct(arr.getJSONObject(i));
					Insert(model);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getName(int ProductID) {
		EProduct model = getItem(ProductID);
		if (model == null) {
			// An unknown id gives an empty name rather than null.
			return "";
		} else {
			return model.ProductName;
		}
	}

	public EProduct getItem(int ProductID) {
		synchronized (dbHelper) {
			EProduct model = null;
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ProductID]=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(ProductID) });
			while (c.moveToNext()) {
				model = new EProduct(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	public List<EProduct> getItems(int UserID) {
		// By default, returns only products with status bit 4 set.
		return getItems(UserID, 4);
	}

	/**
	 * Status acts as a flag filter. A positive value requires that bit, a negative value requires
	 * the bit of its absolute value to be clear, and 0 adds no status filter; for example, -2
	 * keeps rows where ([Status]|2)<>[Status].
	 */
	public List<EProduct> getItems(int UserID, int Status) {
		synchronized (dbHelper) {
			List<EProduct> result = new ArrayList<EProduct>();
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE UserID=?";
			if (Status > 0) {
				Sql += String.format("AND ([Status]|%1$s)=[Status]", Status);
			} else if (Status < 0) {
				Sql += String.format("AND ([Status]|%1$s)<>[Status]", Status * -1);
			}
			OpenDB();
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(UserID) });
			while (c.moveToNext()) {
				EProduct item = new EProduct(c);
				result.add(item);
			}
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * Builds the WHERE clause outside the lock and holds the lock only for the query. Status
	 * follows the same sign rule as getItems. IntKeyword3 > 0 filters by ColumnID, Keyword2 is
	 * bound as a parameter, and CurrentPage > 0 pages from 1.
	 */
	public List<EProductList> getList(ERequest model) {
		List<EProductList> result = new ArrayList<EProductList>();
		String Sql = "SELECT * FROM " + DATABASE_TABLE.toString();
		String cond = "";
		List<String> args = new ArrayList<String>();
		if (model.Status > 0) {
			String Where = String.format("([Status]|%1$s)=[Status]", model.Status);
			cond = DBHelper.JoinSqlCondition(cond, Where);
		} else if (model.Status < 0) {
			String Where = String.format("([Status]|%1$s)<>[Status]", model.Status * -1);
			cond = DBHelper.JoinSqlCondition(cond, Where);
		}
		if (model.IntKeyword3 > 0) {
			cond = DBHelper.JoinSqlCondition(cond, "ColumnID=" + model.IntKeyword3);
		}
		if (!TextUtils.isEmpty(model.Keyword2)) {
			String Where = "(serviceType|?)=serviceType";
			args.add(model.Keyword2);
			cond = DBHelper.JoinSqlCondition(cond, Where);
		}
		if (!TextUtils.isEmpty(cond)) {
			Sql += " WHERE " + cond;
		}
		if (model.CurrentPage > 0) {
			Sql += " Limit " + String.valueOf(model.PageSize) + " Offset " + String.valueOf((model.CurrentPage - 1) * model.PageSize);
		}
		Helper.Debug(DATABASE_TABLE, Sql);
		synchronized (dbHelper) {
			OpenDB();
			Cursor c = db.rawQuery(Sql, args.isEmpty() ? null : args.toArray(new String[args.size()]));
			while (c.moveToNext()) {
				EProductList item = new EProductList(c);
				result.add(item);
			}
			c.close();
			CloseDB();
		}
		return result;
	}

	public List<EProduct> getItems() {
		synchronized (dbHelper) {
			List<EProduct> result = new ArrayList<EProduct>();
			// Selects rows with UserID 0 whose status has bit 2 set.
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE UserID=0 AND ([Status]|2)=[Status]";
			OpenDB();
			Cursor c = db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				EProduct pro = new EProduct(c);
				result.add(pro);
			}
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * Returns 0 for an unknown product. A positive serviceType asks the product for its price for
	 * that type; otherwise the base Price is used.
	 */
	public float getPriceValue(int ProductID, int serviceType) {
		float result = 0;
		EProduct pro = getItem(ProductID);
		if (pro != null) {
			if (serviceType > 0) {
				result = pro.getPrice(String.valueOf(serviceType));
			} else {
				result = pro.Price;
			}
		}
		return result;
	}

	/**
	 * A positive ProductID takes precedence even when that product is missing, which then gives 0.
	 * Only when ProductID is 0 or less does a positive TaskType fall back to the ServiceType
	 * price.
	 */
	public float getPrice(int ProductID, int TaskType) {
		float price = 0;
		if (ProductID > 0) {
			EProduct pro = getItem(ProductID);
			if (pro != null) {
				price = pro.Price;
			}
		} else if (TaskType > 0) {
			EServiceType st = ServiceType.getInstance(mContext).getItem(TaskType);
			if (st != null) {
				price = st.Price;
			}
		}
		return price;
	}

	/**
	 * 删除
	 * 
	 * @param ProductID
	 */
	public void DeleteItem(Long ProductID) {
		synchronized (dbHelper) {
			OpenDB();
			String sql = "DELETE FROM " + DATABASE_TABLE + " WHERE [ProductID]=?";
			db.execSQL(sql, new String[] { String.valueOf(ProductID) });
			CloseDB();
		}
	}
}
