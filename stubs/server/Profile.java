// Part of the backend replacement (stubs/server): a lawyer's profile, pictures and certification.
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

class Profile {
	/** Lawyer SetInfo carries these of the user record beside the lawyer's (RegionID goes to both). */
	private static final Set<String> USER_FIELDS = new HashSet<>(Arrays.asList("gender", "birthday", "realname"));
	private static final Set<String> NUMBERS = new HashSet<>(Arrays.asList("regionid", "gender", "lawyerlevel", "workage",
			"recvtype", "pricetag", "messagesetting"));
	/** UpPicture's kinds 1 to 4: head, certificate, ID card front and back; their file and the field that names it. */
	private static final String[] FILES = { "", "face.png", "certificate.png", "idcard.png", "idcardback.png" },
			FIELDS = { "", "UserFace", "CertificatePicUrl", "IDCardPicUrl", "IDCardBackPicUrl" };

	static void register(Backend b) {
		Store s = b.store;
		b.on("lawyer", "SetInfo", req -> {
			long id = req.num("UserID", "userid");
			JsonObject lawyer = s.find("lawyers", "UserID", id), user = s.find("users", "UserID", id);
			if (lawyer == null || user == null)
				return Json.r1(404, "没有此律师");
			for (String f : fields(req)) {
				String v = req.str(f);
				if (f.matches("(?i)UploadFile[12]")) { // the pictures of the certificate editors
					boolean qualifications = f.endsWith("1");
					if (!v.isEmpty())
						lawyer.addProperty(qualifications ? "QualificationsPicUrl" : "CertificatePicUrl",
								put(s, id, qualifications ? "qualifications.png" : "certificate.png", decode(v)));
					continue;
				}
				if (!USER_FIELDS.contains(f.toLowerCase()))
					set(s, lawyer, true, f, v);
				if (USER_FIELDS.contains(f.toLowerCase()) || f.equalsIgnoreCase("RegionID"))
					set(s, user, false, f, v);
			}
			int status = lawyer.has("Status") ? lawyer.get("Status").getAsInt() : 0;
			if ((status & 4) == 0) { // not yet certified: the saved data is its audit submission
				status = complete(lawyer) ? 2 : 1;
				lawyer.addProperty("Status", status);
			}
			JsonObject o = Json.r1(200, status == 2 ? "资料已提交，请等待审核" : "保存成功");
			o.addProperty("SubCode", status);
			return o;
		});
		b.on("lawyer", "SetColumn", req -> {
			JsonObject lawyer = s.find("lawyers", "UserID", req.num("UserID", "userid"));
			if (lawyer == null)
				return Json.r1(404, "没有此律师");
			lawyer.addProperty("ColumnIds", req.str("ColumnIds"));
			lawyer.addProperty("AuditColumnIds", req.str("ColumnIds"));
			return Json.r1(200, "保存成功");
		});
		b.on("lawyer", "UpPicture", req -> {
			long id = req.num("userid", "UserID");
			int kind = (int) req.num("kind");
			JsonObject lawyer = s.find("lawyers", "UserID", id), user = s.find("users", "UserID", id);
			if (lawyer == null || user == null)
				return Json.r1(404, "没有此律师");
			if (kind < 1 || kind > 4)
				return Json.r1(400, "未知的图片类型");
			byte[] big = decode(req.str("BigPicture")), small = decode(req.str("SmallPicture"));
			if (big.length == 0 && small.length == 0)
				return Json.r1(400, "请选择要上传的图片");
			String path = put(s, id, FILES[kind], kind == 1 && small.length > 0 || big.length == 0 ? small : big);
			if (kind == 1)
				put(s, id, "UserFacePicture.png", big.length > 0 ? big : small);
			(kind == 1 ? user : lawyer).addProperty(FIELDS[kind], path);
			JsonObject o = Json.r1(200, "上传成功");
			o.addProperty("Data", path);
			return o;
		});
		b.on("lawyer", "getcert", req -> picture(s, req, "certificate.png"));
		b.on("lawyer", "getidcard", req -> picture(s, req, "idcard.png"));
		b.on("lawyer", "getidcardback", req -> picture(s, req, "idcardback.png"));
		b.on("account", "SetInfo", req -> {
			long id = req.num("UserID", "userid");
			JsonObject user = s.find("users", "UserID", id);
			if (user == null)
				return Json.r1(404, "没有此用户");
			for (String f : fields(req))
				if (f.equalsIgnoreCase("UserFace") || f.equalsIgnoreCase("UserFacePicture")) { // Base64 pictures
					byte[] data = decode(req.str(f));
					if (data.length > 0) {
						String path = put(s, id, f.equalsIgnoreCase("UserFace") ? "face.png" : "UserFacePicture.png", data);
						if (f.equalsIgnoreCase("UserFace"))
							user.addProperty("UserFace", path);
					}
				} else
					set(s, user, false, f, req.str(f));
			return Json.r1(200, "保存成功");
		});
	}

	/** The names in _Fields that the request carries. */
	private static Set<String> fields(Backend.Req req) {
		Set<String> names = new java.util.LinkedHashSet<>();
		for (String f : req.str("_Fields").split(","))
			if (!f.trim().isEmpty() && req.params.containsKey(f.trim()))
				names.add(f.trim());
		return names;
	}

	/** Stores the value under the model's field name, as a number where the field is one; a region also gets its names. */
	private static void set(Store s, JsonObject row, boolean lawyer, String field, String value) {
		JsonElement old = row.get(field);
		if (field.equalsIgnoreCase("Birthday")) {
			for (String format : new String[] { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" })
				try {
					row.addProperty(field, new SimpleDateFormat(format).parse(value).getTime());
					return;
				} catch (java.text.ParseException e) {
				}
		} else if (NUMBERS.contains(field.toLowerCase()) || old != null && old.isJsonPrimitive() && old.getAsJsonPrimitive().isNumber()) {
			long n = value.trim().matches("-?\\d+") ? Long.parseLong(value.trim()) : 0;
			row.addProperty(field, n);
			if (field.equalsIgnoreCase("RegionID"))
				region(s, row, lawyer, n);
		} else
			row.addProperty(field, value);
	}

	/** Names the region the way the screens show it: "Province City" for a lawyer, Province and City for a user. */
	private static void region(Store s, JsonObject row, boolean lawyer, long id) {
		JsonObject r = s.find("regions", "RegionID", id);
		if (r == null)
			return;
		JsonObject parent = s.find("regions", "RegionID", r.get("ParentID").getAsLong());
		String province = (parent != null ? parent : r).get("Name").getAsString(), city = parent != null ? r.get("Name").getAsString() : "";
		if (lawyer)
			row.addProperty("RegionName", city.isEmpty() ? province : province + " " + city);
		else {
			row.addProperty("Province", province);
			row.addProperty("City", city);
		}
	}

	/** What the audit needs, as the profile screen asks for it. */
	private static boolean complete(JsonObject lawyer) {
		for (String f : new String[] { "FullName", "CertificateNo", "Organization", "CertificatePicUrl", "ColumnIds" })
			if (!lawyer.has(f) || lawyer.get(f).isJsonNull() || lawyer.get(f).getAsString().isEmpty())
				return false;
		for (String f : new String[] { "LawyerLevel", "WorkAge", "RegionID" })
			if (!lawyer.has(f) || lawyer.get(f).getAsInt() < 1)
				return false;
		return true;
	}

	private static byte[] decode(String base64) {
		return Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
	}

	/** Keeps the picture among the user's static files and returns its path there. */
	private static String put(Store s, long id, String name, byte[] data) {
		String path = "/Uploads/UserFiles/" + id + "/" + name;
		s.putFile(path, data);
		return path;
	}

	private static Object picture(Store s, Backend.Req req, String name) {
		byte[] data = s.file("/Uploads/UserFiles/" + req.num("userid", "UserID") + "/" + name);
		return data != null ? data : Json.r1(404, "没有图片");
	}
}
