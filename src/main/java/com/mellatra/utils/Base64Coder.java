package com.mellatra.utils;

import android.util.Base64;

public class Base64Coder {

	/**
	 * Base64 of the bytes, broken into lines of 76 characters.
	 */
	public static byte[] encodeLines(byte[] in) {
		return Base64.encode(in, Base64.DEFAULT);
	}
}
