/*
 * Provides string and resource helpers: capitalising, reading string-array resources, integer
 * parsing without exceptions, truncation, and reading a whole file as Base64 text. The methods
 * share no state; ObjectHolder serves as an out-parameter for TryParseInt32.
 */
package com.mellatra.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class TextHelper {
	private static String TAG = TextHelper.class.getSimpleName();

	/***
	 * 大写首字母
	 * 
	 * @param s
	 * @return
	 */
	public static String toUpperCaseFirstOne(String s) {

		// s must be non-empty, since charAt(0) throws on "".
		if (Character.isUpperCase(s.charAt(0)))

			return s;

		else

			return (new StringBuilder())
					.append(Character.toUpperCase(s.charAt(0)))
					.append(s.substring(1)).toString();

	}

	/***
	 * 获取单值数组
	 * 
	 * @param context
	 * @param ResourceID
	 * @return
	 */
	public static List<String> getStringList(Context context, int ResourceID) {
		String[] _array = context.getResources().getStringArray(ResourceID);
		List<String> list = new ArrayList<String>();
		for (String s : _array) {
			list.add(s);
		}
		return list;
	}

	/**
	 * 获取数组值
	 * 
	 * @param ResourceID
	 * @param value
	 * @return
	 */
	public static String getArrayValue(Context context, int ResourceID,
			int value) {
		String[] _array = context.getResources().getStringArray(ResourceID);
		// Out-of-range indexes, negatives included, fall back to the first element, so the
		// resource array needs at least one entry; with {"a","b"}, value 5 returns "a".
		if (value >= 0 && value < _array.length)
			return _array[value];
		else
			return _array[0];
	}

	/**
	 * 尝试转换
	 * 
	 * @param str
	 * @param obj
	 * @return
	 */
	public static boolean TryParseInt32(String str, ObjectHolder obj) {
		boolean result = false;
		// On empty input or a NumberFormatException, obj.Int32 is left untouched and false is
		// returned; "12a" fails, while "-7" sets Int32 to -7.
		if (!TextUtils.isEmpty(str)) {
			try {
				obj.Int32 = Integer.parseInt(str);
				result = true;
			} catch (NumberFormatException e) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * 指定截取字符串长度
	 * 
	 * @param source
	 * @param length
	 * @return
	 */
	public static String SubString(String source, int length) {
		// With "abcdef" and length 3 the result is "abc"; a length beyond the string returns it
		// unchanged.
		if (source.length() >= length)
			return TextUtils.substring(source, 0, length);
		else
			return source;
	}

	/**
	 * 读取文件转成字符串
	 * 
	 * @param filePath
	 * @return
	 */
	public static String fileToString(String filePath) {
		File file = new File(filePath);
		Helper.Debug(TAG, "文件写成字符 " + file.getPath());
		String result = "";
		InputStream inputStream = null;
		try {
			inputStream = new FileInputStream(file);
			ByteArrayOutputStream str = new ByteArrayOutputStream();
			byte[] b = new byte[1024];
			try {
				int len;
				while ((len = inputStream.read(b, 0, b.length)) != -1) {
					str.write(b, 0, len);
				}
			} catch (IOException e) {
				Helper.Debug(TAG, e.getMessage());
				e.printStackTrace();
			}
			// The result is the file bytes Base64-encoded in lines, not the raw text; if reading
			// fails partway, the bytes read so far are still encoded.
			result = new String(Base64Coder.encodeLines(str.toByteArray()));
		} catch (FileNotFoundException e1) {
			Helper.Debug(TAG, e1.getMessage());
			e1.printStackTrace();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Helper.Debug(TAG, e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * 整形对象封装
	 */
	public static class ObjectHolder {
		public int Int32;
		public long Int64;
		public String string;
	}
}
