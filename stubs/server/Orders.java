// Part of the backend replacement (stubs/server): new orders and accepting them, the home dashboard's counts, auto-accept.
package server;

import com.google.gson.JsonObject;

import java.util.Calendar;
import java.util.Comparator;
import java.util.List;

class Orders {
	static void register(Backend b) {
		Store s = b.store;
		// open orders (status bit 2) of the asked order type, newest first
		b.on("task", "GetNewShortItems", req -> {
			long type = req.num("orderType");
			List<JsonObject> rows = s.where("tasks", t -> (n(t, "Status") & 2) != 0 && (type == 0 || n(t, "orderType") == type));
			rows.sort(Comparator.comparingLong((JsonObject t) -> n(t, "Created")).reversed());
			rows.replaceAll(t -> Task.view(s, t));
			return Json.page(rows, req.num("page"), 10);
		});
		b.on("task", "doReceiving", req -> {
			long user = req.num("userid"), id = req.num("taskid");
			JsonObject t = s.find("tasks", "TaskID", id), lawyer = s.find("lawyers", "UserID", user);
			if (t == null || lawyer == null)
				return Json.r1(404, t == null ? "订单不存在" : "没有此律师");
			if ((n(t, "Status") & 2) == 0)
				return Json.r1(201, n(t, "OwnerLawyerID") == user ? "您已受理此订单" : "该订单已被其他律师受理");
			JsonObject lock = lock(s, id);
			if (lock != null && n(lock, "UserID") != user)
				return Json.r1(201, "该订单已被其他律师抢到");
			String tel = req.str("telephone");
			JsonObject u = s.find("users", "UserID", user);
			t.addProperty("Status", (n(t, "Status") & ~2) | 4);
			t.addProperty("OwnerLawyerID", user);
			t.addProperty("LawTelephone", tel.isEmpty() && u != null ? u.get("DefTelephone").getAsString() : tel);
			for (String k : new String[] { "FullName", "LawFirmID", "LawFirmName" })
				t.add(k, lawyer.get(k));
			t.addProperty("AcceptTime", System.currentTimeMillis());
			t.addProperty("Updated", System.currentTimeMillis());
			s.table("tasklocks").removeIf(l -> n(l, "TaskID") == id);
			Task.log(s, t, 1, "律师已受理订单");
			JsonObject r = Json.r1(200, "受理成功");
			r.addProperty("SubCode", n(t, "Status"));
			r.addProperty("ItemID", id);
			return r;
		});
		// the home badges: open orders by type, the lawyer's unfinished orders, today's accepts
		b.on("task", "GetNewMsgCountNew", req -> {
			long user = req.num("lawyerid");
			JsonObject lawyer = s.find("lawyers", "UserID", user);
			if (lawyer == null)
				return Json.r1(404, "没有此律师");
			JsonObject o = new JsonObject();
			o.addProperty("freeorderscount", open(s, 1));
			o.addProperty("employorderscount", open(s, 3));
			o.addProperty("comorderscount", open(s, 5));
			o.addProperty("myorderscount", s.where("tasks", t -> n(t, "OwnerLawyerID") == user && (n(t, "Status") & 28) != 0
					&& (n(t, "Status") & (32 | 256)) == 0).size());
			o.addProperty("giftcount", s.where("gifts", g -> n(g, "TargetID") == user).size());
			o.addProperty("PRValue", n(lawyer, "PRValue"));
			Calendar day = Calendar.getInstance();
			day.set(Calendar.HOUR_OF_DAY, 0);
			day.set(Calendar.MINUTE, 0);
			day.set(Calendar.SECOND, 0);
			List<JsonObject> mine = s.where("tasks", t -> n(t, "OwnerLawyerID") == user && t.has("AcceptTime"));
			o.addProperty("todayTaskCount", mine.stream().filter(t -> n(t, "AcceptTime") >= day.getTimeInMillis()).count());
			mine.stream().mapToLong(t -> n(t, "AcceptTime")).max().ifPresent(last -> o.addProperty("lastAccept", last));
			return o;
		});
		// the accept-orders switch: status bit 0x400
		b.on("lawyer", "setreceive", req -> {
			JsonObject lawyer = s.find("lawyers", "UserID", req.num("userid"));
			if (lawyer == null)
				return Json.r1(404, "没有此律师");
			boolean on = Boolean.parseBoolean(req.str("value"));
			lawyer.addProperty("Status", on ? n(lawyer, "Status") | 0x400 : n(lawyer, "Status") & ~0x400);
			JsonObject r = Json.r1(200, on ? "已开始接单" : "已停止接单");
			r.addProperty("SubCode", n(lawyer, "Status"));
			return r;
		});
		// auto-accept: a session per lawyer (autoreceive) and short locks on the orders it catches (tasklocks)
		b.on("task", "GetAutoConfig", req -> {
			if (s.find("lawyers", "UserID", req.num("ownerlawyerid")) == null)
				return Json.r1(404, "没有此律师");
			JsonObject r = Json.r1(200, session(s, req.num("ownerlawyerid")) != null ? "自动抢单进行中" : "");
			r.add("Model", config(s));
			return r;
		});
		b.on("task", "doStartAutoReceiv", req -> {
			long user = req.num("userid");
			JsonObject lawyer = s.find("lawyers", "UserID", user);
			if (lawyer == null || (n(lawyer, "Status") & 4) == 0)
				return Json.r1(201, lawyer == null ? "没有此律师" : "您的资料未审核，暂不能接单");
			stop(s, user);
			JsonObject row = new JsonObject();
			row.addProperty("UserID", user);
			row.addProperty("LastTaskID", req.num("currentTaskId"));
			row.addProperty("EndTime", System.currentTimeMillis() + n(config(s), "servicestimes"));
			s.table("autoreceive").add(row);
			JsonObject r = Json.r1(200, "自动抢单已开始");
			r.add("Model", config(s));
			return r;
		});
		b.on("task", "doStopAutoReceiv", req -> {
			stop(s, req.num("userid"));
			return Json.r1(200, "自动抢单已结束");
		});
		// open orders a running session may catch: none locked by another lawyer
		b.on("task", "getautonewitems", req -> {
			long user = req.num("ownerlawyerid");
			JsonObject o = new JsonObject(), c = config(s);
			List<JsonObject> rows = s.where("tasks", t -> session(s, user) != null && (n(t, "Status") & 2) != 0
					&& (lock(s, n(t, "TaskID")) == null || n(lock(s, n(t, "TaskID")), "UserID") == user));
			rows.sort(Comparator.comparingLong((JsonObject t) -> n(t, "Created")).reversed());
			rows.replaceAll(t -> {
				JsonObject i = new JsonObject();
				for (String k : new String[] { "TaskID", "TaskName", "Descriptions" })
					i.add(k, t.get(k));
				return i;
			});
			if (!c.get("tips").getAsString().isEmpty()) {
				JsonObject m = new JsonObject();
				m.add("tips", c.get("tips"));
				m.add("openurl", c.get("openurl"));
				o.add("Model", m);
			}
			o.add("rows", Json.array(rows));
			return o;
		});
		// holds a caught order for the lawyer while he confirms it (recvivtimeout)
		b.on("task", "doAutoReceiving", req -> {
			long user = req.num("userid"), id = req.num("taskid");
			JsonObject t = s.find("tasks", "TaskID", id), lock = lock(s, id);
			if (session(s, user) == null)
				return Json.r1(201, "自动抢单已结束");
			if (t == null || (n(t, "Status") & 2) == 0 || lock != null && n(lock, "UserID") != user)
				return Json.r1(201, "该订单已被其他律师抢到");
			long wait = n(config(s), "recvivtimeout");
			s.table("tasklocks").removeIf(l -> n(l, "TaskID") == id);
			JsonObject l = new JsonObject();
			l.addProperty("TaskID", id);
			l.addProperty("UserID", user);
			l.addProperty("EndTime", System.currentTimeMillis() + wait);
			s.table("tasklocks").add(l);
			JsonObject r = Json.r1(200, String.format("抢到一个新订单，请在%d秒内确认受理", wait / 1000));
			r.addProperty("ItemID", id);
			return r;
		});
	}

	static long n(JsonObject row, String field) {
		return row.has(field) && !row.get(field).isJsonNull() ? row.get(field).getAsLong() : 0;
	}

	private static int open(Store s, int type) {
		return s.where("tasks", t -> (n(t, "Status") & 2) != 0 && n(t, "orderType") == type).size();
	}

	private static JsonObject config(Store s) {
		return s.table("autoconfig").get(0);
	}

	/** The lawyer's running auto-accept session, or null. */
	private static JsonObject session(Store s, long user) {
		List<JsonObject> rows = s.where("autoreceive", r -> n(r, "UserID") == user && n(r, "EndTime") > System.currentTimeMillis());
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The lock on the order that has not yet run out, or null. */
	private static JsonObject lock(Store s, long task) {
		List<JsonObject> rows = s.where("tasklocks", l -> n(l, "TaskID") == task && n(l, "EndTime") > System.currentTimeMillis());
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static void stop(Store s, long user) {
		s.table("autoreceive").removeIf(r -> n(r, "UserID") == user);
		s.table("tasklocks").removeIf(l -> n(l, "UserID") == user);
	}
}
