package com.mellatra.core.util;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class RegExp {

	/**
	 * True when the pattern is found in the value; a null value never matches.
	 */
	public static boolean Check(String pattern, String value) {
		return value != null && Pattern.compile(pattern).matcher(value).find();
	}

	/**
	 * Pattern matching any whole name of a comma-separated field list, ignoring case; null for an
	 * empty list.
	 */
	public static Pattern GetFieldRegex(String fields) {
		if (TextUtils.isEmpty(fields))
			return null;
		StringBuilder sb = new StringBuilder();
		for (String field : fields.split(",")) {
			if (field.trim().length() > 0)
				sb.append(sb.length() > 0 ? "|" : "").append(Pattern.quote(field.trim()));
		}
		return sb.length() == 0 ? null : Pattern.compile("^(" + sb + ")$", Pattern.CASE_INSENSITIVE);
	}

	/**
	 * A landline (area code, number, extension) or a mobile number.
	 */
	public static boolean IsTelephone(String value) {
		return Check("^((0\\d{2,3}-?)?\\d{7,8}(-\\d{1,6})?|[48]00-?\\d{3}-?\\d{4})$", value) || isMobileNO(value);
	}

	public static boolean isMobileNO(String value) {
		return Check("^1[3-9]\\d{9}$", value);
	}

	public static boolean isNumeric(String value) {
		return Check("^-?\\d+$", value);
	}
}
