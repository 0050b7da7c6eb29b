package com.mellatra;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.support.v4.view.ViewPager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.activity.ShowPicturesActivity;
import com.mellatra.lawyer.law.AlbumPicturesActivity;
import com.mellatra.lawyer.law.AlbumShowPicturesActivity;
import com.mellatra.lawyer.law.LawyerSpaceAddActivity;
import com.mellatra.lawyer.law.LawyerSpaceIndexActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EAlbumItem;
import com.mellatra.space.IndexActivity;
import com.mellatra.space.ListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The lawyer space: posts by day, the space lists, posting with pictures, pictures full screen. */
public class SpaceTest extends AppTest {
	/** The phone's gallery: the media store's image and thumbnail rows. */
	public static class Gallery extends ContentProvider {
		SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, bucket_display_name TEXT, date_added INTEGER)");
			db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY, image_id INTEGER, _data TEXT)");
			return true;
		}

		static String table(Uri uri) {
			return uri.getPath().contains("thumbnails") ? "thumbnails" : "images";
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return db.query(table(uri), columns, where, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	static byte[] jpeg(int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		img.getGraphics().fillRect(w / 4, h / 4, w / 2, h / 2);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		return out.toByteArray();
	}

	/** A photo taken with the camera: its file and its row in the phone's gallery. */
	static File photo(String name) throws Exception {
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), jpeg(640, 480));
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, file.getPath());
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		v.put(MediaStore.Images.Media.DATE_ADDED, file.lastModified() / 1000);
		app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		return file;
	}

	static byte[] get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toByteArray();
		}
	}

	/** Signs in and opens a tab of the main screen's bottom bar. */
	View tab(String account, String title) {
		View root = signIn(account).getWindow().getDecorView();
		settle(1000);
		View cell = findText(root, title);
		while (!(cell.getParent() instanceof AdapterView))
			cell = (View) cell.getParent();
		AdapterView<?> bar = (AdapterView<?>) cell.getParent();
		bar.performItemClick(cell, bar.indexOfChild(cell), 0);
		settle(1000);
		return root;
	}

	/** Signs in and opens "my space" from the shop tab, as the lawyer does. */
	ListActivity mySpace(String account) {
		View shop = tab(account, "法律超市");
		waitFor("my space", () -> findText(shop, "我的空间") != null);
		click((View) findText(shop, "我的空间").getParent());
		return follow(ListActivity.class);
	}

	static ListView rows(Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	static int count(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The user pulls the list past its end (up) or its start (down). */
	static void pull(Activity a, int id, boolean up) throws Exception {
		PullToRefreshListView view = a.findViewById(id);
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		PullToRefreshBase.OnRefreshListener2<ListView> l = (PullToRefreshBase.OnRefreshListener2<ListView>) f.get(view);
		if (up)
			l.onPullUpToRefresh(view);
		else
			l.onPullDownToRefresh(view);
	}

	static final int LIST = com.mellatra.lawyer.lib.R.id.pullToRefreshListView1;

	@Test
	public void postsByDayArePaged() throws Exception {
		ListActivity space = mySpace(LAWYER);
		ListView list = rows(space, LIST);
		waitFor("first page", () -> count(list) > 1);
		String shown = texts(space.getWindow().getDecorView());
		assertTrue(shown, shown.startsWith("律伴空间\n发布\n张明\n11\n03月\n今天接待了"));
		assertTrue(shown, shown.contains("本周在律所做了一场普法讲座"));
		assertEquals("the head and 10 days", 11, count(list));
		pull(space, LIST, true);
		waitFor("second page", () -> count(list) == 12);

		Intent intent = new Intent(app(), ListActivity.class).putExtra("UserID", 20001L);
		ListActivity empty = start(ListActivity.class, intent);
		waitFor("an empty space", () -> findText(empty.getWindow().getDecorView(), "李华") != null);
		assertNotNull(findText(empty.getWindow().getDecorView(), "暂无动态"));
		assertEquals("a space not one's own offers no posting", null, findText(empty.getWindow().getDecorView(), "发布"));
	}

	@Test
	public void spaceOfAllLawyersPagedAndOwnPostsDeleted() throws Exception {
		click(tab(LAWYER, "律师交流").findViewById(R.id.ll_space));
		IndexActivity index = follow(IndexActivity.class);
		View root = index.getWindow().getDecorView();
		ListView list = rows(index, LIST);
		waitFor("the posts", () -> count(list) == 11);
		assertTrue(texts(root).startsWith("律伴空间\n发布\n张律师(10001)\n今天接待了一位咨询合同纠纷的当事人，提醒大家签约前看清违约条款。\n2025-03-11\n删除\n"));
		pull(index, LIST, true);
		waitFor("the second page", () -> count(list) == 14);
		View other = list.getAdapter().getView(list.getHeaderViewsCount() + 9, null, list);
		assertTrue(texts(other), texts(other).startsWith("王律师(10002)\n新人报到"));
		assertEquals("only one's own posts can be deleted", null, findText(other, "删除"));

		click(findText(root, "删除"));
		waitFor("the post gone", () -> findText(root, "今天接待了一位咨询合同纠纷的当事人，提醒大家签约前看清违约条款。") == null);
		assertEquals(null, findText(root, "今天接待了一位咨询合同纠纷的当事人，提醒大家签约前看清违约条款。"));
		waitFor("deleted on the server", () -> backend.store.find("articles", "ArticleID", 1).get("Deleted").getAsBoolean());
	}

	/** Posts a text through a space screen's 发布 and hands the posting screen's result back to it. */
	static void publish(Activity index, String text) {
		click(findText(index.getWindow().getDecorView(), "发布"));
		Intent publish = nextStarted();
		LawyerSpaceAddActivity add = start(LawyerSpaceAddActivity.class, publish);
		type(add, R.id.tv_content, text);
		click(findText(add.getWindow().getDecorView(), "发布"));
		waitFor("the post sent", add::isFinishing);
		shadowOf(index).receiveResult(publish, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
	}

	@Test
	public void spaceOfAllLawyersPagesOnAfterANewPostWithoutRepeats() throws Exception {
		click(tab(LAWYER, "律师交流").findViewById(R.id.ll_space));
		IndexActivity index = follow(IndexActivity.class);
		ListView list = rows(index, LIST);
		waitFor("the posts", () -> count(list) == 11);
		publish(index, "周末值班，欢迎来电咨询。");
		waitFor("the new post on top", () -> count(list) == 12);
		pull(index, LIST, true);
		waitFor("the second page", () -> count(list) >= 15);
		settle(2000);
		assertEquals("the head and 14 posts, each once", 15, count(list));
	}

	@Test
	public void lawyerSpaceIndexShowsNewPostOnTop() throws Exception {
		signIn(LAWYER);
		LawyerSpaceIndexActivity index = start(LawyerSpaceIndexActivity.class);
		View root = index.getWindow().getDecorView();
		ListView list = rows(index, R.id.pull_refresh_list);
		waitFor("the posts", () -> count(list) == 10);
		assertNotNull(findText(root, "今天接待了一位咨询合同纠纷的当事人，提醒大家签约前看清违约条款。"));
		publish(index, "周末值班，欢迎来电咨询。");
		waitFor("the new post on top", () -> list.getChildAt(list.getHeaderViewsCount()) != null
				&& texts(list.getChildAt(list.getHeaderViewsCount())).contains("\n周末值班，欢迎来电咨询。\n"));
		assertEquals("周末值班，欢迎来电咨询。", texts(list.getChildAt(list.getHeaderViewsCount())).split("\n")[1]);
		assertEquals("", backend.store.where("articles", a -> a.get("Intro").getAsString().startsWith("周末值班")).get(0).get("PicUrls").getAsString());
		pull(index, R.id.pull_refresh_list, true);
		settle(1000);
		assertEquals("the next page repeats no post", 14, count(list));
	}

	@Test
	public void postWithPicture() throws Exception {
		File photo = photo("IMG_0001.jpg");
		ListActivity space = mySpace(LAWYER);
		click(findText(space.getWindow().getDecorView(), "发布"));
		LawyerSpaceAddActivity add = follow(LawyerSpaceAddActivity.class);
		click(findText(add.getWindow().getDecorView(), "发布"));
		assertEquals("请说两句吧，或是上传图片！", ShadowToast.getTextOfLatestToast());

		GridView grid = add.findViewById(R.id.gridView1);
		waitFor("the add tile", () -> grid.getChildAt(0) != null);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent pick = nextStarted();
		AlbumPicturesActivity album = start(AlbumPicturesActivity.class, pick);
		GridView pictures = album.findViewById(R.id.gridView1);
		waitFor("the photo", () -> pictures.getChildAt(0) != null);
		click(pictures.getChildAt(0).findViewById(R.id.image));
		click(album.findViewById(R.id.btn_sure));
		assertTrue(album.isFinishing());
		shadowOf(add).receiveResult(pick, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
		waitFor("the picture and the add tile", () -> grid.getAdapter().getCount() == 2);
		assertEquals("the picture and the add tile", 2, grid.getAdapter().getCount());

		type(add, R.id.tv_content, "今天去法院立案，一切顺利。");
		click(findText(add.getWindow().getDecorView(), "发布"));
		waitFor("the post sent", add::isFinishing);
		JsonObject post = backend.store.where("articles", a -> a.get("Intro").getAsString().startsWith("今天去法院立案")).get(0);
		waitFor("the picture stored", () -> !post.get("PicUrls").getAsString().isEmpty());
		String key = post.get("PicUrls").getAsString(), dir = Config.StaticUrl + "Uploads/UserFiles/10001/";
		assertArrayEquals(Files.readAllBytes(photo.toPath()), get(dir + key));
		assertNotNull(ImageIO.read(new ByteArrayInputStream(get(dir + key.replace(".", "_thumb.")))));

		pull(space, LIST, false);
		waitFor("the new post listed", () -> findText(space.getWindow().getDecorView(), "今天去法院立案，一切顺利。") != null);
	}

	/** The cloud stores a picture of a post and calls the server back, as after an upload from the author's phone. */
	static String upload(long article, long author, int index, byte[] data) throws Exception {
		String host = "http://" + System.getProperty("mellatra.server", "127.0.0.1"), key = "p" + index + System.nanoTime() + ".jpg";
		post(host + ":8002/upload?bucket=space&key=" + key, "application/octet-stream", data);
		post(host + ":8001/api/Article", "application/x-www-form-urlencoded", ("ArticleID=" + article + "&UserID=" + author + "&FileIndex=" + index
				+ "&method=cloud_upload&bucket=space&key=" + key).getBytes("UTF-8"));
		return key;
	}

	static void post(String url, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		c.getOutputStream().write(body);
		assertEquals(200, c.getResponseCode());
	}

	/** The picture on the pager's page (the page the adapter made for that position). */
	static ImageView picture(ViewPager pager, int page) {
		return ((View) pager.getAdapter().instantiateItem(pager, page)).findViewById(R.id.imageView1);
	}

	@Test
	public void picturesFullScreen() throws Exception {
		byte[] photo = jpeg(800, 600);
		String first = upload(13, 10002, 0, photo), second = upload(13, 10002, 1, jpeg(300, 300));
		assertEquals(first + "," + second, backend.store.find("articles", "ArticleID", 13).get("PicUrls").getAsString());
		signIn(LAWYER);
		ListActivity space = start(ListActivity.class, new Intent(app(), ListActivity.class).putExtra("UserID", 10002L));
		waitFor("the post", () -> findText(space.getWindow().getDecorView(), "新人报到，请多指教。") != null);
		click(findText(space.getWindow().getDecorView(), "新人报到，请多指教。"));
		ShowPicturesActivity show = follow(ShowPicturesActivity.class);
		String dir = Config.StaticUrl + "Uploads/UserFiles/10002/";
		assertEquals(Arrays.asList(dir + first, dir + second), show.getIntent().getSerializableExtra("items"));
		ViewPager pager = show.findViewById(R.id.viewpager);
		waitFor("the first picture", () -> picture(pager, 0).getDrawable() != null);
		assertEquals("the second loads when shown", null, picture(pager, 1).getDrawable());

		EAlbumItem remote = new EAlbumItem(), local = new EAlbumItem(), none = new EAlbumItem();
		remote.Url = first;
		remote.UserID = 10002;
		local.ImagePath = photo("IMG_0002.jpg").getPath();
		ArrayList<EAlbumItem> items = new ArrayList<>(Arrays.asList(remote, local, none));
		AlbumShowPicturesActivity album = start(AlbumShowPicturesActivity.class, new Intent(app(), AlbumShowPicturesActivity.class).putExtra("Items", items));
		ViewPager pages = album.findViewById(R.id.viewpager);
		waitFor("the picture downloaded", () -> picture(pages, 0).getDrawable() != null);
		pages.setCurrentItem(1);
		waitFor("the photo on the phone", () -> picture(pages, 1).getDrawable() != null);
		assertNotNull("the photo on the phone", picture(pages, 1).getDrawable());
		pages.setCurrentItem(2);
		waitFor("the failure tip", () -> "获取原图失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("获取原图失败", ShadowToast.getTextOfLatestToast());
	}
}
