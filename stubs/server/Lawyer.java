// Part of the backend replacement (stubs/server): lawyers' profiles and settings.
package server;

import com.google.gson.JsonObject;

class Lawyer {
	static void register(Backend b) {
		Store s = b.store;
		b.on("lawyer", "getinfo", req -> {
			long id = req.num("userid", "UserID", "LawyerID");
			JsonObject lawyer = s.find("lawyers", "UserID", id);
			if (lawyer == null)
				return Json.r1(404, "没有此律师");
			JsonObject o = new JsonObject();
			o.add("Lawyer", lawyer);
			o.add("UserInfo", Account.publicUser(s.find("users", "UserID", id)));
			JsonObject firm = s.find("lawfirms", "UserID", lawyer.get("LawFirmID").getAsLong());
			if (firm != null)
				o.add("LawFirm", firm);
			o.add("Products", Json.array(s.where("products", p -> p.get("UserID").getAsLong() == id && (p.get("Status").getAsInt() & 8) == 0)));
			return o;
		});
	}
}
