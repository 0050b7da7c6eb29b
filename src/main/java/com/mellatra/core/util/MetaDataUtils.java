/*
 * Reads values from the app's manifest meta-data, loaded once when an instance is built. The
 * instance is shared through a static field that newInstance replaces and getInstance creates only
 * when it is absent.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class MetaDataUtils {

	private static MetaDataUtils m_instance;

	public static MetaDataUtils getInstance(Context context) {
		if (m_instance == null) {
			m_instance = MetaDataUtils.newInstance(context);
		}
		return m_instance;
	}

	public static MetaDataUtils newInstance(Context context) {
		synchronized (MetaDataUtils.class) {
			m_instance = new MetaDataUtils(context);
		}
		return m_instance;
	}

	private ApplicationInfo applicationInfo;

	public MetaDataUtils(Context context) {
		try {
			// If the lookup fails, the error is printed and every getter returns "" or its
			// default.
			applicationInfo = context
					.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public String getString(String name) {
		String s = (applicationInfo == null || applicationInfo.metaData == null) ? ""
				: String.valueOf(applicationInfo.metaData.get(name));
		// String.valueOf turns a missing key into the text "null", which is mapped back to ""
		// here, as is a stored value that reads "null".
		return s == null || s.equalsIgnoreCase("null") ? "" : s;
	}

	public Long getLong(String name, Long defVal) {
		String result = getString(name);
		// Text that RegExp.isNumeric rejects falls back to defVal.
		return !android.text.TextUtils.isEmpty(result) && RegExp.isNumeric(result) ? Long.parseLong(result)
				: defVal.longValue();
	}

	public Integer getInteger(String name, Integer defVal) {
		String result = getString(name);
		return !android.text.TextUtils.isEmpty(result) && RegExp.isNumeric(result) ? Integer.parseInt(result)
				: defVal.intValue();
	}

	public Boolean getBoolean(String name, Boolean defVal) {
		String result = getString(name);
		// Any non-empty text other than "true" in any case gives false, not defVal.
		return !android.text.TextUtils.isEmpty(result) ? Boolean.valueOf(result) : defVal;
	}

}
