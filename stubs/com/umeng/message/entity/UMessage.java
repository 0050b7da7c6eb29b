// Stand-in for the Umeng push SDK's message: the fields of {"body":{...},"extra":{...}} (without "body", the top level).
package com.umeng.message.entity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UMessage {
	public String ticker, title, text, after_open, activity, custom;
	public Map<String, String> extra = new HashMap<String, String>();

	public UMessage(JSONObject json) {
		JSONObject body = json.optJSONObject("body");
		if (body == null)
			body = json;
		ticker = body.optString("ticker");
		title = body.optString("title");
		text = body.optString("text");
		after_open = body.optString("after_open");
		activity = body.optString("activity");
		custom = body.optString("custom");
		JSONObject ex = json.optJSONObject("extra");
		if (ex != null)
			for (Iterator<String> keys = ex.keys(); keys.hasNext();) {
				String key = keys.next();
				extra.put(key, ex.optString(key));
			}
	}
}
