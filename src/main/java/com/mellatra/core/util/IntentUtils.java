/*
 * Reads Intent extras of any stored type by turning them into text first and then parsing that
 * text. The typed getters return their default when the intent, its extras or the key is missing.
 */
package com.mellatra.core.util;

import android.content.Intent;

public class IntentUtils {

	public static Long getLong(Intent intent, String key) {
		return getLong(intent, key, 0L);
	}

	public static Long getLong(Intent intent, String key, Long defVal) {
		Long result = defVal;
		// Because the extra is read as text, an int extra 5 becomes "5" and then Long 5.
		// Non-numeric text throws NumberFormatException instead of returning the default.
		String tmp = getString(intent, key);
		if (!android.text.TextUtils.isEmpty(tmp)) {
			result = Long.valueOf(tmp);
		}
		return result;
	}

	public static Integer getInteger(Intent intent, String key) {
		return getInteger(intent, key, 0);
	}

	public static Integer getInteger(Intent intent, String key, Integer defVal) {
		Integer result = defVal;
		String tmp = getString(intent, key);
		if (!android.text.TextUtils.isEmpty(tmp)) {
			result = Integer.valueOf(tmp);
		}
		return result;
	}

	public static Boolean getBoolean(Intent intent, String key, Boolean defVal) {
		Boolean result = defVal;
		String tmp = getString(intent, key);
		if (!android.text.TextUtils.isEmpty(tmp)) {
			// Boolean.valueOf gives true only for "true" in any letter case; any other non-empty
			// text gives false, not defVal.
			result = Boolean.valueOf(tmp);
		}
		return result;
	}

	public static String getString(Intent intent, String key) {
		String s = "";
		if (intent != null && intent.getExtras() != null) {
			Object obj = intent.getExtras().get(key);
			// A key that is present but holds null also yields "".
			s = obj == null ? "" : String.valueOf(obj);
		}
		return s;
	}

}
