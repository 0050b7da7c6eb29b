package com.mellatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mellatra.account.IDCardActivity;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.lawyer.law.EditDialogActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.SelectColumnActivity;
import com.mellatra.widget.Alert;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile the sign-in leads an uncertified lawyer to: edits, pictures, the ID card and the audit submission. */
public class ProfileTest extends AppTest {
	private static final String UID = "10002";

	@Test
	public void uncertifiedLawyerCompletesProfileAndSubmitsIt() {
		MyInfoActivity my = myInfo();
		edit(my, R.id.rl_orgName, "明理律师事务所");
		edit(my, R.id.rl_cno, "11101201010000001");
		Activity city = open(my, R.id.rl_area, SelectCityListActivity.class);
		clickRow(city, "广东");
		clickRow(city, "深圳");
		back(my, city);
		// the practice areas are copied from res/raw/column by the start-up work a few seconds after the app starts
		waitForPracticeAreas();
		Activity column = open(my, R.id.rl_column, SelectColumnActivity.class);
		clickRow(column, "婚姻家庭");
		clickRow(column, "合同纠纷");
		click(findText(decor(column), column.getString(R.string.btn_ok)));
		back(my, column);
		choose(my, R.id.rl_kind, 2);
		choose(my, R.id.rl_workAge, 2);
		picture(my, R.id.rl_cno_up);
		waitFor("certificate uploaded", () -> "已上传".equals(text(my, R.id.tv_cno_up)));
		click(my.findViewById(com.mellatra.core.R.id.btn_submit));
		waitFor("pending audit shown", () -> "待审核".equals(text(my, R.id.tv_status)));
		// the screen reloads the profile from the server after the save
		waitFor("saved region shown", () -> "广东 深圳".equals(text(my, R.id.tv_area)));
		assertEquals("请等待审核", text(my, R.id.tv_msg));
		JsonObject lawyer = backend.store.find("lawyers", "UserID", 10002);
		assertEquals(2, lawyer.get("Status").getAsInt());
		assertEquals("明理律师事务所", lawyer.get("Organization").getAsString());
		assertEquals("11101201010000001", lawyer.get("CertificateNo").getAsString());
		assertEquals(440300, lawyer.get("RegionID").getAsInt());
		assertEquals("1,5", lawyer.get("ColumnIds").getAsString());
		assertEquals(3, lawyer.get("LawyerLevel").getAsInt());
		assertEquals(3, lawyer.get("WorkAge").getAsInt());
		assertArrayEquals(backend.store.file("/Uploads/UserFiles/" + UID + "/certificate.png"),
				get(Config.getCertificateUrl(10002)));
	}

	@Test
	public void emptyRequiredFieldAndIncompleteProfileAreRefused() {
		MyInfoActivity my = myInfo();
		EditDialogActivity edit = open(my, R.id.rl_realName, EditDialogActivity.class);
		type(edit, R.id.editText1, "");
		click(findText(decor(edit), edit.getString(R.string.btn_ok)));
		assertEquals("持证人姓名不能为空", String.valueOf(((EditText) edit.findViewById(R.id.editText1)).getError()));
		assertFalse(edit.isFinishing());
		click(my.findViewById(com.mellatra.core.R.id.btn_submit));
		String tips = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (String missing : new String[] { "执业证号", "执业机构", "执业证书", "律师类型", "专业方向" })
			assertTrue(tips, tips.contains("请填写您的" + missing) || tips.contains("请上传您的" + missing));
		settle(500);
		assertEquals(0, backend.store.find("lawyers", "UserID", 10002).get("Status").getAsInt());
	}

	@Test
	public void headAndIdCardPicturesAreStoredAndServedBack() throws Exception {
		MyInfoActivity my = myInfo();
		picture(my, R.id.rl_face);
		waitFor("head stored", () -> backend.store.file("/Uploads/UserFiles/" + UID + "/UserFacePicture.png") != null);
		assertArrayEquals(backend.store.file("/Uploads/UserFiles/" + UID + "/face.png"), get(Config.getUserFaceUrl(10002)));
		IDCardActivity card = start(IDCardActivity.class);
		click(card.findViewById(R.id.btn_upload));
		assertEquals("请选择要上传的图片", shownTip(card));
		for (int side : new int[] { R.id.iv_idcard1, R.id.iv_idcard2 }) {
			click(card.findViewById(side));
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			Intent pick = nextStarted();
			assertEquals(Intent.ACTION_PICK, pick.getAction());
			shadowOf(card).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(side + ".png"))));
		}
		click(card.findViewById(R.id.btn_upload));
		waitFor("both sides uploaded", () -> shadowOf(card).getResultCode() == Activity.RESULT_OK);
		JsonObject lawyer = backend.store.find("lawyers", "UserID", 10002);
		assertEquals("/Uploads/UserFiles/" + UID + "/idcardback.png", lawyer.get("IDCardBackPicUrl").getAsString());
		assertArrayEquals(backend.store.file(lawyer.get("IDCardPicUrl").getAsString()),
				get(Config.getApiUrl() + "lawyer?method=getidcard&userid=" + UID));
	}

	/** Signs in as the uncertified lawyer, whom the sign-in sends to the profile, loaded from the server. */
	private MyInfoActivity myInfo() {
		logOn(UNCERTIFIED, PASSWORD);
		MyInfoActivity my = follow(MyInfoActivity.class);
		// it shows the phone's copy at once, then the server's over it (and over any edit made meanwhile) when its fetch ends
		waitFor("profile loaded", () -> "王芳".equals(text(my, R.id.tv_realName)) && ShadowDialog.getShownDialogs().stream()
				.anyMatch(d -> !d.isShowing() && texts(d.getWindow().getDecorView()).contains("请稍候")));
		return my;
	}

	private <T extends Activity> T open(Activity from, int row, Class<T> screen) {
		click(from.findViewById(row));
		return follow(screen);
	}

	/** Hands the closed screen's result back to the one that started it, as Android does. */
	static void back(Activity to, Activity from) {
		assertTrue(from.isFinishing());
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private void edit(Activity my, int row, String value) {
		EditDialogActivity edit = open(my, row, EditDialogActivity.class);
		type(edit, R.id.editText1, value);
		click(findText(decor(edit), edit.getString(R.string.btn_ok)));
		back(my, edit);
	}

	/** Picks the index in the row's choice dialog and confirms it. */
	private static void choose(Activity my, int row, int index) {
		click(my.findViewById(row));
		Alert alert = (Alert) ShadowDialog.getLatestDialog();
		alert.holder.rg.check(index);
		click(alert.holder.right_button);
	}

	/** Takes a photo for the row as the camera and the crop screen would: the photo file, then the cropped bitmap. */
	private static void picture(Activity my, int row) {
		click(my.findViewById(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = nextStarted();
		Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(out.getPath());
		shadowOf(my).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = nextStarted();
		shadowOf(my).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", bitmap(0xFF3366CC)));
	}

	private static File photo(String path) {
		File file = path.startsWith("/") ? new File(path) : new File(app().getCacheDir(), path);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap(0xFFCC6633).compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return file;
	}

	private static Bitmap bitmap(int color) {
		Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	static View decor(Activity a) {
		return a.getWindow().getDecorView();
	}

	static String text(Activity a, int id) {
		return String.valueOf(((TextView) a.findViewById(id)).getText());
	}

	/** Clicks the row of a list or grid under the screen that shows the text. */
	static void clickRow(Activity a, String text) {
		assertTrue("row " + text, clickRow(decor(a), text));
	}

	static boolean clickRow(View v, String text) {
		if (v instanceof AdapterView && v.getVisibility() == View.VISIBLE) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				if (findText(row, text) != null) {
					list.performItemClick(row, i, list.getItemIdAtPosition(i));
					org.robolectric.shadows.ShadowLooper.idleMainLooper();
					return true;
				}
			}
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (clickRow(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/** The text of the last tip the screen showed. */
	private static String shownTip(Activity a) {
		android.widget.Toast toast = org.robolectric.shadows.ShadowToast.getLatestToast();
		return toast != null ? texts(toast.getView()).trim() : org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	static byte[] get(String url) {
		try (InputStream in = new URL(url).openStream()) {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			for (int b; (b = in.read()) >= 0;)
				out.write(b);
			return out.toByteArray();
		} catch (Exception e) {
			throw new IllegalStateException(url, e);
		}
	}
}
