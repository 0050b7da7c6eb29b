// Part of the backend replacement (stubs/server): push message fetches and organisations.
package server;

import com.google.gson.JsonObject;

import java.util.List;

class Push {
	// orgs rows: EUserOrg keys (userID = the organisation's id, orgName, corpName, servicePhone, details, alif, status,
	// userDiscount...) and InviteCode (never sent); orgusers rows: {orgID, userID, status 4 member, joinTime}
	static void register(Backend b) {
		Store s = b.store;
		// a user's organisations (UserID/userid), with his membership's status and joinTime; else all of them, a page
		b.on("userorg", "getitems", req -> {
			long user = req.num("UserID", "userid"), status = req.num("Status");
			List<JsonObject> rows = user > 0 ? s.where("orgusers", m -> Im.n(m, "userID") == user && (status < 1 || Im.n(m, "status") == status))
					: s.where("orgs", o -> true);
			rows.replaceAll(r -> user > 0 ? member(view(s.find("orgs", "userID", Im.n(r, "orgID"))), r) : view(r));
			return Json.page(rows, req.num("CurrentPage", "page"), req.num("PageSize"));
		});
		b.on("userorg", "getitem", req -> {
			JsonObject o = s.find("orgs", "userID", req.num("userid"));
			if (o == null)
				return Json.r1(404, "该机构不存在");
			o = view(o);
			o.addProperty("Code", 0);
			return o;
		});
		b.on("userorg", "userjoin", req -> join(s, s.find("orgs", "userID", req.num("orgid")), req.num("userid")));
		// joining by the organisation's invite code
		b.on("userorg", "join", req -> join(s, s.where("orgs", o -> o.get("InviteCode").getAsString().equalsIgnoreCase(req.str("sn").trim()))
				.stream().findFirst().orElse(null), req.num("userid")));
		// the answer to a notice's buttons (the default controller and method of its Data)
		b.on("message", "callback", req -> {
			JsonObject m = s.find("messages", "MessageID", req.num("MessageID"));
			if (m == null || Im.n(m, "ToUserID") != req.num("UserID"))
				return Json.r1(404, "消息不存在");
			m.addProperty("Answer", req.str("Value"));
			return Json.r1(200, "");
		});
		b.on("userorg", "userexit", req -> {
			JsonObject m = membership(s, req.num("orgId"), req.num("userid"));
			if (m == null)
				return Json.r1(404, "您不是该机构的成员");
			s.table("orgusers").remove(m);
			return Json.r1(200, "已退出该机构");
		});
	}

	static JsonObject join(Store s, JsonObject org, long user) {
		if (org == null)
			return Json.r1(404, "邀请码无效或机构不存在");
		if (s.find("users", "UserID", user) == null)
			return Json.r1(404, "该用户不存在");
		if (membership(s, Im.n(org, "userID"), user) != null)
			return Json.r1(400, "您已经是" + org.get("orgName").getAsString() + "的成员");
		JsonObject m = new JsonObject();
		m.addProperty("orgID", Im.n(org, "userID"));
		m.addProperty("userID", user);
		m.addProperty("status", 4);
		m.addProperty("joinTime", System.currentTimeMillis());
		s.table("orgusers").add(m);
		return Json.r1(200, "已加入" + org.get("orgName").getAsString());
	}

	static JsonObject membership(Store s, long org, long user) {
		List<JsonObject> m = s.where("orgusers", r -> Im.n(r, "orgID") == org && Im.n(r, "userID") == user);
		return m.isEmpty() ? null : m.get(0);
	}

	static JsonObject view(JsonObject org) {
		JsonObject o = org.deepCopy();
		o.remove("InviteCode");
		return o;
	}

	static JsonObject member(JsonObject org, JsonObject membership) {
		org.add("status", membership.get("status"));
		org.add("joinTime", membership.get("joinTime"));
		return org;
	}
}
