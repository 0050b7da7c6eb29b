/*
 * Keeps a local SQLite table of user records and wraps the account-related server calls that feed
 * it. getInstance builds one shared instance whose constructor ensures the table's schema version;
 * each local read then opens the database, queries under the UserInfo class lock and closes it
 * again in a finally block. Remote calls go through HttpHelper.invoke or HttpUtils, and their JSON
 * becomes EUserInfo, EMessage or related models. getBaseData, getBalance, AutoLogin and the auth
 * handler write results back through Insert/Update and the "UserInfo" SharedPreferences. Static
 * helpers collect device, telephony and display details and post them to the server, one of them
 * retrying on a shared timer until its endpoint URI is known.
 */
package com.mellatra.bll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.mellatra.Define;
import com.mellatra.MyApplication;
import com.mellatra.SystemInfo;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.EPhoneContact;
import com.mellatra.model.EService;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.NetworkHelper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.utils.Utils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	public static final String DATABASE_NAME = "UserInfo.db";
	/**
	 * Passed to DBHelper as the whole database's version; the table's own version is tracked
	 * separately by TABLE_VERSION.
	 */
	public static final int DATABASE_VERSION = 13;
	private static final String TAG = UserInfo.class.getSimpleName();
	/**
	 * volatile makes the double-checked locking in getInstance safe, so another thread never sees
	 * a partly constructed instance.
	 */
	private static volatile UserInfo m_Instance;
	/**
	 * Static avatar cache keyed by user id and shared by every instance; getUserHead guards it
	 * with the class lock and clears it entirely once it holds more than 100 entries.
	 */
	@SuppressLint("UseSparseArrays")
	public static final Map<Integer, Drawable> m_Faces = new HashMap<Integer, Drawable>();
	private final String DATABASE_TABLE = "UserInfo";
	/**
	 * Compared with the version DBHelper stored for this table; changing it makes the next
	 * construction run CreateTable again.
	 */
	private final int TABLE_VERSION = 11;
	/**
	 * Not held open between calls: every query method opens it through OpenDB and closes it
	 * through CloseDB in a finally block.
	 */
	private SQLiteDatabase db;
	private Context mContext;
	public DBHelper dbHelper;
	private SystemInfo systeminfo;
	private MyApplication app;
	private HttpUtils httpUtils;

	/**
	 * Ensures the table before any query can run; if the application context is not a
	 * MyApplication, the cast fails, is logged, and app stays null.
	 */
	public UserInfo(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null,
				DATABASE_VERSION);
		CreateTable();
		systeminfo = SystemInfo.getInstance(context);
		httpUtils = HttpUtils.getInstance(context);
		try {
			app = (MyApplication) mContext.getApplicationContext();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Double-checked locking: only the first caller's context is used to build the instance, and
	 * later calls ignore their argument.
	 */
	public static UserInfo getInstance(Context context) {
		if (m_Instance == null) {
			synchronized (UserInfo.class) {
				if (m_Instance == null) {
					m_Instance = new UserInfo(context);
				}
			}
		}
		return m_Instance;
	}

	/**
	 * 创建数据表INFO
	 */
	public void CreateTable() {
		// Takes the same monitor as the data methods, so a schema change cannot interleave with a
		// query.
		synchronized (UserInfo.class) {
			try {
				// The new version is stored only after CreateTable reports success, so a failed
				// creation is attempted again on the next construction.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EUserInfo.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 打开数据库
	 */
	public void OpenDB() {
		// Reopens only when there is no handle or it was closed, which CloseDB does after every
		// query.
		if (db == null || !db.isOpen()) {
			db = dbHelper.get();
		}
	}

	/**
	 * 关闭数据库
	 */
	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	/**
	 * 插入一段信息
	 * 
	 * @param model
	 *            信息
	 */
	public void Add(EUserInfo model) {
		synchronized (UserInfo.class) {
			Helper.Debug(TAG, "添加数据" + model.UserID);
			dbHelper.CreateItem(model);
			Helper.Debug(TAG, "添加成功");
		}
	}

	/**
	 * 更新信息
	 * 
	 * @param model
	 * @param Condition
	 * @param Fields
	 * @param Reject
	 */
	public void Update(EUserInfo model, String Condition, String Fields,
			String Reject) {
		synchronized (UserInfo.class) {
			Helper.Debug(TAG, "更新数据" + model.UserID);
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
			Helper.Debug(TAG, "更新成功");
			// Logs the model and then re-reads the row through getItem; getItem takes the same
			// class lock, which is allowed because Java monitors are reentrant.
			Helper.Debug(TAG, new Gson().toJson(model));
			Helper.Debug(TAG, new Gson().toJson(getItem(model.UserID)));
		}

	}

	/**
	 * 通过电信号码得到UserID
	 * 
	 * @param CellPhone
	 *            电信号码
	 * @return
	 */
	public int getUserIDByCellPhone(String CellPhone) {
		synchronized (UserInfo.class) {
			// Stays 0 when no row has this phone; when several rows match, the loop keeps the last
			// one read.
			int result = 0;
			OpenDB();
			String sql = "SELECT [UserID] FROM " + DATABASE_TABLE
					+ " WHERE [CellPhone]=?";
			Cursor c = db.rawQuery(sql, new String[] { CellPhone });
			try {
				while (c.moveToNext()) {
					result = c.getInt(0);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CloseDB();
			}
			return result;
		}

	}

	/**
	 * 查询是否存在表数据
	 * 
	 * @param UserID
	 *            对应Id
	 * @return boolean型数据
	 */
	public boolean Exists(int UserID) {
		synchronized (UserInfo.class) {
			boolean result = false;
			OpenDB();
			String sql = "SELECT [UserID] FROM " + DATABASE_TABLE
					+ " WHERE [UserID]=?";
			try {
				Cursor c = db.rawQuery(sql, new String[] { String
						.valueOf(UserID) });
				// Any row count above zero counts as present.
				if (c.getCount() > 0) {
					result = true;
				} else {
					result = false;
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CloseDB();
			}
			return result;
		}

	}

	public void Insert(EUserInfo model) {
		// Ids below 1 are ignored, so a model without a server id never reaches the table.
		// Existing rows are updated, new ones added, each stamped with the current date.
		if (model.UserID >= 1) {
			model.LastUpdated = TimeHelper.getDate();
			if (Exists(model.UserID)) {
				Update(model, "", "", "");
			} else {
				Add(model);
			}
		}
	}

	/**
	 * 获取用户的性别
	 * 
	 * @param Gender
	 *            性别
	 * @return 字符串
	 */
	public String getGender(int Gender) {
		String[] values = mContext.getResources().getStringArray(
				R.array.user_gender_values);
		// Out-of-range codes fall back to the first entry; for example, Gender 5 with a three-item
		// array returns values[0].
		if (Gender >= 0 && Gender < values.length) {
			return values[Gender];
		}
		return values[0];

	}

	/**
	 * 获取用户ID
	 * 
	 * @param model
	 *            信息
	 * @return 整型
	 */
	public int getUserID(EUserInfo model) {
		if (model == null) {
			return 0;
		}
		// A positive BUserID takes priority: UserID 12 with BUserID 30 gives 30, while BUserID 0
		// gives 12.
		if (model.BUserID > 0) {
			return model.BUserID;
		}
		return model.UserID;
	}

	/**
	 * 获取用户ID
	 * 
	 * @param UserID
	 *            对应的ID
	 * @return 整型
	 */
	public int getUserID(int UserID) {
		// Falls back to the id passed in when there is no local row for it.
		EUserInfo model=getItem(UserID);
		if (model!=null) {
			return getUserID(model);
		}
		return UserID;
	}

	/**
	 * 获取用户的真实姓名
	 * 
	 * @param model
	 *            信息
	 * @return String型数据
	 */
	public String getName(EUserInfo model) {
		if (model == null) {
			return "-";
		}
		return model.RealName;
	}

	/**
	 * 获取用户的真实姓名
	 * 
	 * @param UserID
	 *            对应的Id 信息
	 * @return String型数据
	 */
	public String getRealName(int UserID) {
		// Locks dbHelper here, and getItem then also takes the class lock.
		synchronized (dbHelper) {
			return getRealName(getItem(UserID));
		}
	}

	public String getRealName(EUserInfo model) {
		if (model == null) {
			return "-";
		}
		return model.RealName;
	}

	public String getNickName(int UserID) {
		EUserInfo model = getItem(UserID);
		return getNickName(model);
	}

	public String getNickName(EUserInfo item) {
		if (item == null) {
			return "-";
		}
		return item.RealName;
	}

	/**
	 * 获取邮箱
	 * 
	 * @param UserID
	 *            对应的Id
	 * @return String型数据
	 */
	public String getEmail(int UserID) {
		EUserInfo model = getItem(UserID);
		if (model == null) {
			return "";
		}
		return model.Email;
	}

	/**
	 * 获取数据中的信息
	 * 
	 * @param UserID
	 *            对应的ID
	 * @return EUserInfo 类型
	 */
	public EUserInfo getItem(int UserID) {
		synchronized (UserInfo.class) {
			OpenDB();
			// Remains null when no row matches, which the name getters turn into "-" and getEmail
			// into "".
			EUserInfo model = null;
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [UserID]=?";
			try {
				Cursor c = db.rawQuery(Sql,
						new String[] { String.valueOf(UserID) });
				while (c.moveToNext()) {
					model = new EUserInfo(c);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CloseDB();
			}
			return model;
		}
	}

	public EUserInfo getRemoteItem(int UserID) {
		return getRemoteItem(UserID, null);
	}

	/**
	 * Posts the id to Account/GetInfo; if the response is not valid JSON, the result is null
	 * instead of a model.
	 */
	public EUserInfo getRemoteItem(int UserID, EMessage msg) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		EUserInfo info;
		try {
			JSONObject json = new JSONObject(HttpHelper.invoke("Account",
					"GetInfo", true, data));
			if (json != null) {
				new EMessage(json);
			}
			info = new EUserInfo(json);

		} catch (JSONException e) {
			info = null;
			e.printStackTrace();
		}
		return info;
	}

	public EMessage setRemoteItem(EUserInfo model, String Fields) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		try {
			// If reflection over the model fails, data stays an empty list, so only UserID and
			// _Fields are sent.
			data = HttpHelper.toPostData(model, Fields);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		data.add(new BasicNameValuePair("_Fields", Fields));

		EMessage message = null;
		// Returns null when the response cannot be parsed as JSON.
		try {
			message = new EMessage(new JSONObject(HttpHelper.invoke("Account",
					"SetInfo", true, data)));
		} catch (JSONException e) {
			message = null;
			e.printStackTrace();
		}
		return message;
	}

	public EMessage setDefTelephone(int UserID, String DefTelephone,
			int ContactID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		data.add(new BasicNameValuePair("DefTelephone", DefTelephone));
		data.add(new BasicNameValuePair("ContactID", String.valueOf(ContactID)));
		EMessage message = null;
		try {
			// Returns null when the response cannot be parsed as JSON.
			message = new EMessage(new JSONObject(HttpHelper.invoke("Account",
					"setDefTelephone", true, data)));
		} catch (JSONException e) {
			message = null;
			e.printStackTrace();
		}
		return message;
	}

	/**
	 * 查找用户信息
	 * 
	 * @param Keyword
	 *            查找的关键字
	 */
	public EUserInfo Search(String Keyword) {
		String Condition = "";
		TextHelper.ObjectHolder obj = new TextHelper.ObjectHolder();
		// CellPhone
		if (RegExp.isMobileNO(Keyword)) {
			Condition = DBHelper.JoinSqlCondition(Condition,
					"CellPhone=?");
		}
		// UserID
		else if (TextHelper.TryParseInt32(Keyword, obj) && obj.Int32 > 0) {
			Condition = DBHelper.JoinSqlCondition(Condition,
					"UserID=?");
		}
		// Email
		else if (RegExp.isEmail(Keyword)) {
			Condition = DBHelper.JoinSqlCondition(Condition,
					"Email=?");
		}
		// UserName
		else {
			Condition = DBHelper.JoinSqlCondition(Condition,
					"UserName=?");
		}

		// The condition holds a single placeholder, bound to Keyword below; the SQL is built
		// outside the lock and only the query runs under it.
		String Sql = "SELECT * FROM [" + DATABASE_TABLE + "] WHERE "
				+ Condition;
		Helper.Debug(TAG, Sql);
		EUserInfo model = null;
		synchronized (UserInfo.class) {
			OpenDB();
			try {
				Cursor c = db.rawQuery(Sql, new String[] { Keyword });
				while (c.moveToNext()) {
					model = new EUserInfo(c);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CloseDB();
			}
			return model;
		}
	}

	/**
	 * 查找网络用户信息
	 * 
	 * @param UserID
	 * @param Keyword
	 * @return
	 */
	public JSONObject SearchRemote(int UserID, String Keyword) {
		// Returns null when the response cannot be parsed as JSON.
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("Keyword", Keyword));
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		JSONObject json = null;
		try {
			json = new JSONObject(HttpHelper.invoke("Friend", "Search", true,
					list));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public Drawable getUserHead(int UserID) {
		synchronized (UserInfo.class) {
			// The check runs before adding, so the cache can reach 101 entries: at size 100
			// nothing is cleared and one more is added, and the next call clears it.
			if (m_Faces.size() > 100) {
				m_Faces.clear();
			}
			Helper.Debug(TAG, "加载头像" + UserID);
			Drawable drawable = null;
			if (m_Faces.containsKey(UserID)) {
				drawable = m_Faces.get(UserID);
			}
			// Misses load users/<UserID>/face.png under the app data path; a missing file or a
			// failed decode is not cached, so it is tried again on every call.
			if (drawable == null) {
				File face = new File(Helper.getDataPath(mContext, "users"),
						UserID + "/face.png");
				Helper.Debug(TAG, "加载头像" + face.toString());
				if (face.exists()) {
					Helper.Debug(TAG, "文件存在");
					drawable = DrawingHelper.fileToDrawable(
							mContext.getResources(), face.toString());
					if (drawable != null) {
						Helper.Debug(TAG, "成功");
						if (m_Faces.containsKey(UserID)){
							m_Faces.remove(UserID);
						}
						m_Faces.put(UserID, drawable);
					} else {
						Helper.Debug(TAG, "失败");
					}
				} else {
					Helper.Debug(TAG, "文件不存在");
				}
			}
			return drawable;
		}
	}

	/**
	 * Static, so at most one retry task is shared by all callers of SendInfoToServer.
	 */
	private static TimerTask timerTask;
	private static final Timer timer = new Timer();

	/**
	 * 发送client信息到服务器
	 * 
	 * @param context
	 * @param UserID
	 * @param RegID
	 */
	public static void SendInfoToServer(final Context context,
			final long UserID, final String RegID) {
		// Until ApiCache has the endpoint, it schedules one repeating task (first run after 100
		// ms) that calls this method again. Once the URI is present, it cancels the task and posts
		// the device details.
		String uri = ApiCache.getInstance(context).getUri("mobileterminal_add");
		if (TextUtils.isEmpty(uri)) {
			// 接口地址尚未取得，每5秒重试一次
			if (timerTask == null) {
				timerTask = new TimerTask() {
					public void run() {
						SendInfoToServer(context, UserID, RegID);
					}
				};
				timer.schedule(timerTask, 100, 5000);
			}
			Helper.Debug(TAG, "等待接口数据");
		} else {
			// Cancels the retry only once the URI is available, so the call that finally sends
			// also stops the timer.
			if (timerTask != null) {
				timerTask.cancel();
				timerTask = null;
			}
			Helper.Debug(TAG, "开始提交客户端信息");
			// The TelephonyManager identifier getters need the phone-state permission, and
			// getSubscriberId returns null when there is no SIM.
			TelephonyManager mTm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			RequestParams data = new RequestParams();
			data.put("userid", UserID);
			data.put("regId", RegID);
			data.put("imei", mTm.getDeviceId());
			data.put("imsi", mTm.getSubscriberId());
			data.put("model", Build.MODEL);
			data.put("brand", Build.BRAND);
			data.put("mobileNumber", mTm.getLine1Number());
			data.put("isWifi", NetworkHelper.isWifiConnected(context));

			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			data.put("width", dm.widthPixels);
			data.put("height", dm.heightPixels);
			data.put("densityDpi", dm.densityDpi);
			// The build version code and version name come from the package's own PackageInfo.
			PackageInfo pi = Helper.getPackageInfo(context,
					context.getPackageName());
			data.put("packageName", context.getPackageName());
			data.put("appVer", pi.versionCode);
			data.put("appVersion", pi.versionName);
			data.put("osVer", android.os.Build.VERSION.SDK_INT);
			data.put("osVersion", Build.VERSION.CODENAME);
			HttpUtils.getInstance(context).post("", uri, data, true, null);
		}
	}

	/**
	 * 启动线程发送信息
	 * 
	 * @param UserID
	 */
	public static void SendInfoThread(final Context context, final int UserID,
			final String RegID) {
		// Runs SendInfo on a new thread, so the caller gets no result and failures are only logged
		// there.
		Log.d(TAG, "SendInfoThread");
		new Thread() {
			public void run() {
				SendInfo(context, UserID, RegID);
			}
		}.start();
	}

	/**
	 * 发送用户设备信息
	 * 
	 * @param context
	 * @param UserID
	 */
	public static void SendInfo(final Context context, final int UserID, final String RegID) {
		// Builds one JSON body and posts it to the configured API URL with method RegDevice; a
		// JSONException is logged and nothing is sent.
		Log.d(TAG, "SendInfo");
		try {
			TelephonyManager mTm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			JSONObject json = new JSONObject();
			json.put("UserID", UserID);
			json.put("RegID", RegID);
			json.put("IMEI", mTm.getDeviceId());
			json.put("IMSI", mTm.getSubscriberId());
			json.put("MODEL", Build.MODEL);
			json.put("BRAND", Build.BRAND);
			json.put("MobileNumber", mTm.getLine1Number());
			json.put("IsWifi", NetworkHelper.isWifiConnected(context));

			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);
			json.put("Width", dm.widthPixels);
			json.put("Height", dm.heightPixels);
			json.put("densityDpi", dm.densityDpi);
			PackageInfo pi = Helper.getPackageInfo(context,
					context.getPackageName());
			json.put("PackageName", context.getPackageName());
			json.put("AppVer", pi.versionCode);
			json.put("AppVersion", pi.versionName);
			json.put("OSVer", android.os.Build.VERSION.SDK_INT);
			json.put("OSVersion", Build.VERSION.CODENAME);
			HttpHelper.Post(com.mellatra.Config.getApiUrl()
					+ "account?method=RegDevice", json);
		} catch (JSONException e) {
			e.printStackTrace();
			Helper.Debug(TAG, e.getMessage());
		}
	}

	/**
	 * 发送用户设备信息
	 * 
	 * @param context
	 * @param UserID
	 */
	public static EMessage SendInfo(final Context context, final int UserID,
			final String Data, final String SystemInfo) {
		// Sends as name/value pairs to Account/SendDeviceInfo; unlike most calls here, a parse
		// failure returns an empty EMessage, never null.
		EMessage msg;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		list.add(new BasicNameValuePair("DeviceTag", "2"));
		list.add(new BasicNameValuePair("Data", Data));
		list.add(new BasicNameValuePair("SystemInfo", SystemInfo));

		PackageInfo pi = Helper.getPackageInfo(context, Helper.PackageName);
		list.add(new BasicNameValuePair("DeviceID", Data));
		list.add(new BasicNameValuePair("AppVer", String.valueOf(pi.versionCode)));
		list.add(new BasicNameValuePair("AppVersion", String
				.valueOf(pi.versionName)));
		list.add(new BasicNameValuePair("OSVer", String
				.valueOf(Helper.ApiVersion)));
		list.add(new BasicNameValuePair("OSVersion", Build.VERSION.CODENAME));
		try {

			TelephonyManager mTm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = mTm.getDeviceId();
			String imsi = mTm.getSubscriberId();
			String mtype = Build.MODEL;
			String mtyb = Build.BRAND;
			String numer = mTm.getLine1Number();
			boolean IsWifi = NetworkHelper.isWifiConnected(context);

			// The carrier label is chosen from the IMSI prefix: a null IMSI or an unlisted prefix
			// leaves it empty, and one that starts with "46001" gets the second label.
			String MNO = "";
			if (imsi == null) {
				// 无SIM卡
			} else if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
				MNO = "中国移动";
			} else if (imsi.startsWith("46001")) {
				MNO = "中国联通";
			} else if (imsi.startsWith("46003")) {
				MNO = "中国电信";
			}

			WindowManager wm = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics dm = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(dm);

			list.add(new BasicNameValuePair("IMEI", imei));
			// The Equipment value is JSON text built by String.format and URL-encoded as UTF-8. If
			// encoding throws, IMEI has already been added but Equipment is omitted.
			list.add(new BasicNameValuePair("Equipment", URLEncoder
					.encode(String
							.format("{\"IMEI\":\"%1$s\",\"IESI\":\"%2$s\",\"MODEL\":\"%3$s\",\"BRAND\":\"%4$s\",\"Number\":\"%5$s\",\"Wifi\":%6$s,\"MNO\":\"%7$s\",\"Width\":%8$s,\"Height\":%9$s,\"densityDpi\":%10$s,\"ApiVersion\":%11$s}",
									imei, imsi, mtype, mtyb, numer, IsWifi,
									MNO, dm.widthPixels, dm.heightPixels,
									dm.densityDpi, Helper.ApiVersion), "utf-8")));
		} catch (UnsupportedEncodingException e) {

		}

		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Account",
					"SendDeviceInfo", list)));
		} catch (JSONException e) {
			msg = new EMessage();
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * 获取设备信息
	 * 
	 * @param context
	 * @return
	 */
	public static String getDeviceInfo(Context context) {
		// Gathers the same fields as the Equipment value above but returns them as
		// semicolon-separated text; Width, Height and densityDpi use "=" while the rest use ":".
		TelephonyManager mTm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String imei = mTm.getDeviceId();
		String imsi = mTm.getSubscriberId();
		String mtype = Build.MODEL;
		String mtyb = Build.BRAND;
		String numer = mTm.getLine1Number();
		boolean IsWifi = NetworkHelper.isWifiConnected(context);

		String MNO = "";
		if (imsi == null) {
			// 无SIM卡
		} else if (imsi.startsWith("46000") || imsi.startsWith("46002")) {
			MNO = "中国移动";
		} else if (imsi.startsWith("46001")) {
			MNO = "中国联通";
		} else if (imsi.startsWith("46003")) {
			MNO = "中国电信";
		}

		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);

		return String
				.format("IMEI:%1$s;IESI:%2$s;MODEL:%3$s;BRAND:%4$s;Number:%5$s;Wifi:%6$s;MNO:%7$s;Width=%8$s;Height=%9$s;densityDpi=%10$s;ApiVersion:%11$s",
						imei, imsi, mtype, mtyb, numer, IsWifi, MNO,
						dm.widthPixels, dm.heightPixels, dm.densityDpi,
						Helper.ApiVersion);
	}

	public EMessage CheckToken(int UserID) {
		EMessage msg = null;
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		// The token sent is the IMEI reported by SystemInfo; a reply that cannot be parsed leaves
		// the result null.
		data.add(new BasicNameValuePair("Token", systeminfo.getIMEI()));
		try {
			msg = new EMessage((new JSONObject(HttpHelper.invoke("Account",
					"CheckToken", data))));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	public static void CheckCookie(final Context context, final int UserID) {
		Helper.Debug(TAG, "检查ＣＯＯＫＩＥ");
		// Runs on a new thread and stores the reply's Data as SessionID only when Code is 200 and
		// Data is non-empty; commit writes the preference synchronously on that thread.
		new Thread() {
			public void run() {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
				try {
					EMessage msg = new EMessage(new JSONObject(HttpHelper
							.invoke("Account", "Login", data)));
					if (msg != null && msg.Code == HttpStatus.SC_OK
							&& !TextUtils.isEmpty(msg.Data)) {
						SharedPreferences user_shp = context
								.getSharedPreferences("UserInfo",
										Context.MODE_PRIVATE);
						user_shp.edit().putString("SessionID", msg.Data)
								.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public List<EPhoneContact> CheckCellPhone(int UserID, String CellPhone) {
		List<EPhoneContact> result = new ArrayList<EPhoneContact>();
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		list.add(new BasicNameValuePair("CellPhone", CellPhone));
		// Any JSON error ends the loop quietly, so the result holds the items parsed so far
		// (possibly none) and is never null.
		try {
			JSONArray array = new JSONArray(HttpHelper.invoke("Account",
					"CheckCellPhone", list));

			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				result.add(new EPhoneContact(item));
			}
		} catch (JSONException e) {
		}
		return result;
	}

	public void Insert(JSONObject json) {
		if (json != null) {
			// Existing rows are updated with only the listed server-supplied columns as Fields,
			// the same way getBalance passes UserMoney alone; new rows are added whole. A null
			// JSON or an id below 1 is ignored.
			EUserInfo model = new EUserInfo(json);
			if (model.UserID >= 1) {
				model.LastUpdated = TimeHelper.getDate();
				if (Exists(model.UserID)) {
					Update(
							model,
							"",
							"Status,UserRole,UserType,DefTelephone,CellPhone,UserName,RealName,NickName,advisorid,userRankTitle,vipExpiry,voucherMoney,voucherExpiryMoney",
							"");
				} else {
					Add(model);
				}
			}
		}

	}

	public void getBaseData(int UserID) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		JSONObject json;
		try {
			// The response must hold a UserInfo object and a Telephone array; the user is stored
			// first, and a missing key throws, which skips the telephone step.
			String tmp = HttpHelper.invoke("Client", "getBaseData", list);
			json = new JSONObject(tmp);
			Insert(json.getJSONObject("UserInfo"));
			new UserTelephone(mContext).Insert(json.getJSONArray("Telephone"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public float getUserMoney(int UserID) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		// -1 means no value: it is returned when UserMoney is missing or null or the response is
		// not JSON; for example, {"UserMoney":"12.5"} gives 12.5f.
		float result = -1.0f;
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		try {
			String tmp = HttpHelper.invoke("Account", "getUserMoney", list);
			JSONObject json = new JSONObject(tmp);

			if (!json.isNull("UserMoney")) {
				result = Float.parseFloat(json.getString("UserMoney"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public EUserInfo getUserMoney1(int UserID) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		// Always returns a model; the voucher fields are read only when UserMoney is present,
		// otherwise they keep EUserInfo's defaults.
		EUserInfo usermodel = new EUserInfo();
		try {
			String tmp = HttpHelper.invoke("Account", "getUserMoney", list);
			JSONObject json = new JSONObject(tmp);

			if (!json.isNull("UserMoney")) {
				usermodel.UserMoney = JsonUtils.getDouble(json, "UserMoney");
				usermodel.voucherMoney = JsonUtils
						.getDouble(json, "voucherMoney");
				usermodel.voucherExpiryMoney = JsonUtils.getDouble(json,
						"voucherExpiryMoney");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return usermodel;
	}

	public JSONObject getBalance(int UserID) {
		JSONObject json = null;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		try {
			String tmp = HttpHelper.invoke("Client", "getBalance", list);
			json = new JSONObject(tmp);
			// Writes the balance into the local row through a model carrying only UserID and
			// UserMoney, then saves each entry of Services through Service.
			if (json != null) {
				EUserInfo model = new EUserInfo();
				model.UserID = UserID;
				model.UserMoney = JsonUtils.getDouble(json, "UserMoney");
				Update(model, "", "UserMoney", "");
				if (!json.isNull("Services")) {
					JSONArray array = json.getJSONArray("Services");
					Service service = new Service(mContext);
					for (int i = 0; i < array.length(); i++) {
						json = array.getJSONObject(i);
						EService st = new EService(json);
						service.Insert(st);
					}
				}
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public EMessage doRecharge(int UserID, String SN) {
		EMessage msg = null;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		list.add(new BasicNameValuePair("SN", SN));
		try {
			// Returns null when the response cannot be parsed as JSON.
			String tmp = HttpHelper.invoke("Client", "doRecharge", true, list);
			msg = new EMessage(new JSONObject(tmp));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	public EMessage MakeRechargeOrder(int UserID, String Remarks) {
		EMessage msg = null;
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		list.add(new BasicNameValuePair("Remarks", Remarks));
		try {
			// Returns null when the response cannot be parsed as JSON.
			String tmp = HttpHelper.invoke("Account", "MakeRecharge", true,
					list);
			msg = new EMessage(new JSONObject(tmp));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return msg;
	}

	public void AutoLogin() {
		final SharedPreferences user_shp = mContext.getSharedPreferences("UserInfo",
				Context.MODE_PRIVATE);

		String account = user_shp.getString("account", "");
		String password = user_shp.getString("password", "");
		// Defaults to 3 when no account type was saved.
		Integer accountType = user_shp.getInt("accountType", 3);

		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
			// 没有的话，跳转到登录界面
			goToLogin();
		} else {
			RequestParams data = new RequestParams();
			data.put("account", account);
			data.put("password", password);
			data.put("accountType", accountType);
			data.put("appver", Helper.getPackageInfo(mContext).versionCode);
			// The request is asynchronous, so AutoLogin returns before the outcome. A 200 reply
			// with a positive id is stored locally and in preferences, and a failed preference
			// save logs out; a 200 reply without a positive id changes nothing, and any other code
			// or failure logs out.
			httpUtils.get("dologin", data, new ResponseHandler() {
				@Override
				public void onSuccess(Response response, String responseBody) {
					if (response.getCode() == HttpStatus.SC_OK) {
						EUserInfo usermodel = new EUserInfo(
								response.getResult());
						if (usermodel.UserID > 0) {
							Helper.Debug(TAG, "autologin"
									+ usermodel.toString());
							Insert(usermodel);
							if (!usermodel.Save(user_shp)) {
								// 保存用户信息不成功，跳转到登录界面
								goToLogin();
							}
						}
					} else {
						goToLogin();
					}
				}

				@Override
				public void onFailure(int statusCode,
						Header[] headers, byte[] responseBody,
						Throwable error) {
					goToLogin();
				}

			});
		}
	}
	/**
	 * 跳转到登录界面
	 */
	private void goToLogin() {
		// Logs out through the application with MSG_LOGOUT.
		app.Logout(Define.MSG_LOGOUT);
	}
	/**
	 * 设置用户认证信息
	 * @param model
	 */
	private void setUserAuth(EUserInfo model) {
		// Ids of 0 or below are ignored. Every valid user goes into the local table; a guest only
		// has its id saved, while other users are saved in full and become the application's
		// current user.
		if (model.UserID > 0) {
			Insert(model);
			SharedPreferences user_shp = mContext.getSharedPreferences("UserInfo",
					Context.MODE_PRIVATE);
			if (model.isGuest()) {
				Utils.saveGuestUserId(user_shp, model.UserID);
			} else {
				model.Save(user_shp);
				if (app != null) {
					app.setUserID(model.UserID);
				}
			}
		}
	}
	/**
	 * Shared by both Auth overloads and by the follow-up requests below, so every step of a
	 * chained login ends in the same success handling.
	 */
	private ResponseHandler authHandler=new ResponseHandler() {
		@Override
		public void onSuccess(Response response, String res) {
			Helper.Debug(TAG, "验证信息返回");
			int code = response.getCode();
			try {
				// Replies other than 200 are dropped without any message.
				if (code == HttpStatus.SC_OK) {
					JSONObject json = new JSONObject(response.getResult());
					// When userBase is present, the user record comes from it and the whole result
					// is also parsed as an ELawyer and stored; otherwise the whole result is the
					// user.
					if (!json.isNull("userBase")) {
						Helper.Debug(TAG, "保存律师数据");
						EUserInfo user = new EUserInfo(json.getJSONObject("userBase")
								.toString());
						setUserAuth(user);
						ELawyer law = new ELawyer(response.getResult());
						Lawyer.getInstance(mContext).Insert(law);
					} else {
						Helper.Debug(TAG, "保存用户数据");
						setUserAuth(new EUserInfo(response.getResult()));
					}
					app.SendMessage(Define.HANDLER_HOME, Define.MSG_LOGON_SUCCESS);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onNext(Next next) {

			// A Next reply is followed with a GET on its URI; if that reply is a Next again,
			// doNext runs it with authHandler, so the chain returns here.
			httpUtils.get("auth", next.getUri(), null, true, new ResponseHandler() {
				@Override
				public void onNext(Next next) {
					// 进行第三次请求
					httpUtils.doNext(next, null, authHandler);
				}

			});
		}
	};
	public void Auth(final Next next, String account, String password,
			int accountType) {
		Helper.Debug(TAG, "Next验证用户");
		RequestParams rp = RequestParams.getInstance().put("account", account)
				.put("password", password).put("accountType", accountType);
		// The HTTP method comes from the Next link and is compared ignoring case; any value other
		// than "post" sends a GET.
		if (next.getHref().getMethod().equalsIgnoreCase("post")) {
			httpUtils.post("auth", next.getUri(), rp, true, authHandler);
		} else {

			httpUtils.get("auth", next.getUri(), rp, true, authHandler);
		}

	}

	public void Auth(String parent, Api api, String account, String password,
			int accountType) {
		// A null api does nothing: no request is sent and no callback runs.
		if (api != null) {
			HttpUtils http = HttpUtils.getInstance(mContext);
			Helper.Debug(TAG, "Apis验证用户");
			RequestParams rp = RequestParams.getInstance().put("account",
					account).put("password", password).put("accountType",
							accountType);
			if (api.getMethod().equalsIgnoreCase("post")) {
				http.post(parent, api.getUri(), rp, true,
						authHandler);
			} else {

				http.get(parent, api.getUri(), rp, true, authHandler);
			}
		}
	}
}
