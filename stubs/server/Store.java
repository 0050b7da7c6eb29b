// Part of the backend replacement (stubs/server): what the server holds, in tables of JSON rows, seeded
// from seed.json and kept in memory; files stored under their static paths.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Store {
	private final Map<String, List<JsonObject>> tables = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();

	public Store() {
		reset();
	}

	/** Forgets everything and loads the seed data again: every file of seed/, each an object of tables. */
	public synchronized void reset() {
		tables.clear();
		files.clear();
		try {
			File[] seeds = new File(Store.class.getResource("seed").toURI()).listFiles();
			Arrays.sort(seeds);
			for (File seed : seeds)
				try (Reader in = new InputStreamReader(new FileInputStream(seed), StandardCharsets.UTF_8)) {
					for (Map.Entry<String, JsonElement> t : JsonParser.parseReader(in).getAsJsonObject().entrySet())
						for (JsonElement row : t.getValue().getAsJsonArray())
							table(t.getKey()).add(row.getAsJsonObject());
				}
			// seed files (table "files"): {path, json} or {path, base64}
			for (JsonObject f : table("files"))
				putFile(f.get("path").getAsString(), f.has("json") ? f.get("json").toString().getBytes(StandardCharsets.UTF_8)
						: Base64.getDecoder().decode(f.get("base64").getAsString()));
		} catch (Exception e) {
			throw new IllegalStateException("seed data", e);
		}
	}

	public synchronized List<JsonObject> table(String name) {
		return tables.computeIfAbsent(name, k -> new ArrayList<>());
	}

	public synchronized List<JsonObject> where(String table, Predicate<JsonObject> test) {
		List<JsonObject> rows = new ArrayList<>();
		for (JsonObject row : table(table))
			if (test.test(row))
				rows.add(row);
		return rows;
	}

	/** The row whose field holds the number id, or null. */
	public synchronized JsonObject find(String table, String field, long id) {
		for (JsonObject row : table(table))
			if (row.has(field) && !row.get(field).isJsonNull() && row.get(field).getAsLong() == id)
				return row;
		return null;
	}

	/** Adds the row, giving it the next number in idField, and returns it. */
	public synchronized JsonObject insert(String table, String idField, JsonObject row) {
		long max = 0;
		for (JsonObject r : table(table))
			if (r.has(idField))
				max = Math.max(max, r.get(idField).getAsLong());
		row.addProperty(idField, max + 1);
		table(table).add(row);
		return row;
	}

	public synchronized void putFile(String path, byte[] data) {
		files.put(path, data);
	}

	public synchronized byte[] file(String path) {
		return files.get(path);
	}
}
