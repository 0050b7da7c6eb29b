// Part of the backend replacement (stubs/server): the other versions' screens: the document library and the pickers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

class Other {
	static void register(Backend b) {
		Store s = b.store;
		// the document library (api/media): the upload form's config, a new document, its file, the user's list
		b.on("media", "getconfig", req -> {
			if (s.find("users", "UserID", req.num("userid")) == null)
				return Json.r1(404, "用户不存在");
			JsonObject model = new JsonObject(), o = Json.r1(200, "");
			model.add("tip", s.table("docconfig").get(0).get("tip"));
			model.addProperty("uppath", "http://" + req.host + "/api/media?method=upload");
			model.add("columns", Json.array(s.table("doccolumns")));
			o.add("Model", model);
			return o;
		});
		// the document waits for its file; Jump is the address the upload names (notify_url) to say it came
		b.on("media", "doadd", req -> {
			long uid = req.num("userid");
			JsonObject column = s.find("doccolumns", "columnid", req.num("columnid"));
			if (s.find("users", "UserID", uid) == null || column == null)
				return Json.r1(404, column == null ? "文档类型不存在" : "用户不存在");
			JsonObject doc = new JsonObject();
			doc.addProperty("UserID", uid);
			doc.addProperty("ColumnID", column.get("columnid").getAsLong());
			doc.add("ColumnName", column.get("title"));
			doc.addProperty("Title", req.str("title"));
			doc.addProperty("Intro", req.str("detail"));
			s.insert("docs", "DocID", doc);
			JsonObject o = Json.r1(200, "");
			o.addProperty("Jump", "http://" + req.host + "/api/media?method=uploaded&docid=" + doc.get("DocID").getAsLong());
			return o;
		});
		b.on("media", "upload", req -> {
			Backend.Req notify = new Backend.Req("");
			String url = req.str("notify_url");
			Backend.parseQuery(url.contains("?") ? url.substring(url.indexOf('?') + 1) : "", notify.params);
			JsonObject doc = s.find("docs", "DocID", notify.num("docid"));
			if (doc == null || doc.get("UserID").getAsLong() != req.num("userid") || doc.has("Path"))
				return Json.r1(404, "文档不存在");
			if (!req.files.containsKey("file1") || req.files.get("file1").length == 0)
				return Json.r1(400, "请选择要上传的文件");
			String path = "/Uploads/Docs/" + req.num("userid") + "/" + doc.get("DocID").getAsLong();
			s.putFile(path, req.files.get("file1"));
			doc.addProperty("Path", path);
			doc.addProperty("Size", req.files.get("file1").length);
			doc.addProperty("Updated", System.currentTimeMillis());
			return Json.r1(200, "");
		});
		// the user's documents that have their file, newest first, ten a page
		b.on("media", "getitems", req -> {
			List<JsonObject> rows = s.where("docs", d -> d.get("UserID").getAsLong() == req.num("userid") && d.has("Path"));
			rows.sort((x, y) -> Long.compare(y.get("Updated").getAsLong(), x.get("Updated").getAsLong()));
			return Json.page(rows, req.num("page"), 10);
		});
		// the new version's column list (core SelectColumnActivity's entry): {id, parentId, title}
		b.on("column", "getitems", req -> {
			JsonArray items = new JsonArray();
			for (JsonObject c : s.where("columns", c -> !c.has("Enabled") || c.get("Enabled").getAsBoolean())) {
				JsonObject item = new JsonObject();
				item.add("id", c.get("ColumnID"));
				item.addProperty("parentId", c.has("ParentID") ? c.get("ParentID").getAsLong() : 0);
				item.add("title", c.get("Title"));
				items.add(item);
			}
			JsonObject o = directory(req, Json.r4(200, "", items));
			o.addProperty("recordCount", items.size());
			return o;
		});
		// regionapi: the regions under parentId, and in custom the path down to the region id (top first), from
		// the new version's table (its own shape: depth and municipality; ids as in the legacy table "regions")
		b.on("region", "getitems", req -> {
			List<JsonObject> path = new ArrayList<>();
			for (JsonObject r = s.find("coreregions", "id", req.num("id")); r != null; r = s.find("coreregions", "id", r.get("parentId").getAsLong()))
				path.add(0, r);
			JsonObject o = directory(req, Json.r4(200, "", Json.array(s.where("coreregions", r -> r.get("parentId").getAsLong() == req.num("parentId")))));
			o.add("custom", Json.array(path));
			return o;
		});
	}

	/** The new version's API directory, which the app keeps from any reply that carries it (apis). */
	private static JsonObject directory(Backend.Req req, JsonObject reply) {
		JsonObject apis = new JsonObject(), region = new JsonObject();
		region.addProperty("uri", "http://" + req.host + "/api/region?method=getitems");
		region.addProperty("method", "post");
		apis.add("regionapi", region);
		reply.add("apis", apis);
		return reply;
	}
}
