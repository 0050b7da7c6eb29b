// Part of the backend replacement (stubs/server): accounts, signing in, and a lawyer's status.
package server;

import com.google.gson.JsonObject;

class Account {
	static void register(Backend b) {
		Store s = b.store;
		b.on("account", "logon", req -> {
			JsonObject user = user(s, req.str("UserName"));
			if (user == null || !user.get("Password").getAsString().equals(req.str("UserPassword")))
				return Json.r1(201, "账号或密码错误");
			// the app names the roles it serves (UserRole, a mask); an account with none of them is refused
			if (req.num("UserRole") != 0 && (user.get("UserRole").getAsLong() & req.num("UserRole")) == 0)
				return Json.r1(403, "此账号不能登录律师端");
			JsonObject o = Json.r1(200, "登录成功");
			o.addProperty("UserID", user.get("UserID").getAsLong());
			o.addProperty("UserRole", user.get("UserRole").getAsInt());
			o.addProperty("Session", "S" + user.get("UserID").getAsLong());
			return o;
		});
		b.on("lawyer", "getstatus", req -> {
			JsonObject user = s.find("users", "UserID", req.num("userid"));
			JsonObject lawyer = s.find("lawyers", "UserID", req.num("userid"));
			if (user == null || lawyer == null)
				return Json.r4(404, "没有此律师", null);
			JsonObject r = new JsonObject();
			r.addProperty("userid", user.get("UserID").getAsLong());
			r.addProperty("status", lawyer.get("Status").getAsInt());
			r.addProperty("realName", lawyer.get("FullName").getAsString());
			r.addProperty("islocked", user.has("Locked") && user.get("Locked").getAsBoolean());
			r.addProperty("isdeleted", user.has("Deleted") && user.get("Deleted").getAsBoolean());
			return Json.r4(200, "", r);
		});
		// the heartbeat: the user is online, seen now
		b.on("account", "setonline", req -> {
			JsonObject user = s.find("users", "UserID", req.num("userid"));
			if (user == null)
				return Json.r1(404, "用户不存在");
			user.addProperty("isonline", true);
			user.addProperty("LastOnline", System.currentTimeMillis());
			return Json.r1(200, "");
		});
	}

	/** The user as others may see it: without the password. */
	static JsonObject publicUser(JsonObject user) {
		if (user == null)
			return null;
		JsonObject o = user.deepCopy();
		o.remove("Password");
		return o;
	}

	/** The account signed in as name: its user name or its cell phone. */
	static JsonObject user(Store s, String name) {
		for (JsonObject u : s.table("users"))
			if (name.equals(u.get("UserName").getAsString()) || name.equals(u.get("CellPhone").getAsString()))
				return u;
		return null;
	}
}
