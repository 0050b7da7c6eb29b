// Part of the backend replacement (stubs/server): registering as a lawyer: SMS codes, new accounts.
package server;

import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.concurrent.ThreadLocalRandom;

class Join {
	static void register(Backend b) {
		Store s = b.store;
		// the code goes to the phone (table "sms", where the phone's holder reads it); the app compares against smsValue
		b.on("sms", "getcaptcha", req -> {
			String phone = req.str("cellPhone").trim();
			if (!phone.matches("1\\d{10}"))
				return Json.r4(201, "手机号码不正确", null);
			String code = String.format("%06d", ThreadLocalRandom.current().nextInt(1000000));
			JsonObject sms = new JsonObject();
			sms.addProperty("CellPhone", phone);
			sms.addProperty("Code", code);
			sms.addProperty("Created", System.currentTimeMillis());
			s.insert("sms", "SmsID", sms);
			JsonObject o = Json.r4(200, "验证码已发送到" + phone, null), custom = new JsonObject();
			custom.addProperty("smsValue", code);
			o.add("custom", custom);
			return o;
		});
		// plain text: whether a user has Value in the field Key (the app asks about CellPhone)
		b.on("account", "Exists", req -> String.valueOf(!s.where("users", u -> u.has(req.str("Key"))
				&& u.get(req.str("Key")).getAsString().equals(req.str("Value").trim())).isEmpty()));
		b.on("lawyer", "Join", req -> {
			String phone = req.str("CellPhone").trim(), name = req.str("FullName");
			if (phone.isEmpty() || req.str("UserPassword").isEmpty())
				return Json.r1(400, "请填写手机号码和密码");
			if (Account.user(s, phone) != null)
				return Json.r1(201, "该手机号码已被注册");
			JsonObject user = new JsonObject();
			for (String f : new String[] { "UserName", "CellPhone", "DefTelephone" })
				user.addProperty(f, phone);
			user.addProperty("Password", req.str("UserPassword"));
			user.addProperty("RealName", name);
			user.addProperty("NickName", name);
			user.addProperty("Status", 0);
			user.addProperty("UserType", 2);
			user.addProperty("UserRole", 14680064);
			user.addProperty("UserRank", 1);
			user.addProperty("ReferrerID", req.num("pm_id"));
			user.addProperty("MTToken", req.str("MTToken"));
			long id = s.insert("users", "UserID", user).get("UserID").getAsLong();
			JsonObject lawyer = new JsonObject();
			lawyer.addProperty("UserID", id);
			lawyer.addProperty("FullName", name);
			lawyer.addProperty("Status", 0);
			lawyer.addProperty("LawFirmID", req.num("LawFirmID"));
			for (String f : new String[] { "LawFirmName", "CertificateNo", "QualificationsNo" })
				lawyer.addProperty(f, req.str(f));
			lawyer.addProperty("Organization", req.str("LawFirmName")); // the firm as the profile reads it
			lawyer.addProperty("UserRole", req.num("UserRole")); // the kind of legal worker, when fUserType is 2
			lawyer.addProperty("fUserType", req.num("fUserType"));
			s.table("lawyers").add(lawyer);
			if (!req.str("UserFace").isEmpty())
				user.addProperty("UserFace", picture(s, id, "face.png", req.str("UserFace")));
			if (!req.str("CertificatePic").isEmpty())
				lawyer.addProperty("CertificatePicUrl", picture(s, id, "certificate.png", req.str("CertificatePic")));
			JsonObject o = Json.r1(200, "注册成功");
			o.addProperty("ItemID", id);
			return o;
		});
	}

	/** Keeps a Base64 picture among the user's static files and returns its path there. */
	private static String picture(Store s, long id, String name, String base64) {
		String path = "/Uploads/UserFiles/" + id + "/" + name;
		s.putFile(path, Base64.getMimeDecoder().decode(base64.replace(' ', '+')));
		return path;
	}
}
