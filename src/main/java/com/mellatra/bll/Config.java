/*
 * Keeps configuration entries in a Configs.db table, each row holding a key and a data string that
 * callers read back as a JSON object or array. Values arrive from a server request for a
 * comma-separated list of keys, and each returned entry is upserted by ConfID and also handed back
 * to the caller. All database work is serialized on the Config.class lock. Each read opens the
 * shared handle, queries and closes it in a finally block, so errors still release it.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EConfig;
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

/**
 * 以key保存数据，取数据时根据key获取数据对象。
 *
 */

public class Config {

	public static final String DATABASE_NAME = "Configs.db";
	public static final int DATABASE_VERSION = 1; // 数据库版本

	private final String DATABASE_TABLE = "Configs";
	private int TABLE_VERSION = 1;// 数据表结构版本

	private static Config m_Instance;
	private DBHelper dbHelper;
	private SQLiteDatabase db;// 当前数据库
	private Context context;

	public Config(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();// 创建数据表
	}

	public static Config getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (Config.class) {
				if (m_Instance == null) {
					m_Instance = new Config(context);
				}
			}
		}
		return m_Instance;
	}

	/**
	 * 创建数据表
	 */
	public void CreateTable() {

		synchronized (Config.class) {
			try {

				// A stored version different from TABLE_VERSION triggers CreateTable; success
				// records the new version, and failure leaves the work for the next construction.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {

					if (dbHelper.CreateTable(EConfig.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	/**
	 * 根据ConfKey获取对象
	 * 
	 * @param ConfKey
	 *            数据KEY
	 * @return EConfig 实体类
	 */
	public EConfig getItem(String ConfKey) {
		synchronized (Config.class) {
			OpenDB();
			EConfig item = null;
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ConfKey]=?";
			try {
				// ConfKey is bound as a parameter; any query error is printed and leaves the
				// result null.
				Cursor c = db.rawQuery(Sql, new String[] { ConfKey });
				// If several rows share the key, only the first is returned.
				if (c.moveToNext()) {
					item = new EConfig(c);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CloseDB();
			}
			return item;
		}
	}

	/**
	 * 根据ConfKey获取JSONObject对象
	 * 
	 * @param ConfKey
	 *            数据KEY
	 * @return JSONObject 对象
	 */
	public JSONObject getJSONObject(String ConfKey) {

		JSONObject jsonObject = null;
		EConfig model = getItem(ConfKey);
		if (model != null) {
			try {
				// Returns null both when the key is missing and when ConfData is not a JSON
				// object.
				jsonObject = new JSONObject(model.ConfData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonObject;
	}

	/**
	 * 根据ConfKey获取getJSONArray对象
	 * 
	 * @param ConfKey
	 *            数据KEY
	 * @return JSONArray 对象
	 */
	public JSONArray getJSONArray(String ConfKey) {
		JSONArray jsonArray = null;
		EConfig model = getItem(ConfKey);
		if (model != null) {
			try {
				// Returns null when the key is missing or ConfData is not a JSON array.
				jsonArray = new JSONArray(model.ConfData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return jsonArray;
	}

	public void OpenDB() {
		if (db == null || !db.isOpen()) {
			// Each read reopens through DBHelper because the finally blocks close the handle.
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
	public boolean Exists(String ConfKey) {
		synchronized (Config.class) {
			OpenDB();
			boolean result;
			String sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ConfKey]=?";
			try {
				Cursor c = db.rawQuery(sql, new String[] { ConfKey });
				if (c.getCount() > 0) {
					result = true;
				} else {
					result = false;
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				// A failed query reports the key as absent.
				result = false;
			} finally {
				CloseDB();
			}
			return result;
		}
	}

	/***
	 * 根据主键检查数据是否存在
	 * 
	 * @return 存在返回true，不存在返回false
	 */
	public boolean Exists(int ConfID) {
		synchronized (Config.class) {
			OpenDB();
			boolean result;
			// Checks by ConfID, the identity Insert uses to choose between update and add.
			String sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [ConfID]=?";
			try {
				Cursor c = db.rawQuery(sql, new String[] { String.valueOf(ConfID) });
				if (c.getCount() > 0) {
					result = true;
				} else {
					result = false;
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			} finally {
				CloseDB();
			}
			return result;
		}
	}

	/***
	 * 添加数据
	 * 
	 * @param item
	 */

	public void Add(EConfig item) {
		synchronized (Config.class) {
			dbHelper.CreateItem(item);
		}
	}

	/***
	 * 更新数据
	 * 
	 * @param item
	 */

	public void Update(EConfig item, String Condition, String Fields, String Reject) {

		synchronized (Config.class) {
			dbHelper.UpdateItem(item, Condition, Fields, Reject);
		}

	}

	/**
	 * 插入或更新数据
	 * 
	 * @param model
	 */
	public void Insert(EConfig model) {
		synchronized (Config.class) {
			// Upserts by ConfID, not ConfKey, so an entry with a known key but a new ConfID is
			// added as a further row. Java monitors are reentrant, so calling the locked Exists,
			// Update and Add from inside this lock does not block.
			if (Exists(model.ConfID)) {
				Update(model, "", "", "");
			} else {
				Add(model);
			}
		}
	}

	/**
	 * 根据ConfKeys 使用线程获取数据
	 * 
	 * @param ConfKeys
	 *            多个ConfKey 使用 “,” 隔开
	 */
	public void getRemoteDataThread(final String ConfKeys) {

		// The catch covers only starting the thread. The list returned by getRemoteData is
		// discarded, so the stored rows are the only outcome.
		try {
			new Thread() {
				@Override
				public void run() {
					getRemoteData(ConfKeys);
				}
			}.start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 根据ConfKeys 获取数据
	 * 
	 * @param ConfKeys
	 *            多个ConfKey 使用 “,” 隔开
	 */
	public List<EConfig> getRemoteData(String ConfKeys) {
		synchronized (Config.class) {
			List<EConfig> result = new ArrayList<EConfig>();
			// 从服务器获取数据
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			// The server receives the keys as one comma-joined string, plus the package name and
			// versionCode.
			data.add(new BasicNameValuePair("keys", ConfKeys));
			data.add(new BasicNameValuePair("appname", context.getPackageName()));
			data.add(new BasicNameValuePair("appver", String.valueOf(Helper.getPackageInfo(context).versionCode)));

			try {
				// The lock is held across the network call, so other Config database calls wait
				// until the request returns. A JSONException stops the loop; entries already
				// processed stay stored and are returned in the list.
				JSONArray array = new JSONArray(HttpHelper.invoke("Client", "getConfigs", true, data));
				if (array != null) {
					for (int i = 0; i < array.length(); i++) {
						EConfig model = new EConfig(array.getJSONObject(i));
						result.add(model);
						Insert(model);
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

}
