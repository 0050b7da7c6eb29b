/*
 * Holds the WeChat Pay merchant number, app id and API key as shared static string constants.
 */
package com.mellatra.core;

public class PayConstants {

	// 商户号
	public static final String WEIXIN_MCH_ID = "YOUR_WEIXIN_MCH_ID";

	// appid
	public static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

	// 微信的API Key
	public static final String WEIXIN_API_KEY = "YOUR_WEIXIN_API_KEY";

}
