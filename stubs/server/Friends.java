// Part of the backend replacement (stubs/server): friends, requests, search, phone contacts, finding lawyers.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

class Friends {
	// friends rows: {FriendID, UserID (who asked), PeerUserID, Status 1 asked/2 friends/3 rejected, Created, Updated}
	static void register(Backend b) {
		Store s = b.store;
		b.on("friend", "getitems", req -> Json.array(s.where("friends", f -> Im.n(f, "UserID") == req.num("UserID"))));
		b.on("friend", "doadd", req -> {
			long me = req.num("UserID"), peer = req.num("PeerUserID");
			if (s.find("users", "UserID", peer) == null)
				return Json.r1(404, "该用户不存在");
			if (me == peer)
				return Json.r1(400, "不能添加自己为好友");
			JsonObject f = row(s, me, peer);
			if (f != null && f.get("Status").getAsInt() == 2)
				return reply(f, "你们已经是好友了");
			f = set(s, f, me, peer, 1);
			notify(s, f, 1101, "请求添加你为好友");
			return reply(f, "好友请求已发送");
		});
		b.on("friend", "doaccept", req -> answer(s, req.num("UserID"), req.num("PeerUserID"), 2));
		b.on("friend", "doreject", req -> answer(s, req.num("UserID"), req.num("PeerUserID"), 3));
		b.on("friend", "deleteitem", req -> {
			JsonObject f = row(s, req.num("UserID"), req.num("PeerUserID"));
			if (f == null)
				return Json.r1(404, "没有此好友");
			s.table("friends").remove(f);
			return Json.r1(200, "已删除");
		});
		// a lawyer by account number, cell phone, e-mail or user name: the user itself, else {Code, Message}
		b.on("friend", "search", req -> {
			String k = req.str("Keyword").trim();
			if (k.isEmpty())
				return Json.r1(400, "请输入要搜索的内容");
			for (JsonObject u : s.table("users"))
				if (s.find("lawyers", "UserID", Im.n(u, "UserID")) != null
						&& Arrays.asList("UserID", "BUserID", "CellPhone", "Email", "UserName").stream()
								.anyMatch(key -> u.has(key) && k.equals(u.get(key).getAsString())))
					return Account.publicUser(u);
			return Json.r1(404, "没有找到该律师");
		});
		// Status 3 friend, 1 registered, 2 unknown, for each number of "a,b,c"
		b.on("account", "checkcellphone", req -> {
			JsonArray a = new JsonArray();
			for (String phone : req.str("CellPhone").split(",")) {
				if (phone.isEmpty())
					continue;
				JsonObject u = Account.user(s, phone), o = new JsonObject();
				JsonObject f = u == null ? null : row(s, req.num("UserID"), Im.n(u, "UserID"));
				o.addProperty("CellPhone", phone);
				o.addProperty("UserID", u == null ? 0 : Im.n(u, "UserID"));
				o.addProperty("Status", u == null ? 2 : f != null && f.get("Status").getAsInt() == 2 ? 3 : 1);
				a.add(o);
			}
			return a;
		});
		// IntKeyword1 work age, IntKeyword2 lawyer level, ColumnIds one column, RegionID a province or city; 0 = any
		b.on("lawyer", "dosearch", req -> {
			long age = req.num("IntKeyword1"), level = req.num("IntKeyword2"), region = req.num("RegionID");
			String column = req.str("ColumnIds").trim();
			List<JsonObject> rows = s.where("lawyers", l -> (age < 1 || Im.n(l, "WorkAge") == age)
					&& (level < 1 || Im.n(l, "LawyerLevel") == level)
					&& (region < 1 || Im.n(l, "RegionID") == region || Im.n(l, "RegionID") / 10000 * 10000 == region)
					&& (column.isEmpty() || column.equals("0") || column.equals("null")
							|| Arrays.asList(l.get("ColumnIds").getAsString().split(",")).contains(column)));
			return Json.page(rows, req.num("Page"), 10);
		});
	}

	/** The peer answers the request from UserID to him: 2 accepts (both become friends), 3 rejects. */
	private static JsonObject answer(Store s, long me, long asker, int status) {
		JsonObject f = row(s, asker, me);
		if (f == null || f.get("Status").getAsInt() != 1)
			return Json.r1(400, "没有此好友请求");
		set(s, f, asker, me, status);
		notify(s, f, status == 2 ? 1102 : 1103, status == 2 ? "已同意你的好友请求" : "拒绝了你的好友请求");
		return status == 2 ? reply(set(s, row(s, me, asker), me, asker, 2), "已添加为好友") : Json.r1(200, "已拒绝");
	}

	private static JsonObject row(Store s, long user, long peer) {
		List<JsonObject> rows = s.where("friends", f -> Im.n(f, "UserID") == user && Im.n(f, "PeerUserID") == peer);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static JsonObject set(Store s, JsonObject f, long user, long peer, int status) {
		String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
		if (f == null) {
			f = new JsonObject();
			f.addProperty("UserID", user);
			f.addProperty("PeerUserID", peer);
			f.addProperty("Created", now);
			s.insert("friends", "FriendID", f);
		}
		f.addProperty("Status", status);
		f.addProperty("Updated", now);
		return f;
	}

	private static JsonObject reply(JsonObject f, String message) {
		JsonObject r = Json.r1(200, message);
		r.addProperty("SubCode", f.get("Status").getAsInt());
		r.addProperty("ItemID", f.get("FriendID").getAsLong());
		return r;
	}

	/** A friend event (DataType 3) about the request row f, from the one who acts to the other side. */
	private static void notify(Store s, JsonObject f, int type, String body) {
		long from = type == 1101 ? Im.n(f, "UserID") : Im.n(f, "PeerUserID");
		JsonObject m = new JsonObject(), data = new JsonObject();
		data.addProperty("UserID", Im.n(f, "UserID"));
		data.addProperty("PeerUserID", Im.n(f, "PeerUserID"));
		data.addProperty("Status", f.get("Status").getAsInt());
		m.addProperty("MsgType", type);
		m.addProperty("DataType", 3);
		m.addProperty("FromUserID", from);
		m.addProperty("FromUserName", Im.name(s, from));
		m.addProperty("ToUserID", from == Im.n(f, "UserID") ? Im.n(f, "PeerUserID") : Im.n(f, "UserID"));
		m.addProperty("GroupID", 0);
		m.addProperty("ItemID", Im.n(f, "FriendID"));
		m.addProperty("Body", body);
		m.add("Data", data);
		m.addProperty("Status", 0);
		m.addProperty("Created", System.currentTimeMillis());
		s.insert("messages", "MessageID", m);
	}
}
