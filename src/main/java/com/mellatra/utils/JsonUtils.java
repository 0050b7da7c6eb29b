/*
 * Static readers for org.json objects return a fallback (0, false, an empty string or null) when a
 * key is absent or JSON null, and a shared Gson instance handles serialising. The overloads that
 * take a parent first look the key up inside that nested object.
 */
package com.mellatra.utils;

import com.google.gson.Gson;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Shared by all callers; a Gson instance can be used from several threads.
     */
    public static Gson gson = new Gson();

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    /**
     * A missing parent gives 0 like a missing key; a parent that is not an object throws
     * JSONException.
     */
    public static int getInt(JSONObject json, String parent, String key) throws JSONException {
        int result = 0;
        if (!json.isNull(parent)) {
            JSONObject t = json.getJSONObject(parent);
            if (!t.isNull(key)) {
                result = t.getInt(key);
            }
        }
        return result;
    }

    /**
     * isNull is true for absent keys and for JSON null alike.
     */
    public static int getInt(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? 0 : json.getInt(key);
    }

    public static Double getDouble(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? 0 : json.getDouble(key);
    }

    /**
     * The only reader that also accepts a null json, returning defVal for it.
     */
    public static String getValue(JSONObject json, String key, String defVal) throws JSONException {
        return json == null || json.isNull(key) ? defVal : json.getString(key);
    }

    public static String getString(JSONObject json, String parent, String key) throws JSONException {
        String result = "";
        if (json.isNull(parent)) {
            result = "";
        } else {
            JSONObject t = json.getJSONObject(parent);
            result = t.isNull(key) ? "" : t.getString(key);
        }
        return result;
    }

    public static String getString(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? "" : json.getString(key);
    }

    public static Long getLong(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? 0 : json.getLong(key);
    }

    public static Long getLong(JSONObject json, String parent, String key) throws JSONException {
        Long result = 0l;
        if (json.isNull(parent)) {
            result = 0l;
        } else {
            JSONObject t = json.getJSONObject(parent);
            result = t.isNull(key) ? 0 : t.getLong(key);
        }
        return result;
    }

    /**
     * Reads the value as a string and parses it, so both 1.5 and "1.5" give 1.5f; non-numeric text
     * throws NumberFormatException.
     */
    public static float getFloat(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? 0 : Float.valueOf(json.getString(key));
    }

    public static float getFloat(JSONObject json, String parent, String key) throws JSONException {
        float result = 0;
        if (!json.isNull(parent)) {
            JSONObject t = json.getJSONObject(parent);
            if (!t.isNull(key)) {
                float value = Float.valueOf(t.getString(key));
                result = value;
            }
        }
        return result;
    }

    /**
     * Treats the value as epoch milliseconds; 0, negatives and a missing key all give null rather
     * than the 1970 epoch.
     */
    public static Date getDate(JSONObject json, String key) throws JSONException {
        long v = getLong(json, key);
        return v < 1 ? null : new Date(v);
    }

    public static Date getDate(JSONObject json, String parent, String key) throws JSONException {
        long v = getLong(json, parent, key);
        return v < 1 ? null : new Date(v);
    }

    /**
     * Unlike the other parent overloads, this one does not check the parent first, so a missing
     * parent throws JSONException.
     */
    public static boolean getBoolean(JSONObject json, String parent, String key) throws JSONException {
        boolean result = false;
        JSONObject t = json.getJSONObject(parent);
        result = t.isNull(key) ? false : t.getBoolean(key);
        return result;
    }

    public static boolean getBoolean(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? false : json.getBoolean(key);
    }
}
