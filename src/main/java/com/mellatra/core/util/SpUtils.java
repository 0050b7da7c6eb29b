package com.mellatra.core.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mellatra.core.domain.UserBase;

/**
 * The signed-in account and user id, kept in the "UserInfo" preferences that the rest of the app
 * reads (UserID, account, password, RealName). The first-run flags are kept apart, in "Launch",
 * so that a logout, which clears "UserInfo", does not bring the guide back.
 */
public class SpUtils {
	private static SpUtils m_instance;
	private SharedPreferences user_shp;
	private SharedPreferences launch_shp, default_shp;

	public SpUtils(Context context) {
		user_shp = context.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		launch_shp = context.getSharedPreferences("Launch", Context.MODE_PRIVATE);
		default_shp = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static SpUtils getInstance(Context context) {
		if (m_instance == null) {
			synchronized (SpUtils.class) {
				if (m_instance == null) {
					m_instance = new SpUtils(context.getApplicationContext());
				}
			}
		}
		return m_instance;
	}

	public void put(String key, String value) {
		user_shp.edit().putString(key, value).commit();
	}

	public void put(String key, boolean value) {
		user_shp.edit().putBoolean(key, value).commit();
	}

	/** The stored value of any type, or null when there is none. */
	public Object get(String key) {
		return user_shp.getAll().get(key);
	}

	public String getString(String key, String defValue) {
		Object value = get(key);
		return value == null ? defValue : value.toString();
	}

	public String getLoginAccount() {
		return getString("account", "");
	}

	public String getLoginPassword() {
		return getString("password", "");
	}

	public void setAccountInfo(String account, String password) {
		user_shp.edit().putString("account", account).putString("password", password).commit();
	}

	public UserBase getUserBase() {
		String json = getString("UserBase", "");
		UserBase user = TextUtils.isEmpty(json) ? null : UserBase.fromJson(json);
		return user == null ? new UserBase() : user;
	}

	public void setUserBase(UserBase user) {
		user_shp.edit().putString("UserBase", JsonUtils.toJson(user)).putString("RealName", user.getRealName())
				.commit();
	}

	public void setRealName(String realName) {
		put("RealName", realName);
	}

	public Long getUserid() {
		return Long.valueOf(user_shp.getInt("UserID", 0));
	}

	public void setUserid(Long userid) {
		user_shp.edit().putInt("UserID", userid == null ? 0 : userid.intValue()).commit();
	}

	/** Forgets the signed-in user: the whole "UserInfo" store, as MyApplication.Logout does. */
	public void logout() {
		user_shp.edit().clear().commit();
	}

	/** True on the first start only; the first call records that the app has been started. */
	public boolean isFirstIn() {
		boolean first = launch_shp.getBoolean("isFirstIn", true);
		if (first)
			launch_shp.edit().putBoolean("isFirstIn", false).commit();
		return first;
	}

	/** Whether a start shows the launch page (and its sign-in check): the general setting ShowLaunch, on unless turned off. */
	public boolean isShowLaunch() {
		return default_shp.getBoolean("ShowLaunch", true);
	}
}
