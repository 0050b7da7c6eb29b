// Part of the backend replacement (stubs/server): products, the shop, comments, promotion.
package server;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

class Shop {
	// products rows: EProduct's fields; Status bits 2 not listed, 4 listed, 8 deleted, 1024 consult before buying
	static final String[] NUMBERS = { "UserID", "ColumnID", "serviceType", "Kind", "Status" };
	static final String[] PRICES = { "Price", "minPrice", "maxPrice" };
	static final String[] TEXTS = { "ProductName", "Details", "Intro", "prices", "PriceUnit", "ProductData" };
	static final String[] LAWYER = { "FullName", "LawFirmID", "LawFirmName", "LawyerLevel", "RegionID", "RegionName", "WorkAge", "ActivityTag" };

	static void register(Backend b) {
		Store s = b.store;
		// productcolumns rows: EProductColumn's fields (columnId, parentID, name, tag, status, units, setting...)
		b.on("lawyerproduct", "getcolumns", req -> Json.array(s.where("productcolumns", c -> (Im.n(c, "status") & 4) != 0)));
		b.on("product", "add", req -> {
			JsonObject lawyer = s.find("lawyers", "UserID", req.num("UserID"));
			if (lawyer == null || (Im.n(lawyer, "Status") & 4) == 0)
				return Json.r1(403, "您的账号未认证，暂不能添加产品");
			if (s.find("productcolumns", "columnId", req.num("ColumnID")) == null)
				return Json.r1(400, "请选择服务类别");
			if (req.str("ProductName").trim().isEmpty())
				return Json.r1(400, "请输入产品名称");
			JsonObject p = new JsonObject();
			set(p, req, null);
			p.addProperty("OrdersCount", 0);
			p.addProperty("Created", System.currentTimeMillis());
			p.addProperty("Updated", System.currentTimeMillis());
			s.insert("products", "ProductID", p);
			JsonObject r = Json.r1(200, "添加成功");
			r.addProperty("ItemID", p.get("ProductID").getAsLong());
			return r;
		});
		// changes the fields named in _fields; Status 8 deletes
		b.on("product", "edit", req -> {
			JsonObject p = s.find("products", "ProductID", req.num("ProductID"));
			if (p == null || (Im.n(p, "Status") & 8) != 0)
				return Json.r1(404, "产品不存在或已删除");
			if (req.params.containsKey("UserID") && req.num("UserID") != Im.n(p, "UserID"))
				return Json.r1(403, "不是您的产品");
			set(p, req, Arrays.asList(req.str("_fields").toLowerCase().split(",")));
			p.addProperty("Updated", System.currentTimeMillis());
			return Json.r1(200, "保存成功");
		});
		b.on("product", "getinfo", req -> {
			JsonObject p = s.find("products", "ProductID", req.num("productid"));
			return p == null || (Im.n(p, "Status") & 8) != 0 ? Json.r1(404, "产品不存在或已删除") : p;
		});
		// the listed products, with their lawyer's fields; by lawyer (UserID), column (IntKeyword3), region, name (Keyword1)
		b.on("lawyerproduct", "dosearch", req -> {
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject p : s.table("products")) {
				JsonObject lawyer = s.find("lawyers", "UserID", Im.n(p, "UserID"));
				long status = Im.n(p, "Status");
				if (lawyer == null || (status & 4) == 0 || (status & (2 | 8)) != 0
						|| req.num("UserID") > 0 && req.num("UserID") != Im.n(p, "UserID")
						|| req.num("IntKeyword3") > 0 && req.num("IntKeyword3") != Im.n(p, "ColumnID")
						|| req.num("RegionID") > 0 && req.num("RegionID") != Im.n(lawyer, "RegionID")
						|| !p.get("ProductName").getAsString().contains(req.str("Keyword1").trim()))
					continue;
				JsonObject o = p.deepCopy();
				for (String k : LAWYER)
					if (lawyer.has(k))
						o.add(k, lawyer.get(k));
				rows.add(o);
			}
			rows.sort(Comparator.comparingLong((JsonObject p) -> Im.n(p, "ProductID")).reversed());
			return Json.page(rows, req.num("CurrentPage"), req.num("PageSize"));
		});
		// the ratings clients gave the lawyer's finished orders (of one product when ProductID is given), newest first
		b.on("task", "getratingitems", req -> {
			long lawyer = req.num("LawyerID"), product = req.num("ProductID"), status = req.num("Status");
			List<JsonObject> tasks = s.where("tasks", t -> Im.n(t, "OwnerLawyerID") == lawyer && (Im.n(t, "Status") & status) == status
					&& t.has("Rating") && t.get("Rating").getAsDouble() > 0 && (product < 1 || Im.n(t, "ProductID") == product));
			tasks.sort(Comparator.comparingLong((JsonObject t) -> Im.n(t, "ConfirmTime")).reversed());
			List<JsonObject> rows = new ArrayList<>();
			for (JsonObject t : tasks) {
				JsonObject user = s.find("users", "UserID", Im.n(t, "UserID")), o = new JsonObject();
				o.addProperty("UserID", Im.n(t, "UserID"));
				o.add("NickName", user == null ? null : user.get("NickName"));
				o.add("Rating", t.get("Rating"));
				o.add("RatingRemark", t.get("RatingRemark"));
				o.addProperty("Updated", Im.n(t, "ConfirmTime"));
				rows.add(o);
			}
			return Json.page(rows, 1, req.num("rows"));
		});
		// bit 2 of ActivityTag: clients may pay with points, up to DefIntegralRatio
		b.on("lawyer", "setintegralratio", req -> tag(s, req.num("userid"), 2, Boolean.parseBoolean(req.str("value")), req.num("ratio")));
		// bit 4 of ActivityTag: the lawyer takes part in promotion
		b.on("lawyer", "joinpromotion", req -> tag(s, req.num("userid"), 4, true, -1));
		b.on("lawyer", "exitpromotion", req -> tag(s, req.num("userid"), 4, false, -1));
	}

	/** Sets the product's fields from the request: all of them, or those named (lower case) that were sent. */
	static void set(JsonObject p, Backend.Req req, List<String> named) {
		for (String[] group : new String[][] { NUMBERS, PRICES, TEXTS })
			for (String k : group) {
				if (named != null && (!named.contains(k.toLowerCase()) || !req.params.containsKey(k)))
					continue;
				if (group == TEXTS)
					p.addProperty(k, req.str(k));
				else if (group == NUMBERS)
					p.addProperty(k, req.num(k));
				else
					try {
						p.addProperty(k, Double.parseDouble(req.str(k).trim()));
					} catch (NumberFormatException e) {
						p.addProperty(k, 0);
					}
			}
	}

	static JsonObject tag(Store s, long userId, long bit, boolean on, long ratio) {
		JsonObject lawyer = s.find("lawyers", "UserID", userId);
		if (lawyer == null)
			return Json.r1(404, "没有此律师");
		long tag = Im.n(lawyer, "ActivityTag");
		lawyer.addProperty("ActivityTag", on ? tag | bit : tag & ~bit);
		if (ratio >= 0)
			lawyer.addProperty("DefIntegralRatio", ratio);
		return Json.r1(200, "设置成功");
	}
}
