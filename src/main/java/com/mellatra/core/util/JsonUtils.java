/*
 * Converts between JSON and Java objects in two ways: a lazily built Gson with custom Date and
 * JSONObject adapters, and org.json readers that return zero, "" or a default for missing or
 * JSON-null keys. The get method resolves dotted paths through nested objects and also backs
 * getLong and the reflective Convert.toModel, which fills a model through its setters.
 */
package com.mellatra.core.util;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.mellatra.core.annotation.JsonProperty;
import com.mellatra.core.json.DateDeserializer;
import com.mellatra.core.json.DateSerializer;
import com.mellatra.core.json.JSONObjectDeserializer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	private static String TAG = JsonUtils.class.getSimpleName();
	private static Gson gson;

	JsonUtils() {
	}

	public static Gson getGson() {
		if (gson == null) {
			GsonBuilder gb = new GsonBuilder();
			gb.registerTypeAdapter(Date.class, new DateSerializer()).setDateFormat(DateFormat.LONG);
			gb.registerTypeAdapter(Date.class, new DateDeserializer()).setDateFormat(DateFormat.LONG);
			gb.registerTypeAdapter(JSONObject.class, new JSONObjectDeserializer());
			gson = gb.create();
		}
		return gson;
	}

	public static String toJson(Object obj) {
		return getGson().toJson(obj);
	}

	public static <T> T fromJson(String rawJson, Class<T> classOfT) {
		return getGson().fromJson(rawJson, classOfT);
	}

	public static <T> T fromJson(String rawJson, Type typeOfT) {
		return getGson().fromJson(rawJson, typeOfT);
	}

	/**
	 * Unlike getDouble and getInt, this and the two-argument getString accept a null json and
	 * return the default or "".
	 */
	public static String getValue(JSONObject json, String key, String defVal) throws JSONException {
		String result = defVal;
		if (json != null && !json.isNull(key)) {
			result = json.getString(key);
		}
		return result;
	}

	public static Double getDouble(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? 0d : json.getDouble(key);
	}

	/**
	 * The parent-key readers look one level down: a missing or JSON-null parent or key yields zero
	 * or "", but a parent that is not an object throws JSONException.
	 */
	public static int getInt(JSONObject json, String parent, String key) throws JSONException {
		int i = 0;
		if (!json.isNull(parent)) {
			JSONObject t = json.getJSONObject(parent);
			if (!t.isNull(key)) {
				i = t.getInt(key);
			}
		}
		return i;
	}

	public static int getInt(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? 0 : json.getInt(key);
	}

	public static String getString(JSONObject json, String parent, String key) throws JSONException {
		String s = "";
		if (!json.isNull(parent)) {
			JSONObject t = json.getJSONObject(parent);
			if (!t.isNull(key)) {
				s = t.getString(key);
			}
		}
		return s;
	}

	public static String getString(JSONObject json, String key) throws JSONException {
		String result = "";
		if (json != null && !json.isNull(key)) {
			result = json.getString(key);
		}
		return result;
	}

	public static Long getLong(JSONObject json, String key) throws JSONException {
		return getLong(json, key, 0L);
	}

	public static Long getLong(JSONObject json, String key, Long defVal) throws JSONException {
		Long result = defVal;
		// Reads through get, so the key may be a dotted path and a stored string "123" parses to
		// 123; text that is not a whole number throws NumberFormatException.
		Object obj = get(json, key);
		if (obj != null) {
			result = Long.valueOf(obj.toString());
		}
		return result;
	}

	public static Long getLong(JSONObject json, String parent, String key) throws JSONException {
		Long l = 0L;
		if (!json.isNull(parent)) {
			JSONObject t = json.getJSONObject(parent);
			if (!t.isNull(key)) {
				l = t.getLong(key);
			}
		}
		return l;
	}

	public static Float getFloat(JSONObject json, String key) throws JSONException {
		// The text is parsed as a double and rounded half-up to two decimals, so "3.14159" gives
		// 3.14; the parent-key overload below does no rounding.
		return json.isNull(key) ? 0f : new BigDecimal(Double.valueOf(json.getString(key))).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue();
	}

	public static float getFloat(JSONObject json, String parent, String key) throws JSONException {
		float f = 0f;
		if (!json.isNull(parent)) {
			JSONObject t = json.getJSONObject(parent);
			if (!t.isNull(key)) {
				f = Float.valueOf(t.getString(key));
			}
		}
		return f;
	}

	public static Date getDate(JSONObject json, String key) throws JSONException {
		// The value is read as epoch milliseconds, and a zero, negative or missing value gives
		// null.
		long v = getLong(json, key);
		return v < 1 ? null : new Date(v);
	}

	public static Date getDate(JSONObject json, String parent, String key) throws JSONException {
		long v = getLong(json, parent, key);
		return v < 1 ? null : new Date(v);
	}

	public static boolean getBoolean(JSONObject json, String parent, String key) throws JSONException {
		// This reader skips the parent check, so a missing parent throws JSONException.
		JSONObject t = json.getJSONObject(parent);
		return t.isNull(key) ? false : t.getBoolean(key);
	}

	public static boolean getBoolean(JSONObject json, String key) throws JSONException {
		return json.isNull(key) ? false : json.getBoolean(key);
	}

	public static Object get(JSONObject json, String key) {
		Object o = null;
		try {
			// Works on a copy reparsed from text, so walking the path never changes the caller's
			// object.
			JSONObject result = new JSONObject(json.toString());
			// "a.b.c" splits into a, b and c. Every segment but the last must name a nested
			// object, and any missing or JSON-null segment returns null.
			String[] keys = key.split("\\.");
			for (int i = 0; i < keys.length - 1; i++) {
				if (result.isNull(keys[i]))
					return o;
				result = result.getJSONObject(keys[i]);
			}
			String k = keys.length > 0 ? keys[keys.length - 1] : key;
			if (result == null || result.isNull(k))
				return o;
			return result.get(k);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return o;
	}

	/**
	 * Builds a setter name from a field name, so "userName" gives "setUserName". Upper-casing uses
	 * English rules, so the device locale cannot change the result.
	 */
	private static String getSetName(Class<?> t, String name) {
		String result = "";
		result = "set" + name.substring(0, 1).toUpperCase(Locale.ENGLISH)
				+ name.substring(1);
		return result;
	}

	/**
	 * Searches the object's class, then each superclass below Object, and returns the first
	 * declared method with this name and exactly these parameter types. Each miss prints a stack
	 * trace, and null means no class had it.
	 */
	public static Method getDeclaredMethod(Object object, String methodName, Class<?>... parameterTypes) {
		Method method = null;
		for (Class<?> clazz = object.getClass(); clazz != Object.class; clazz = clazz.getSuperclass()) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes);
				return method;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public static class Convert {
		public static <T> T toModel(Class<? extends T> clazz, String rawJson) throws IllegalAccessException, IllegalArgumentException,
				InstantiationException, JSONException {
			return toModel(clazz, rawJson, false);
		}

		public static <T> T toModel(Class<? extends T> clazz, String rawJson, Boolean deprecated) throws IllegalAccessException,
				IllegalArgumentException, InstantiationException, JSONException {
			// Needs a no-argument constructor; only fields declared on this class itself are
			// visited.
			T result = clazz.newInstance();
			JSONObject json = new JSONObject(rawJson);
			for (Field field : result.getClass().getDeclaredFields()) {
				String name = field.getName();
				// With no JsonProperty the field name is the key. Otherwise value names the key,
				// and when deprecated is true the deprecated name wins, falling back to value when
				// empty.
				JsonProperty jp = field.getAnnotation(JsonProperty.class);
				if (jp != null) {
					if (deprecated) {
						if (!android.text.TextUtils.isEmpty(jp.deprecated())) {
							name = jp.deprecated();
						} else if (!android.text.TextUtils.isEmpty(jp.value())) {
							name = jp.value();
						}
					} else if (!android.text.TextUtils.isEmpty(jp.value())) {
						name = jp.value();
					}
				}
				Object val = get(json, name);
				if (val != null) {
					// Values are converted through their text to match the field type, so JSON 12
					// for a Long field becomes 12L; other types get the raw org.json value.
					Class<?> t = field.getType();
					if (t == Date.class) {
						val = TimeUtils.strToDate(String.valueOf(val));
					} else if (t == Float.class || t == float.class) {
						val = Float.parseFloat(String.valueOf(val));
					} else if (t == Long.class || t == long.class) {
						val = Long.parseLong(String.valueOf(val));
					} else if (t == Map.class) {
						Map<String, Object> map = new HashMap<String, Object>();
						JSONObject js = (JSONObject) val;
						for (int i = 0; i < js.length(); i++) {
							String key = js.names().getString(i);
							map.put(key, js.get(key));
						}
						val = map;
					} else if (t == Integer.class || t == int.class) {
						val = Integer.valueOf(String.valueOf(val));
					} else if (t == String.class) {
						val = String.valueOf(val);
					}
					// The setter name comes from the field name, not the JSON key, and the setter
					// must take exactly the field type. Without one the field is skipped.
					Method method = getDeclaredMethod(result, getSetName(t, field.getName()), t);
					if (method != null) {
						try {
							method.invoke(result, val);
						} catch (Exception e) {
							Log.e(TAG, "Error field name is " + field.getName());
							Log.e(TAG, "Error field name is " + val);
							e.printStackTrace();
						}
					}
				}
			}
			return result;
		}
	}

}
