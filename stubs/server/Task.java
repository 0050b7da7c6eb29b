// Part of the backend replacement (stubs/server): a lawyer's orders, their details, logs, status changes.
package server;

import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;

class Task {
	static void register(Backend b) {
		Store s = b.store;
		// a page of orders, newest first: the lawyer's (LawyerID: his own and those sent to him still open) or the client's (UserID)
		b.on("task", "getitems", req -> {
			long lawyer = req.num("LawyerID"), user = req.num("UserID"), status = req.num("Status");
			List<JsonObject> rows = s.where("tasks", t -> (lawyer < 1 || Im.n(t, "OwnerLawyerID") == lawyer
					|| Im.n(t, "SendTo") == lawyer && (Im.n(t, "Status") & 2) != 0)
					&& (user < 1 || Im.n(t, "UserID") == user) && (lawyer > 0 || user > 0)
					&& (status == 0 || (status > 0 ? (Im.n(t, "Status") & status) == status : (Im.n(t, "Status") & -status) != 0))
					&& (req.num("IsHistory") != 1 || (Im.n(t, "Status") & (32 | 256)) != 0));
			rows.sort(Comparator.comparingLong((JsonObject t) -> Im.n(t, "Created")).reversed());
			rows.replaceAll(t -> view(s, t));
			return Json.page(rows, req.num("page"), req.num("PageSize") > 0 ? req.num("PageSize") : 10);
		});
		// one order, flat, Code 0; with its chat messages in taskmsgs
		b.on("task", "getitem", req -> {
			JsonObject t = s.find("tasks", "TaskID", req.num("TaskID"));
			if (t == null)
				return Json.r1(404, "订单不存在或已删除");
			JsonObject o = view(s, t);
			o.addProperty("Code", 0);
			List<JsonObject> msgs = s.where("messages", m -> Im.n(m, "GroupID") == Im.n(t, "TaskID"));
			msgs.sort(Comparator.comparingLong(m -> Im.n(m, "MessageID")));
			o.add("taskmsgs", Json.array(msgs));
			return o;
		});
		// the same order at the webapi address: the envelope, code 200 with the order in result
		b.on("webapi:task", "getitem", req -> {
			JsonObject t = s.find("tasks", "TaskID", req.num("TaskID"));
			return t == null ? Json.r4(404, "订单不存在或已删除", null) : Json.r4(200, "", view(s, t));
		});
		b.on("task", "getlogs", req -> {
			List<JsonObject> rows = s.where("tasklogs", l -> Im.n(l, "TaskID") == req.num("TaskID"));
			Comparator<JsonObject> byTime = Comparator.comparingLong(l -> Im.n(l, "Created"));
			rows.sort("desc".equalsIgnoreCase(req.str("order")) ? byTime.reversed() : byTime);
			return Json.page(rows, req.num("page"), req.num("rows"));
		});
		b.on("task", "getlog", req -> {
			JsonObject l = s.find("tasklogs", "LogID", req.num("LogID"));
			return l == null ? Json.r1(404, "记录不存在") : l;
		});
		// a work note the lawyer writes on the order
		b.on("task", "dowritelog", req -> {
			JsonObject t = owned(s, req.num("TaskID"), req.num("LawyerID"));
			if (t == null || req.str("Body").trim().isEmpty())
				return Json.r1(t == null ? 403 : 400, t == null ? "不是您受理的订单" : "请输入内容");
			JsonObject r = Json.r1(200, "提交成功");
			r.addProperty("ItemID", log(s, t, 3, req.str("Body")).get("LogID").getAsLong());
			return r;
		});
		// accepted (4) -> processing (8)
		b.on("task", "set_processing", req -> change(s, owned(s, req.num("taskid"), req.num("lawyerid")), 4, 8, "律师开始处理订单"));
		// processing (8) -> completion asked of the client (16)
		b.on("task", "setcomplete", req -> {
			JsonObject t = owned(s, req.num("taskid"), req.num("lawyerid"));
			JsonObject r = change(s, t, 8, 16, "律师已申请结束订单，等待客户确认");
			if (Im.n(r, "Code") == 200)
				t.addProperty("CompleteTime", System.currentTimeMillis());
			return r;
		});
		// the lawyer ran out of time on the order: it is marked timed out (256) and listed in his timeouts
		b.on("task", "dosettimeout", req -> {
			JsonObject t = owned(s, req.num("taskid"), req.num("userid"));
			if (t == null)
				return Json.r1(403, "不是您受理的订单");
			JsonObject row = new JsonObject();
			row.addProperty("TaskID", Im.n(t, "TaskID"));
			row.addProperty("UserID", req.num("userid"));
			row.addProperty("Created", System.currentTimeMillis());
			s.insert("timeouts", "ID", row);
			t.addProperty("Status", Im.n(t, "Status") | 256);
			log(s, t, 2, "订单处理超时");
			JsonObject r = Json.r1(200, "");
			r.addProperty("SubCode", Im.n(t, "Status"));
			return r;
		});
		b.on("task", "gettimeouts", req -> {
			List<JsonObject> rows = s.where("timeouts", o -> Im.n(o, "UserID") == req.num("UserID"));
			rows.sort(Comparator.comparingLong((JsonObject o) -> Im.n(o, "Created")).reversed());
			return Json.page(rows, req.num("Page"), req.num("PageSize"));
		});
	}

	/** The order as the app reads it: with the client's and the owning lawyer's names; unchanged since created, Updated is Created. */
	static JsonObject view(Store s, JsonObject task) {
		JsonObject o = task.deepCopy();
		if (!o.has("Updated"))
			o.add("Updated", task.get("Created"));
		JsonObject user = s.find("users", "UserID", Im.n(task, "UserID"));
		JsonObject lawyer = s.find("lawyers", "UserID", Im.n(task, "OwnerLawyerID"));
		for (String k : new String[] { "RealName", "NickName", "CellPhone", "Email" })
			if (user != null && !o.has(k) && user.has(k))
				o.add(k, user.get(k));
		for (String k : new String[] { "FullName", "LawFirmID", "LawFirmName" })
			if (lawyer != null && !o.has(k) && lawyer.has(k))
				o.add(k, lawyer.get(k));
		return o;
	}

	/** The order if the lawyer owns it, else null. */
	static JsonObject owned(Store s, long taskId, long lawyerId) {
		JsonObject t = s.find("tasks", "TaskID", taskId);
		return t != null && lawyerId > 0 && Im.n(t, "OwnerLawyerID") == lawyerId ? t : null;
	}

	/** Moves the order from status bit "from" to bit "to"; SubCode is the new status. */
	static JsonObject change(Store s, JsonObject t, int from, int to, String note) {
		if (t == null)
			return Json.r1(403, "不是您受理的订单");
		long status = Im.n(t, "Status");
		if ((status & from) == 0)
			return Json.r1(409, "订单当前状态不能进行此操作");
		t.addProperty("Status", (status & ~from) | to);
		t.addProperty("Updated", System.currentTimeMillis());
		log(s, t, 2, note);
		JsonObject r = Json.r1(200, "操作成功");
		r.addProperty("SubCode", Im.n(t, "Status"));
		return r;
	}

	static JsonObject log(Store s, JsonObject t, int type, String body) {
		JsonObject l = new JsonObject();
		l.addProperty("TaskID", Im.n(t, "TaskID"));
		l.addProperty("LogType", type);
		l.addProperty("Body", body);
		l.addProperty("Created", System.currentTimeMillis());
		l.addProperty("UserID", Im.n(t, "UserID"));
		l.addProperty("LawyerID", Im.n(t, "OwnerLawyerID"));
		l.addProperty("OwnerLawyerID", Im.n(t, "OwnerLawyerID"));
		return s.insert("tasklogs", "LogID", l);
	}
}
