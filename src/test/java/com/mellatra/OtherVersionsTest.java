package com.mellatra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mellatra.core.activity.EditDialogActivity;
import com.mellatra.core.activity.SelectColumnActivity;
import com.mellatra.core.activity.SelectRegionActivity;
import com.mellatra.libs.doc.AddActivity;
import com.mellatra.libs.doc.ListActivity;
import com.mellatra.libs.doc.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The other versions' screens that are built: the document library, the region and column pickers, the editors. */
public class OtherVersionsTest extends AppTest {
	@Test
	public void documentListShowsMyUploadedDocumentsNewestFirst() {
		signIn(LAWYER);
		ListActivity list = start(ListActivity.class);
		waitFor("documents", () -> texts(list.getWindow().getDecorView()).contains("民事起诉状"));
		String shown = texts(list.getWindow().getDecorView());
		assertTrue(shown, shown.indexOf("民事起诉状") < shown.indexOf("房屋租赁合同"));
		assertTrue(shown, shown.contains("诉讼文书") && shown.contains("起诉状格式"));
	}

	@Test
	public void uploadedDocumentJoinsTheList() throws Exception {
		signIn(LAWYER);
		ListActivity list = start(ListActivity.class);
		click(findText(list.getWindow().getDecorView(), "上传"));
		AddActivity add = follow(AddActivity.class);
		waitFor("the config", () -> texts(add.getWindow().getDecorView()).contains("10M"));
		fill(add, "诉讼文书", "答辩状", "民事答辩状格式", "%PDF-1.4 answer");
		click(add.findViewById(R.id.button1));
		waitFor("the upload", add::isFinishing);
		List<JsonObject> docs = backend.store.where("docs", d -> d.get("Title").getAsString().equals("答辩状"));
		assertEquals(1, docs.size());
		assertEquals(2, docs.get(0).get("ColumnID").getAsInt());
		assertEquals("民事答辩状格式", docs.get(0).get("Intro").getAsString());
		assertEquals("%PDF-1.4 answer", new String(backend.store.file(docs.get(0).get("Path").getAsString()), "UTF-8"));
		ListActivity again = start(ListActivity.class);
		waitFor("the new document", () -> texts(again.getWindow().getDecorView()).contains("答辩状"));
		String shown = texts(again.getWindow().getDecorView());
		assertTrue(shown, shown.indexOf("答辩状") < shown.indexOf("民事起诉状"));
	}

	@Test
	public void uploadFormAsksForColumnTitleDescriptionAndFileInTurn() throws Exception {
		signIn(LAWYER);
		AddActivity add = start(AddActivity.class);
		waitFor("the config", () -> texts(add.getWindow().getDecorView()).contains("10M"));
		click(add.findViewById(R.id.button1));
		assertEquals("请选择文档类型", ShadowToast.getTextOfLatestToast());
		pickColumn(add, "合同范本");
		click(add.findViewById(R.id.button1));
		assertEquals("请输入文档标题", String.valueOf(((EditText) add.findViewById(R.id.et_title)).getError()));
		type(add, R.id.et_title, "借款合同");
		click(add.findViewById(R.id.button1));
		assertEquals("请输入文档描述", String.valueOf(((EditText) add.findViewById(R.id.et_description)).getError()));
		type(add, R.id.et_description, "民间借贷");
		click(add.findViewById(R.id.button1));
		assertEquals("请选择要上传的文件", ShadowToast.getTextOfLatestToast());
		settle(300);
		assertFalse(add.isFinishing());
		assertEquals(2, backend.store.table("docs").size());
	}

	@Test
	public void columnPickerReturnsTheTappedColumn() {
		SelectColumnActivity picker = start(SelectColumnActivity.class, new Intent(app(), SelectColumnActivity.class)
				.putExtra("entry", Config.getApiUrl() + "column?method=getitems").putExtra("Title", "擅长领域"));
		ListView list = (ListView) picker.findViewById(R.id.listView1);
		waitFor("columns", () -> list.getAdapter().getCount() == 21);
		assertTrue(texts(picker.getWindow().getDecorView()).startsWith("擅长领域\n"));
		pick(list, "交通事故");
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(3L, shadowOf(picker).getResultIntent().getLongExtra("id", 0));
		assertEquals("交通事故", shadowOf(picker).getResultIntent().getStringExtra("title"));
	}

	@Test
	public void columnGridShowsTwelveAPage() {
		SelectColumnActivity picker = start(SelectColumnActivity.class, new Intent(app(), SelectColumnActivity.class)
				.putExtra("entry", Config.getApiUrl() + "column?method=getitems").putExtra("sudoku", true));
		ViewPager pages = (ViewPager) picker.findViewById(R.id.viewpager);
		waitFor("two pages", () -> pages.getAdapter() != null && pages.getAdapter().getCount() == 2 && pages.getChildCount() == 2);
		GridView first = (GridView) pages.getChildAt(0).findViewById(R.id.gridView1), second = (GridView) pages.getChildAt(1).findViewById(R.id.gridView1);
		assertEquals(12, first.getAdapter().getCount());
		assertEquals(9, second.getAdapter().getCount());
		pick(second, "环境保护");
		assertEquals(21L, shadowOf(picker).getResultIntent().getLongExtra("id", 0));
	}

	@Test
	public void regionPickerGoesDownToTheCityAndHandsItBackThroughEachLevel() {
		Activity top = regions(new Intent().putExtra("id", 440300L));
		ListView list = (ListView) top.findViewById(R.id.listView1);
		waitFor("provinces", () -> list.getAdapter().getCount() == 2);
		assertEquals("广东  ", shownPath(top));
		pick(list, "广东");
		SelectRegionActivity cities = follow(SelectRegionActivity.class);
		ListView cityList = (ListView) cities.findViewById(R.id.listView1);
		waitFor("cities", () -> cityList.getAdapter().getCount() == 2);
		assertEquals("广东  深圳  ", shownPath(cities));
		pick(cityList, "深圳");
		Intent picked = shadowOf(cities).getResultIntent();
		assertArrayEquals(new Object[] { 440300L, "深圳市", "深圳", "广东" }, new Object[] { picked.getLongExtra("id", 0),
				picked.getStringExtra("name"), picked.getStringExtra("shortName"), picked.getStringExtra("parentName") });
		shadowOf(top).receiveResult(cities.getIntent(), Activity.RESULT_OK, picked);
		assertTrue(top.isFinishing());
		assertEquals(picked, shadowOf(top).getResultIntent());
	}

	@Test
	public void municipalityTakesOneLevelMoreAndKeepsItsName() {
		Activity top = regions(new Intent());
		ListView list = (ListView) top.findViewById(R.id.listView1);
		waitFor("provinces", () -> list.getAdapter().getCount() == 2);
		pick(list, "北京");
		SelectRegionActivity district = follow(SelectRegionActivity.class);
		ListView l2 = (ListView) district.findViewById(R.id.listView1);
		waitFor("the city level", () -> l2.getAdapter().getCount() == 1);
		pick(l2, "市辖区");
		assertFalse(district.isFinishing());
		SelectRegionActivity third = follow(SelectRegionActivity.class);
		ListView l3 = (ListView) third.findViewById(R.id.listView1);
		waitFor("districts", () -> l3.getAdapter().getCount() == 2);
		pick(l3, "朝阳");
		assertEquals(110105L, shadowOf(third).getResultIntent().getLongExtra("id", 0));
		assertEquals("北京", shadowOf(third).getResultIntent().getStringExtra("parentName"));
	}

	@Test
	public void editorsReturnTheValueOnlyWhenRequiredAndPatternAreMet() {
		for (Class<? extends Activity> editor : new Class[] { EditDialogActivity.class, com.mellatra.activity.EditDialogActivity.class }) {
			Activity edit = start(editor, new Intent(app(), editor).putExtra("Title", "执业证号").putExtra("Prompt", "请填写17位执业证号")
					.putExtra("StrValue", "1440").putExtra("Require", true).putExtra("RequirePrompt", "执业证号不能为空")
					.putExtra("Pattern", "^\\d{17}$").putExtra("PatternPrompt", "执业证号为17位数字"));
			EditText field = (EditText) edit.findViewById(R.id.editText1);
			assertEquals("1440", field.getText().toString());
			type(edit, R.id.editText1, "");
			click(findText(edit.getWindow().getDecorView(), "保存"));
			assertEquals("执业证号不能为空", String.valueOf(field.getError()));
			type(edit, R.id.editText1, "1440");
			click(findText(edit.getWindow().getDecorView(), "保存"));
			assertEquals("执业证号为17位数字", String.valueOf(field.getError()));
			assertFalse(edit.isFinishing());
			type(edit, R.id.editText1, "14401201810012345");
			click(findText(edit.getWindow().getDecorView(), "保存"));
			assertTrue(edit.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
			assertEquals("14401201810012345", shadowOf(edit).getResultIntent().getStringExtra("StrValue"));
		}
	}

	@Test
	public void imageEditorReturnsThePickedPicture() throws Exception {
		File dir = app().getFilesDir(), photo = new File(dir, "photo.png");
		ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", photo);
		byte[] picked = Files.readAllBytes(photo.toPath());
		Activity edit = start(com.mellatra.activity.EditDialogActivity.class, new Intent(app(), com.mellatra.activity.EditDialogActivity.class)
				.putExtra("Title", "执业证照片").putExtra("EditType", 4).putExtra("ImagePrompt", "请上传执业证照片")
				.putExtra("ImagePath", dir.getPath()).putExtra("ImageFileName", "cert.jpg"));
		assertEquals(View.GONE, edit.findViewById(R.id.single_edit).getVisibility());
		click(edit.findViewById(R.id.btn1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent gallery = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(edit).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Intent crop = nextStarted();
		assertEquals(Uri.fromFile(photo), crop.getData());
		Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "jpg", new File(cropped.getPath()));
		shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());
		click(findText(edit.getWindow().getDecorView(), "保存"));
		assertTrue(new File(dir, "cert.jpg").length() > 0);
		assertFalse(shadowOf(edit).getResultIntent().getStringExtra("ImageData").isEmpty());
		assertArrayEquals("the picked picture stays as it was", picked, Files.readAllBytes(photo.toPath()));
	}

	/** The region picker as a caller of its version starts it, once the app holds the directory (a column list reply brings it). */
	private Activity regions(Intent extras) {
		SelectColumnActivity columns = start(SelectColumnActivity.class, new Intent(app(), SelectColumnActivity.class)
				.putExtra("entry", Config.getApiUrl() + "column?method=getitems"));
		waitFor("the directory", () -> ((ListView) columns.findViewById(R.id.listView1)).getAdapter().getCount() > 0);
		return start(SelectRegionActivity.class, extras.setClass(app(), SelectRegionActivity.class).putExtra("maxDepth", 2));
	}

	/** The path of the region the picker was started with, down to the level it shows, when it shows it. */
	private static String shownPath(Activity picker) {
		return picker.findViewById(R.id.ll_selected).getVisibility() == View.VISIBLE
				? ((TextView) picker.findViewById(R.id.tv_title)).getText().toString() : "";
	}

	private void fill(AddActivity add, String column, String title, String description, String content) throws Exception {
		pickColumn(add, column);
		type(add, R.id.et_title, title);
		type(add, R.id.et_description, description);
		click(add.findViewById(R.id.tv_up));
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
		File file = new File(add.getFilesDir(), title + ".pdf");
		Files.write(file.toPath(), content.getBytes("UTF-8"));
		shadowOf(add).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(file.getName(), texts(add.findViewById(R.id.tv_up)).trim());
	}

	private static void pickColumn(AddActivity add, String column) {
		click(add.findViewById(R.id.tv_column));
		pick((ListView) add.popupWindow.getContentView().findViewById(R.id.listView1), column);
		assertEquals(column, texts(add.findViewById(R.id.tv_column)).trim());
	}

	/** Taps the row that shows text. */
	private static void pick(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (findText(list.getAdapter().getView(i, null, list), text) != null) {
				list.performItemClick(null, i, 0);
				return;
			}
		throw new AssertionError("no row " + text);
	}
}
