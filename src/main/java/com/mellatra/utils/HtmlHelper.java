package com.mellatra.utils;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlHelper {
	private static final Pattern ENTITY = Pattern.compile("&(#[0-9]+|#[xX][0-9a-fA-F]+|quot|amp|lt|gt|apos|nbsp);");

	/**
	 * Replaces HTML character entities (named and numeric) with their characters; null gives "".
	 */
	public static String HtmlDecode(String html) {
		if (TextUtils.isEmpty(html))
			return "";
		Matcher m = ENTITY.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String e = m.group(1);
			String c;
			if (e.startsWith("#x") || e.startsWith("#X"))
				c = new String(Character.toChars(Integer.parseInt(e.substring(2), 16)));
			else if (e.startsWith("#"))
				c = new String(Character.toChars(Integer.parseInt(e.substring(1))));
			else
				c = e.equals("quot") ? "\"" : e.equals("amp") ? "&" : e.equals("lt") ? "<" : e.equals("gt") ? ">"
						: e.equals("apos") ? "'" : "\u00a0";
			m.appendReplacement(sb, Matcher.quoteReplacement(c));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
