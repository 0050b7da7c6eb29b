// Part of the backend replacement (stubs/server): chat messages both ways: sending, polling for new ones.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

class Im {
	static final String[] NUMBERS = { "MsgID", "MsgType", "DataType", "FromUserID", "ToUserID", "GroupID", "ItemID" };
	static final String[] TEXTS = { "FromUserName", "ToUserName", "Body", "Title", "FilePath", "FileKey" };

	static void register(Backend b) {
		Store s = b.store;
		// one message from any user to any user; GroupID is the task id in an order chat
		b.on("message", "send", req -> {
			if (req.num("FromUserID") < 1 || req.num("ToUserID") < 1)
				return Json.r1(400, "发送失败");
			JsonObject m = new JsonObject();
			for (String k : NUMBERS)
				m.addProperty(k, req.num(k));
			for (String k : TEXTS)
				m.addProperty(k, req.str(k));
			if (m.get("DataType").getAsLong() == 0)
				m.addProperty("DataType", 1);
			if (m.get("MsgType").getAsLong() == 0)
				m.addProperty("MsgType", 1);
			if (req.str("FromUserName").isEmpty())
				m.addProperty("FromUserName", name(s, req.num("FromUserID")));
			if (req.str("ToUserName").isEmpty())
				m.addProperty("ToUserName", name(s, req.num("ToUserID")));
			if (req.str("Data").startsWith("{"))
				m.add("Data", Json.parse(req.str("Data")));
			m.addProperty("Status", 0);
			m.addProperty("Created", System.currentTimeMillis());
			s.insert("messages", "MessageID", m);
			JsonObject r = Json.r1(200, "发送成功");
			r.addProperty("Data", m.get("MessageID").getAsString());
			r.addProperty("SubMessage", m.get("Created").getAsString());
			// the owning lawyer's first reply on an accepted order starts its processing
			JsonObject task = n(m, "GroupID") > 0 ? s.find("tasks", "TaskID", n(m, "GroupID")) : null;
			if (task != null && n(task, "OwnerLawyerID") == n(m, "FromUserID")) {
				int status = task.get("Status").getAsInt();
				if ((status & 4) != 0) {
					task.addProperty("Status", (status & ~4) | 8);
					r.addProperty("SubCode", (status & ~4) | 8);
				}
			}
			return r;
		});
		b.on("message", "get", req -> {
			JsonObject m = s.find("messages", "MessageID", req.num("id"));
			return m == null ? Json.r1(404, "消息不存在") : m;
		});
		// the messages to userid newer than msgindex, oldest first; only one order's when taskid is given
		b.on("im", "getnewmsg", req -> {
			long user = req.num("userid"), index = req.num("msgindex"), task = req.num("taskid");
			long size = req.num("pagesize") > 0 ? req.num("pagesize") : 20;
			List<JsonObject> rows = s.where("messages", m -> n(m, "ToUserID") == user && n(m, "MessageID") > index
					&& (task < 1 || n(m, "GroupID") == task));
			rows.sort(Comparator.comparingLong(m -> n(m, "MessageID")));
			return Json.array(rows.subList(0, (int) Math.min(size, rows.size())));
		});
	}

	static long n(JsonObject row, String field) {
		return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsLong() : 0;
	}

	static String name(Store s, long userId) {
		JsonObject u = s.find("users", "UserID", userId);
		JsonElement n = u == null ? null : u.has("RealName") ? u.get("RealName") : u.get("NickName");
		return n == null || n.isJsonNull() ? "" : n.getAsString();
	}
}
