/*
 * Reads intent extras as text, giving an empty string or a default when the intent, its extras or
 * the key are missing.
 */
package com.mellatra.utils;

import android.content.Intent;
import android.text.TextUtils;

public class IntentUtils {
	public static Integer getInteger(Intent intent, String key) {
		return getInteger(intent, key, 0);
	}

	public static Integer getInteger(Intent intent, String key, Integer defVal) {
		Integer result = defVal;
		String tmp = getString(intent, key);
		if (!TextUtils.isEmpty(tmp)) {
			// Non-integer text such as "12a" makes Integer.valueOf throw NumberFormatException.
			result = Integer.valueOf(tmp);
		}
		return result;
	}

	public static String getString(Intent intent, String key) {
		String result = "";
		if (intent != null && intent.getExtras() != null) {
			Object obj = intent.getExtras().get(key);
			result = obj == null ? "" : String.valueOf(obj);
		}
		return result;
	}

}
