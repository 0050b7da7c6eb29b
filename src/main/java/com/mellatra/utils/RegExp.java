package com.mellatra.utils;

import java.util.regex.Pattern;

public class RegExp {

	public static boolean Check(String pattern, String value) {
		return com.mellatra.core.util.RegExp.Check(pattern, value);
	}

	public static Pattern GetFieldRegex(String fields) {
		return com.mellatra.core.util.RegExp.GetFieldRegex(fields);
	}

	public static boolean IsTelephone(String value) {
		return com.mellatra.core.util.RegExp.IsTelephone(value);
	}

	public static boolean isMobileNO(String value) {
		return com.mellatra.core.util.RegExp.isMobileNO(value);
	}

	public static boolean isEmail(String value) {
		return Check("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$", value);
	}

	public static boolean isNumeric(String value) {
		return com.mellatra.core.util.RegExp.isNumeric(value);
	}

	/**
	 * Inserts the tag before the extension: ("a/b.jpg", "_thumb") gives "a/b_thumb.jpg".
	 */
	public static String getTagFileName(String fileName, String tag) {
		if (fileName == null)
			return null;
		int dot = fileName.lastIndexOf('.');
		return dot > fileName.lastIndexOf('/') ? fileName.substring(0, dot) + tag + fileName.substring(dot)
				: fileName + tag;
	}
}
