/*
 * Keeps a local copy of the organisations linked to a user in the UserOrg table of UserInfo.db,
 * keyed by userid. Links between a user and an org are recorded through UserOrgUser. getRemoteItem
 * fetches the list from the server, replaces the user's links and upserts each org through Insert,
 * which stamps lastUpdated. getItem, getItems and getDiscount read the table. Each call opens the
 * shared handle, closes it afterwards and locks on dbHelper.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EUserOrg;
import com.mellatra.model.EUserOrgUser;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserOrg {
	private final String DATABASE_TABLE = "UserOrg";
	public final static String DATABASE_NAME = "UserInfo.db";
	public final static int DATABASE_VERSION = 13;

	private static UserOrg m_Instance = null;
	private final int TABLE_VERSION = 9;
	private static final String TAG = UserOrg.class.getSimpleName();;
	private Context context;
	public DBHelper dbHelper;

	/**
	 * Creates one shared instance lazily, and the context from the first call is kept for all
	 * later calls. The public constructor can still make separate instances.
	 */
	public static UserOrg getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new UserOrg(context);
		}
		return m_Instance;
	}

	public UserOrg(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.CreateTable();
	}

	public void CreateTable() {
		synchronized (dbHelper) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EUserOrg.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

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

	private SQLiteDatabase db;

	public void Add(EUserOrg model) {
		synchronized (dbHelper) {
			Helper.Debug(TAG, "添加数据" + model.userid);
			this.dbHelper.CreateItem(model);
			Helper.Debug(TAG, "添加成功");
		}
	}

	public void Update(EUserOrg model, String Condition, String Fields,
			String Reject) {
		synchronized (dbHelper) {
			this.dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	public void DeleteItem(Long userid) {
		synchronized (dbHelper) {
			this.OpenDB();
			String sql = "DELETE FROM " + DATABASE_TABLE
					+ " WHERE  [userid]=?";
			db.execSQL(sql, new String[] { String.valueOf(userid) });
			this.CloseDB();
		}
	}

	public boolean Exists(Long userid) {
		synchronized (dbHelper) {
			this.OpenDB();
			String sql = "SELECT [userid] FROM " + DATABASE_TABLE
					+ " WHERE[userid]=?";
			Cursor c = this.db.rawQuery(sql,
					new String[] { String.valueOf(userid) });
			boolean result;
			result = c.getCount() > 0;
			c.close();
			this.CloseDB();
			return result;
		}
	}

	public void Insert(EUserOrg model) {
		// A userid below 1 is ignored. Otherwise lastUpdated is set from TimeHelper.getDate(),
		// then the row is updated if it exists or added if not.
		if (model.userid >= 1) {
			model.lastUpdated = TimeHelper.getDate();
			if (this.Exists(model.userid)) {
				this.Update(model, "", "", "");
			} else {
				this.Add(model);
			}
		}
	}

	/**
	 * Performs the same upsert as Insert(EUserOrg) after building the model from JSON. A null
	 * object is ignored.
	 */
	public void Insert(JSONObject json) {
		if (json != null) {
			EUserOrg model = new EUserOrg(json);
			if (model.userid >= 1) {
				model.lastUpdated = TimeHelper.getDate();
				if (this.Exists(model.userid)) {
					this.Update(model, "", "", "");
				} else {
					this.Add(model);
				}
			}
		}
	}

	public EUserOrg getItem(long userid) {
		synchronized (dbHelper) {
			EUserOrg model = null;
			this.OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [userid]=?";
			Cursor c = this.db.rawQuery(Sql,
					new String[] { String.valueOf(userid) });
			while (c.moveToNext()) {
				model = new EUserOrg(c);
			}
			c.close();
			this.CloseDB();
			return model;
		}
	}

	public float getDiscount(long orgId) {
		EUserOrg model = this.getItem(orgId);
		// A missing org, or a discount of 0 or less, means no discount and returns 1.0. A stored
		// 0.85 is returned as is.
		return 	(model == null || 	model.discount <= 0.0f) ? 1.0f : model.discount;

	}

	public List<EUserOrg> getItems(List<Long> ids) {
		synchronized (dbHelper) {
			List<EUserOrg> result = new ArrayList<EUserOrg>();
			this.OpenDB();
			// The ids are joined into the IN list as written, so [3, 7] becomes IN (3,7).
			String Sql = "SELECT * FROM [" + DATABASE_TABLE + "] WHERE [userid] IN ("
					+ android.text.TextUtils.join(",", ids) + ")";
			Helper.Debug(TAG, Sql);
			Cursor c = this.db.rawQuery(Sql, null);
			while (c.moveToNext()) {
				result.add(new EUserOrg(c));
			}
			c.close();
			this.CloseDB();
			Helper.Debug(TAG, "找到 " + result.size());
			return result;
		}
	}

	public void getRemoteItemThread(final long userid) {
		// The fetch runs on a new thread and this method returns at once. Callers see no result or
		// error, only the stored rows changing.
		new Thread() {
			public void run() {
				getRemoteItem(userid);
			}
		}.start();
	}

	public void getRemoteItem(long userid) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("userid", String.valueOf(userid)));
		try {
			JSONObject json = new JSONObject(HttpHelper.invoke("UserOrg",
					"getitems", true, data));
			// A missing or null "rows" leaves the stored links untouched. Otherwise every link for
			// this user is cleared before the rows are added back, so the links follow the
			// server's list.
			if (!json.isNull("rows"))
			{
				JSONArray arr = json.getJSONArray("rows");
				UserOrgUser user = UserOrgUser.getInstance(context);
				user.clear(userid);
				for (int i = 0; i < arr.length(); i++) {
					JSONObject j = arr.getJSONObject(i);
					EUserOrg model = new EUserOrg(j);
					this.Insert(model);
					EUserOrgUser u = new EUserOrgUser();
					// The link id is the current time in milliseconds.
					u.id = System.currentTimeMillis();
					u.userid = userid;
					u.orgid = model.userid;
					u.joinTime = model.joinTime;
					u.status = model.status;
					user.Insert(u);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
