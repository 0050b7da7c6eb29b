/*
 * Treats a string as true only when it equals "true" in any letter case; null, empty and any other
 * text give false.
 */
package com.mellatra.utils;

import android.text.TextUtils;

/**
 * 类型转换
 * 
 */
public class Convert {
	/**
	 * 字符串为true(不区分大小写)时为真,其它都当假
	 * @param value
	 * @return
	 */
	public static boolean toBoolean(String value) {
		return TextUtils.isEmpty(value) ? false : value
				.equalsIgnoreCase("true");
	}
}
