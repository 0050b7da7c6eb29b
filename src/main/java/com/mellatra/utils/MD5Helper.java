package com.mellatra.utils;

import com.mellatra.core.util.MD5Utils;

public class MD5Helper {

	public static String MD5String(String str) {
		return MD5Utils.MD5String(str);
	}
}
