// Stand-in for the Umeng share SDK's log: writes to the Android log.
package com.umeng.socialize.utils;

public class Log {
	private static final String TAG = "umeng";

	public static void d(String msg) {
		d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}
}
