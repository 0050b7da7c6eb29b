// Part of the backend replacement (stubs/server): the reply shapes the app reads.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;

public class Json {
	public static final Gson gson = new Gson();

	public static JsonElement parse(String text) {
		return JsonParser.parseString(text);
	}

	/** The legacy message {Code, Message, SubCode, ItemID}, with the envelope's code and message beside them. */
	public static JsonObject r1(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("Code", code);
		o.addProperty("Message", message);
		o.addProperty("SubCode", 0);
		o.addProperty("ItemID", 0);
		o.addProperty("code", code);
		o.addProperty("message", message);
		return o;
	}

	/** The envelope {code, message, result} that core.protocol.Response reads. */
	public static JsonObject r4(int code, String message, JsonElement result) {
		JsonObject o = r1(code, message);
		o.add("result", result);
		return o;
	}

	/** A page of rows {total, pagecount, rows}; page counts from 1, and pageSize 0 means all. */
	public static JsonObject page(List<JsonObject> all, long page, long pageSize) {
		JsonObject o = new JsonObject();
		int size = pageSize > 0 ? (int) pageSize : Math.max(all.size(), 1);
		int from = (int) Math.max(0, (Math.max(page, 1) - 1) * size);
		JsonArray rows = new JsonArray();
		for (int i = from; i < Math.min(all.size(), from + size); i++)
			rows.add(all.get(i));
		o.addProperty("total", all.size());
		o.addProperty("pagecount", (all.size() + size - 1) / size);
		o.add("rows", rows);
		return o;
	}

	public static JsonArray array(List<JsonObject> rows) {
		JsonArray a = new JsonArray();
		for (JsonObject r : rows)
			a.add(r);
		return a;
	}
}
