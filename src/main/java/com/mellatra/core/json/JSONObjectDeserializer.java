package com.mellatra.core.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads a JSON object, or a string holding one, into an org.json JSONObject. */
public class JSONObjectDeserializer implements JsonDeserializer<JSONObject> {
	@Override
	public JSONObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
			throws JsonParseException {
		String text = json.isJsonPrimitive() ? json.getAsString() : json.toString();
		try {
			return text.isEmpty() ? null : new JSONObject(text);
		} catch (JSONException e) {
			throw new JsonParseException(e);
		}
	}
}
