// Part of the backend replacement (stubs/server): the main screen's start-up data: reference data, configs, the update file, user data.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

class Main {
	static void register(Backend b) {
		Store s = b.store;
		b.on("servicetype", "getitems", req -> Json.array(s.table("servicetypes")));
		b.on("column", "getallcolumns", req -> {
			JsonObject o = new JsonObject();
			o.add("Column", Json.array(s.table("columns")));
			o.add("LawColumn", Json.array(s.table("lawcolumns")));
			o.add("ColumnLawColumn", Json.array(s.table("columnlawcolumns")));
			return o;
		});
		// the configs asked for by key, each ConfData as the JSON text the app parses
		b.on("client", "getconfigs", req -> {
			List<String> keys = Arrays.asList(req.str("keys").split(","));
			JsonArray a = new JsonArray();
			for (JsonObject c : s.where("configs", c -> keys.contains(c.get("ConfKey").getAsString()))) {
				JsonObject o = c.deepCopy();
				o.addProperty("ConfData", c.get("ConfData").toString());
				a.add(o);
			}
			return a;
		});
		b.on("account", "getinfo", req -> {
			JsonObject user = s.find("users", "UserID", req.num("UserID"));
			return user == null ? Json.r1(404, "用户不存在") : Account.publicUser(user);
		});
		b.on("client", "getbasedata", req -> {
			long id = req.num("UserID");
			JsonObject user = s.find("users", "UserID", id);
			if (user == null)
				return Json.r1(404, "用户不存在");
			JsonObject o = new JsonObject();
			o.add("UserInfo", Account.publicUser(user));
			o.add("Telephone", Json.array(s.where("telephones", t -> t.get("UserID").getAsLong() == id)));
			return o;
		});
		// the device's push registration, one row per RegID, kept as sent
		b.on("account", "regdevice", req -> {
			JsonObject device = new JsonObject();
			req.params.forEach((k, v) -> device.addProperty(k, v));
			device.remove("method");
			s.table("devices").removeIf(d -> d.has("RegID") && d.get("RegID").getAsString().equals(req.str("RegID")));
			s.insert("devices", "DeviceID", device);
			return Json.r1(200, "");
		});
	}
}
