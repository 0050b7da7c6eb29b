// Part of the backend replacement (stubs/server): the lawyer space: posts and pictures.
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

class Space {
	static void register(Backend b) {
		Store s = b.store;
		// a lawyer's posts grouped by day, newest first; a page holds pagesize days
		b.on("article", "getdayitems", req -> {
			long uid = req.num("userid", "UserID");
			Map<String, JsonObject> days = new LinkedHashMap<>();
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
			for (JsonObject a : newest(s.where("articles", a -> a.get("UserID").getAsLong() == uid && !deleted(a)))) {
				Date created = new Date(a.get("Created").getAsLong());
				JsonObject g = days.get(day.format(created));
				if (g == null) {
					days.put(day.format(created), g = new JsonObject());
					g.addProperty("Title", day.format(created));
					g.addProperty("Time", day.parse(day.format(created)).getTime());
					g.add("items", new JsonArray());
					g.addProperty("isHead", false);
					g.addProperty("isNoData", false);
				}
				g.getAsJsonArray("items").add(a);
			}
			JsonObject page = Json.page(new ArrayList<>(days.values()), req.num("page"), req.num("pagesize"));
			JsonObject o = new JsonObject();
			o.addProperty("RecordCount", days.size());
			JsonObject lawyer = s.find("lawyers", "UserID", uid), user = s.find("users", "UserID", uid);
			if (lawyer == null && user != null) {
				lawyer = new JsonObject();
				lawyer.addProperty("UserID", uid);
				lawyer.add("FullName", user.get("RealName"));
			}
			o.add("Lawyer", lawyer);
			o.add("Items", page.get("rows"));
			return o;
		});
		// posts of one author, or of the organisations in OrgIds (their own channel 3 when IntKeyword4 has bit 2,
		// else their posts and the public channel 2), as the app's local copy selects them
		b.on("article", "getitems", req -> {
			long uid = req.num("UserID", "LawyerID");
			List<String> orgs = Arrays.asList(req.str("OrgIds").replace(" ", "").split(","));
			boolean own = (req.num("IntKeyword4") & 2) != 0;
			List<JsonObject> rows = s.where("articles", a -> !deleted(a) && (uid < 1 || a.get("UserID").getAsLong() == uid)
					&& (req.str("OrgIds").trim().isEmpty() || (own ? orgs.contains(a.get("UserID").getAsString()) && channel(a) == 3
							: orgs.contains(a.get("UserID").getAsString()) || channel(a) == 2)));
			rows.sort((x, y) -> x.get("Tag").getAsInt() != y.get("Tag").getAsInt() ? y.get("Tag").getAsInt() - x.get("Tag").getAsInt()
					: Long.compare(y.get("Updated").getAsLong(), x.get("Updated").getAsLong()));
			return Json.page(rows, req.num("Page"), req.num("PageSize"));
		});
		// a new post: the author's text and any pictures sent with it (file1, file2...)
		b.on("article", "doadd", req -> {
			long uid = req.num("UserID");
			JsonObject user = s.find("users", "UserID", uid);
			if (user == null)
				return Json.r1(404, "用户不存在");
			JsonObject a = new JsonObject();
			a.addProperty("UserID", uid);
			a.addProperty("BUserID", req.num("BUserID"));
			a.addProperty("UserName", user.get("NickName").getAsString());
			for (String f : new String[] { "Title", "Intro", "Details", "Tags", "LinkUrl" })
				a.addProperty(f, req.str(f));
			a.addProperty("ColumnID", req.num("ColumnID"));
			a.addProperty("ChannelID", req.num("ChannelID") > 0 ? req.num("ChannelID") : 2);
			a.addProperty("Tag", req.num("Tag"));
			a.addProperty("Status", req.num("Status"));
			a.addProperty("Hits", 0);
			a.addProperty("Deleted", false);
			a.addProperty("Created", System.currentTimeMillis());
			a.addProperty("Updated", System.currentTimeMillis());
			List<String> pics = new ArrayList<>();
			List<String> parts = new ArrayList<>(req.files.keySet());
			parts.sort(Comparator.comparing(String::length).thenComparing(x -> x));
			for (String part : parts) {
				String key = Long.toString(System.nanoTime(), 36) + pics.size() + ".jpg";
				picture(s, uid, key, req.files.get(part));
				pics.add(key);
			}
			a.addProperty("PicUrls", String.join(",", pics));
			s.insert("articles", "ArticleID", a);
			JsonObject r = Json.r1(200, "发布成功");
			r.addProperty("ItemID", a.get("ArticleID").getAsLong());
			return r;
		});
		// the author takes a post back
		b.on("article", "deleteitem", req -> {
			JsonObject a = s.find("articles", "ArticleID", req.num("ArticleID"));
			if (a == null || a.get("UserID").getAsLong() != req.num("UserID"))
				return Json.r1(404, "没有此内容");
			a.addProperty("Deleted", true);
			a.addProperty("Updated", System.currentTimeMillis());
			return Json.r1(200, "已删除");
		});
		// the cloud's callback once it holds a post's picture: it goes into the author's files and into PicUrls at FileIndex
		b.on("article", "cloud_upload", req -> {
			JsonObject a = s.find("articles", "ArticleID", req.num("ArticleID"));
			byte[] data = s.file("/" + req.str("bucket") + "/" + req.str("key"));
			if (a == null || data == null || req.str("key").isEmpty())
				return Json.r1(404, a == null ? "没有此内容" : "没有此文件");
			long uid = a.get("UserID").getAsLong();
			picture(s, uid, req.str("key"), data);
			List<String> pics = new ArrayList<>(Arrays.asList(a.get("PicUrls").getAsString().split(",", -1)));
			if (pics.size() == 1 && pics.get(0).isEmpty())
				pics.clear();
			int index = (int) req.num("FileIndex");
			while (pics.size() <= index)
				pics.add("");
			pics.set(index, req.str("key"));
			a.addProperty("PicUrls", String.join(",", pics));
			a.addProperty("Updated", System.currentTimeMillis());
			return Json.r1(200, "ok");
		});
	}

	static boolean deleted(JsonObject a) {
		return a.has("Deleted") && a.get("Deleted").getAsBoolean();
	}

	static int channel(JsonObject a) {
		return a.has("ChannelID") ? a.get("ChannelID").getAsInt() : 0;
	}

	static List<JsonObject> newest(List<JsonObject> rows) {
		rows.sort((x, y) -> Long.compare(y.get("Created").getAsLong(), x.get("Created").getAsLong()));
		return rows;
	}

	/** Stores a picture where the app reads it, Uploads/UserFiles/uid/key, and its thumbnail as key_thumb. */
	static void picture(Store s, long uid, String key, byte[] data) throws Exception {
		String dir = "/Uploads/UserFiles/" + uid + "/";
		s.putFile(dir + key, data);
		byte[] thumb = data;
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
		if (img != null) {
			double scale = Math.min(1, 200.0 / Math.max(img.getWidth(), img.getHeight()));
			int w = Math.max(1, (int) (img.getWidth() * scale)), h = Math.max(1, (int) (img.getHeight() * scale));
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			small.getGraphics().drawImage(img.getScaledInstance(w, h, Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(small, key.toLowerCase().endsWith(".png") ? "png" : "jpg", out);
			thumb = out.toByteArray();
		}
		int dot = key.lastIndexOf('.');
		s.putFile(dir + (dot < 0 ? key + "_thumb" : key.substring(0, dot) + "_thumb" + key.substring(dot)), thumb);
	}
}
