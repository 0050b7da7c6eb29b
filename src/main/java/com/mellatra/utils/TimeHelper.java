/*
 * Provides date formatting and parsing around one shared "yyyy-MM-dd HH:mm:ss" formatter, plus a
 * countdown split and a relative "time ago" label. The parsing methods return null on failure
 * instead of throwing. strToDate(String) tries epoch milliseconds, then the shared format, then
 * the JSON 'T' format, in that order.
 */
package com.mellatra.utils;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeHelper {
	public final static String TAG = TimeHelper.class.getSimpleName();

	// 时间格式化
	@SuppressLint("SimpleDateFormat")
	public static SimpleDateFormat DateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * 设置指定时间的倒计时
	 * 
	 * @param date
	 * @return
	 */
	public static long[] getCountdown(Date date) {
		long d = date.getTime();
		long t = getDate().getTime();
		long diff = d - t;
		// diff is split into whole days, hours, minutes and seconds by removing each larger unit
		// in turn: 90061000 ms gives {1, 1, 1, 1}. For a past date diff is negative, and because
		// long division truncates toward zero, every part comes out zero or negative.
		long day = diff / (1000 * 60 * 60 * 24);
		long hour = (diff - day * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		long minute = (diff - day * (1000 * 60 * 60 * 24) - hour
				* (1000 * 60 * 60))
				/ (1000 * 60);
		long second = (diff - day * (1000 * 60 * 60 * 24) - hour
				* (1000 * 60 * 60) - minute * (1000 * 60))
				/ 1000;
		long[] _array = new long[4];

		// 获取日历对象,date时间对象转为日历对象
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		_array[0] = day;
		_array[1] = hour;
		_array[2] = minute;
		_array[3] = second;

		return _array;
	}

	/**
	 * 获取字符串
	 * 
	 * @return
	 */
	public static String toString(Date date) {
		// A null date formats as "-", so callers can display the result directly.
		if (date == null)
			return "-";
		else
			return DateFormat.format(date);
	}

	/**
	 * 获取字符串
	 * 
	 * @return
	 */
	@SuppressLint("SimpleDateFormat")
	public static String toString(Date date, String format) {
		if (date == null)
			return "-";
		else
			return new SimpleDateFormat(format).format(date);
	}

	/**
	 * 获取当前时间
	 * 
	 * @return
	 */
	public static String getNow() {
		return DateFormat.format(new Date(System.currentTimeMillis()));
	}

	/**
	 * 获取Date实体
	 * 
	 * @return
	 */
	public static Date getDate() {
		return new java.util.Date(System.currentTimeMillis());
	}

	/**
	 * 获取Date实体
	 * 
	 * @return
	 */
	public static Date getDate(long time) {
		// Zero or negative timestamps are treated as unset and give null.
		if (time <= 0)
			return null;
		else
			return new java.util.Date(time);
	}

	/**
	 * 将Json格式时间转成Date实体
	 * 
	 * @return
	 */

	@SuppressLint("SimpleDateFormat")
	public static Date JsonToDate(String date) {
		SimpleDateFormat DateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		Date dt = null;
		try {
			dt = DateFormat.parse(date);
		} catch (ParseException e) {
		}
		return dt;
	}

	/**
	 * 将字符串转化为Date
	 * 
	 * @param format
	 *            格式
	 */
	@SuppressLint("SimpleDateFormat")
	public static Date strToDate(String format, String date) {
		SimpleDateFormat DateFormat = new SimpleDateFormat(format);
		Date dt = null;
		try {
			dt = DateFormat.parse(date);
		} catch (ParseException e) {
		}
		return dt;
	}

	/**
	 * 将字符串或Json格式时间转成Date实体
	 * 
	 * @return
	 */
	public static Date strToDate(String date) {
		Date date1 = null;
		// A numeric string is read as epoch milliseconds, so "0" becomes the epoch; other strings
		// go through the shared format first.
		if (RegExp.isNumeric(date)) {
			date1 = new Date(Long.parseLong(date));
		} else {
			try {
				date1 = DateFormat.parse(date);
			} catch (ParseException e) {
				// The 'T' pattern is tried only after the shared format fails; if it also fails,
				// the result is null.
				date1 = JsonToDate(date);
			}
		}
		return date1;
	}

	/**
	 * 计算两个时间差，返回的是的什么多久之类的值
	 * 
	 * @param startDate
	 * @return
	 */
	public static String twoDateDistance(Date startDate) {
		if (startDate == null) {
			return null;
		}
		String result = "";
		Date endDate = new Date(System.currentTimeMillis());
		long timeLong = endDate.getTime() - startDate.getTime();
		// Thresholds run from smallest to largest: under 10 s gives "刚刚", under 1 min seconds,
		// under 1 h minutes, under 24 h hours, otherwise the date alone. A start 90 minutes ago
		// gives 5400000 ms, which lands in the hour branch as "1小时前". A future start is negative
		// and shows "刚刚".
		if (timeLong < 60 * 1000) {
			if (timeLong < (10 * 1000)) {
				result = "刚刚";
			} else {
				result = timeLong / 1000 + "秒前";
			}
			return result;
		} else if (timeLong < 60 * 60 * 1000) {
			timeLong = timeLong / 1000 / 60;
			result = timeLong + "分钟前";
			return result;
		} else if (timeLong < 60 * 60 * 24 * 1000) {
			timeLong = timeLong / 60 / 60 / 1000;
			result = timeLong + "小时前";
			return result;
		} else if (timeLong < 60 * 60 * 24 * 1000) {
			timeLong = timeLong / 1000 / 60 / 60 / 24;
			result = timeLong + "天前";
			return result;
		} else {
			return toString(startDate, "yyyy-MM-dd");
		}
	}

}
