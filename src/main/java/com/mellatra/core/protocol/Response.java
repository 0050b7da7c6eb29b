package com.mellatra.core.protocol;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The reply envelope {code, message, result, custom, apis, next}. A body that is not such an
 * object (a bare array, an empty body) gives code 0 and empty parts, so the raw body still reaches
 * the handler.
 */
public class Response {
	private int code;
	private String message;
	private JsonElement result;
	private JsonElement custom;
	private Map<String, Api> apis;
	private Next next;

	public Response() {
	}

	public Response(String json) {
		try {
			Response r = new Gson().fromJson(json, Response.class);
			if (r != null) {
				code = r.code;
				message = r.message;
				result = r.result;
				custom = r.custom;
				apis = r.apis;
				next = r.next;
			}
		} catch (Exception e) {
			// not an envelope: code 0, the caller reads the raw body
		}
	}

	public static Response fromJson(String json) {
		return new Response(json);
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/** The result as JSON text ("" when there is none); a string result is its plain value. */
	public String getResult() {
		return toText(result);
	}

	public String getCustom() {
		return toText(custom);
	}

	/** A value of the custom object, or def when there is none. */
	public String getCustom(String key, String def) {
		if (custom == null || !custom.isJsonObject())
			return def;
		JsonElement e = ((JsonObject) custom).get(key);
		return e == null || e.isJsonNull() ? def : toText(e);
	}

	public Map<String, Api> getApis() {
		if (apis == null)
			apis = new HashMap<String, Api>();
		return apis;
	}

	/** The uri the directory gives for key, or "" when it has none. */
	public String getApiUri(String key) {
		Api api = getApis().get(key);
		return api == null || api.getUri() == null ? "" : api.getUri();
	}

	public Next getNext() {
		return next;
	}

	private static String toText(JsonElement e) {
		if (e == null || e.isJsonNull())
			return "";
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}
}
