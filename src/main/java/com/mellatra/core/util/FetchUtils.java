/*
 * Formats lawyer names and opens a lawyer's detail screen. The running package decides whether
 * that screen is a named Activity of this app or a plugin started through the application's plugin
 * runner.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellatra.core.BaseApplication;
import com.mellatra.Config;

public class FetchUtils {
	private static BaseApplication app;

	/**
	 * Caches the application object on the first call; it must be a BaseApplication or the cast
	 * throws.
	 */
	private static BaseApplication getApp(Context context) {
		if (app == null) {
			app = (BaseApplication) context.getApplicationContext();
		}
		return app;
	}

	public static String getLawyerName(String s) {
		// One trailing 律师 is stripped before appending it, so the suffix appears once: "X" and
		// "X律师" both give "X律师". Null or empty input gives "".
		return android.text.TextUtils.isEmpty(s) ? "" : s.replaceAll("律师$", "") + "律师";
	}

	public static String removeLawyerTitle(String s) {
		return s.replaceAll("律师$", "");
	}

	public static void doShowLawyer(Context context, Long userid) {
		if (context.getPackageName().equals("com.mellatra.lawyer.law")) {
			Intent intent = new Intent();
			intent.setClassName(context.getPackageName(), "com.mellatra.account.LawyerDetailsActivity");
			intent.putExtra("UserID", userid);
			context.startActivity(intent);
		} else {
			Bundle data = new Bundle();
			// The plugin gets the lawyer API address with method=getitem and the user id appended
			// as query text, plus the id again as the string PrimaryKey.
			data.putString("entry", Config.getApi("lawyer") + "&method=getitem&userid=" + userid);
			data.putString("PrimaryKey", String.valueOf(userid));
			getApp(context).RunPlugins("com.mellatra.plugin.lawyer",
					"com.mellatra.plugin.lawyer.DetailActivity", data);
		}
	}
}
