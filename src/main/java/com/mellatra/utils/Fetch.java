package com.mellatra.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.mellatra.Config;
import com.mellatra.core.util.ShareUtils;
import com.mellatra.model.ELawyerInfo;
import com.umeng.socialize.controller.UMSocialService;

import org.apache.http.NameValuePair;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class Fetch {
	public static int ApiVersion = Helper.ApiVersion;
	/** Address of the update description (update.json) on the static server. */
	public static String UpdateInfo = Config.StaticUrl + "cache/update.json";
	private static final String CHANNEL_ID = "messages";
	// Task status flags from the lowest (1) to the timeout flag (0x100)
	private static final String[] STATUS_TEXTS = { "新订单", "待受理", "已受理", "处理中", "待确认", "已完成", "已取消", "已关闭",
			"已超时" };

	public static void Debug(String tag, String msg) {
		Helper.Debug(tag, msg);
	}

	public static Object Clone(Serializable obj) {
		return Helper.Clone(obj);
	}

	public static int dip2px(Context context, float dpValue) {
		return Helper.dip2px(context, dpValue);
	}

	public static File getDataPath(Context context, String type) {
		return Helper.getDataPath(context, type);
	}

	public static File getCacheDir(Context context) {
		return Helper.getCacheDir(context);
	}

	public static PackageInfo getPackageInfo(Context context) {
		return Helper.getPackageInfo(context);
	}

	public static boolean isNetworkConnected(Context context) {
		return NetworkHelper.isNetworkConnected(context);
	}

	public static boolean isWifiConnected(Context context) {
		return NetworkHelper.isWifiConnected(context);
	}

	public static boolean isMobileConnected(Context context) {
		return NetworkHelper.isMobileConnected(context);
	}

	public static boolean isMobileNO(String value) {
		return RegExp.isMobileNO(value);
	}

	public static UMSocialService getUMSocialService(Context context, String title, String content, String url,
			int icon) {
		return ShareUtils.getUMSocialService(context, title, content, url, icon);
	}

	/**
	 * Makes the user's folder, users/&lt;UserID&gt; under the data path.
	 */
	public static void MkUserDir(Context context, int UserID) {
		File dir = getDataPath(context, "users/" + UserID);
		if (dir != null && !dir.exists())
			dir.mkdirs();
	}

	/**
	 * Posts a notification with the app icon; a tap starts the intent (none when null).
	 */
	public static void NotificationMessage(Context context, int NoticeID, String ticker, String title, String text,
			Intent intent) {
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			if (nm.getNotificationChannel(CHANNEL_ID) == null)
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "消息",
						NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context).setDefaults(Notification.DEFAULT_ALL);
		}
		int icon = context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.sym_def_app_icon).setTicker(ticker)
				.setContentTitle(title).setContentText(text).setAutoCancel(true);
		if (intent != null)
			builder.setContentIntent(PendingIntent.getActivity(context, NoticeID, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_IMMUTABLE : 0)));
		nm.notify(NoticeID, Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification());
	}

	/**
	 * Index of the lowest task status flag set among 1..0x100 (1 gives 0, 2 gives 1, 0x100 gives
	 * 8); -1 when none is set. Higher flags (0x400 and up) are ignored.
	 */
	public static int statusValue(int Status) {
		for (int i = 0; i < STATUS_TEXTS.length; i++) {
			if ((Status | (1 << i)) == Status)
				return i;
		}
		return -1;
	}

	public static String statusText(int Status) {
		int i = statusValue(Status);
		return i < 0 ? "" : STATUS_TEXTS[i];
	}

	public static List<NameValuePair> toPostData(ELawyerInfo model, String fields) throws IllegalAccessException {
		return HttpHelper.toPostData(model, fields);
	}
}
