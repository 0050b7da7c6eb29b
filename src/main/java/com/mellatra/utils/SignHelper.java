/*
 * Builds an MD5 request signature from request parameters given in three forms. Each overload
 * turns the parameters into "name=encodedValue&" pairs in iteration order and skips names that the
 * Reject pattern from RegExp.GetFieldRegex matches. It then lowercases the whole string, appends a
 * fixed key string and hashes the result with MD5Helper.
 */
package com.mellatra.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import com.loopj.android.http.RequestParams;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class SignHelper {

	/**
	 * 生成请求签名
	 */
	public static String MakeSign(List<NameValuePair> params) {
		return MakeSign(params, "");
	}

	/**
	 * 生成请求签名
	 */
	@SuppressLint("DefaultLocale")
	public static String MakeSign(List<NameValuePair> params, String Reject) {
		Pattern _reject = RegExp.GetFieldRegex(Reject);
		StringBuilder sb = new StringBuilder();
		for (NameValuePair item : params) {
			String _val = item.getValue();
			// Parameters with null or empty values are left out entirely, so [a=1, b=""] signs as
			// "a=1&".
			if (!TextUtils.isEmpty(_val)) {
				if (_reject == null || !_reject.matcher(item.getName()).find())
					sb.append(String.format("%1$s=%2$s&", item.getName(),
							UrlHelper.UrlEncode(_val)));
			}

		}
		Helper.Debug("MakeSign", sb.toString());
		// Lowercasing happens after URL encoding, so any uppercase in names or encoded values is
		// lowercased before hashing; the appended key is not.
		return MD5Helper.MD5String(sb.toString().toLowerCase()
				+ "YOUR_SIGN_KEY");
	}

	/**
	 * 生成请求签名
	 */
	@SuppressLint("DefaultLocale")
	public static String MakeSign(RequestParams params, String Reject) {
		String str = params.toString();
		Pattern _reject = RegExp.GetFieldRegex(Reject);
		StringBuilder sb = new StringBuilder();
		// The string form of RequestParams is split back into pairs; a segment whose value
		// contains '=' splits into three parts and is dropped by the length check below.
		String[] ss = str.split("&");
		for (String s : ss) {
			String[] _tmp = s.split("=");
			if (_tmp.length == 2) {
				if (!TextUtils.isEmpty(_tmp[1])) {
					if (_reject == null || !_reject.matcher(_tmp[0]).find())
						sb.append(String.format("%1$s=%2$s&", _tmp[0],
								UrlHelper.UrlEncode(_tmp[1])));
				}
			}
		}
		Helper.Debug("MakeSign", sb.toString());
		return MD5Helper.MD5String(sb.toString().toLowerCase()
				+ "YOUR_SIGN_KEY");
	}

	/**
	 * 生成请求签名
	 */
	public static String MakeSign(com.mellatra.core.protocol.RequestParams data, String Reject) {
		StringBuilder sb = new StringBuilder();
		Iterator<String> it = data.keySet().iterator();
		Pattern _reject = RegExp.GetFieldRegex(Reject);
		while (it.hasNext()) {
			String key = it.next();
			// Unlike the list overloads, empty values are kept here and nothing is logged; pair
			// order follows data.keySet().
			if (_reject != null && _reject.matcher(key).find())
				continue;
			sb.append(String.format("%1$s=%2$s&", key,
					UrlHelper.UrlEncode(data.getString(key))));
		}
		return MD5Helper.MD5String(sb.toString().toLowerCase(Locale.getDefault())
				+ "YOUR_SIGN_KEY");
	}
}
