/*
 * Maps a JSON string onto a new instance of a model class. Each public field is filled from a key
 * named by the field or by its JsonProperty annotation, and get resolves dotted paths, so an
 * annotation can reach a nested value.
 */
package com.mellatra.utils;

import android.text.TextUtils;

import com.mellatra.idal.JsonProperty;

import java.lang.reflect.Field;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * json转换帮助类
 */
public class JsonConvert<T> {

	private String TAG = JsonConvert.class.getSimpleName();

	/**
	 * 获取JSONObject中指定的值
	 * 
	 * @param key
	 *            点连接 如 User.Name
	 */
	public Object get(JSONObject json, String key) {
		Object result = null;
		try {
			JSONObject temp = new JSONObject(json.toString());
			// Walks every segment but the last as a nested object; for "User.Name" it enters User
			// and reads Name. A null or missing step returns null, and a non-object step throws
			// JSONException, which is logged and also gives null.
			String[] tempKey = key.split("\\.");
			for (int i = 0; i < tempKey.length - 1; i++) {
				if (temp.isNull(tempKey[i])) {
					return result;
				} else {
					temp = temp.getJSONObject(tempKey[i]);
				}
			}
			String fk = key;
			if (tempKey.length > 0) {
				fk = tempKey[tempKey.length - 1];
			}
			if (temp != null && !temp.isNull(fk)) {
				result = temp.get(fk);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	public T toModel(Class<? extends T> clazz, String rawJson)
			throws IllegalAccessException, IllegalArgumentException,
			InstantiationException, JSONException {
		T result = clazz.newInstance();
		JSONObject json = new JSONObject(rawJson);
		Field[] field = result.getClass().getFields(); // 获取实体类的所有公共属性
		for (int j = 0; j < field.length; j++) { // 遍历所有属性
			String name = field[j].getName(); // 获取属性的名字
			JsonProperty jp = field[j].getAnnotation(JsonProperty.class);
			if (jp != null && !TextUtils.isEmpty(jp.value()))
				name = jp.value();
			Object val = get(json, name);
			if (val == null)
				continue;
			// Only Date, float, String and int fields are converted; any other mismatched value
			// makes set throw IllegalArgumentException, which is logged and leaves the field
			// unset.
			Class<?> t = field[j].getType();
			if (t == Date.class) {
				val = TimeHelper.strToDate(String.valueOf(val));
			} else if (t == Float.class || t == float.class) {
				// Text that is not a number throws NumberFormatException out of toModel.
				val = Float.parseFloat(String.valueOf(val));
			} else if (t == String.class && val instanceof Number) {
				val = String.valueOf(val);
			} else if ((t == Integer.class || t == int.class) && val instanceof Number) {
				val = ((Number) val).intValue();
			}
			try {
				field[j].setAccessible(true);
				field[j].set(result, val);
			} catch (IllegalArgumentException e) {
				Helper.Debug(TAG, field[j].getName());
				e.printStackTrace();
			}
		}
		return result;
	}
}
