/*
 * Sends page-start and page-end events to the statistics SDK only while one static switch is on,
 * which stays off until setEnable(true) is called; any Exception the SDK throws is printed, not
 * passed to the caller.
 */
package com.mellatra.core.stats;

import android.app.Activity;

import com.xiaomi.mistatistic.sdk.MiStatInterface;

public class StatInterface {

	private static boolean enable = false;

	public static void onResume(Activity context, String pageName) {
		try {
			if (isEnable())
				MiStatInterface.recordPageStart(context, pageName);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void onPause() {
		try {
			if (isEnable())
				MiStatInterface.recordPageEnd();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isEnable() {
		return enable;
	}

	public static void setEnable(boolean enable) {
		StatInterface.enable = enable;
	}

}
