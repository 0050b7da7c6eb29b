/*
 * Gson deserializer that turns a JSON string into a Date via TimeUtils.strToDate, and any other
 * primitive into a Date from epoch milliseconds.
 */
package com.mellatra.core.json;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.mellatra.core.util.TimeUtils;

import java.lang.reflect.Type;
import java.util.Date;

public class DateDeserializer implements JsonDeserializer<Date> {
	 @Override
	 public Date deserialize (JsonElement json, Type typeOfT,
	 JsonDeserializationContext context) throws JsonParseException {
		 // A non-primitive element, such as an object or array, makes getAsJsonPrimitive throw.
		 return json.getAsJsonPrimitive().isString() ? 
				 TimeUtils.strToDate(json.getAsJsonPrimitive().getAsString()) 
				 :new Date(json.getAsJsonPrimitive().getAsLong());
	 }
}
