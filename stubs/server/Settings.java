// Part of the backend replacement (stubs/server): password changes and the other account settings.
package server;

import com.google.gson.JsonObject;

class Settings {
	static void register(Backend b) {
		Store s = b.store;
		// legacy Account/ChangePassword: UserID, oldPassword, newPassword; R1 Message
		b.on("account", "changepassword", req -> {
			JsonObject user = s.find("users", "UserID", req.num("UserID"));
			String oldPassword = req.str("oldPassword"), newPassword = req.str("newPassword");
			if (user == null)
				return Json.r1(404, "用户不存在");
			if (!oldPassword.equals(user.get("Password").getAsString()))
				return Json.r1(201, "原密码错误");
			if (newPassword.length() < 6)
				return Json.r1(202, "新密码至少6位");
			user.addProperty("Password", newPassword);
			return Json.r1(200, "密码修改成功");
		});
	}
}
