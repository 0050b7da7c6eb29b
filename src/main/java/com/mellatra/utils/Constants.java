package com.mellatra.utils;

/**
 * 常量类
 */
public class Constants {
	/**
	 * 默认的用户ID
	 */
	public static final String GUEST_USER_ID = "guest_user_id";
}
