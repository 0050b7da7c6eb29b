package com.mellatra;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.lawyer.law.JoinActivity;
import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Registering as a lawyer from the sign-in screen. */
public class JoinTest extends AppTest {
	private static final String PHONE = "13700000016", NEW_PASSWORD = "abc123";

	@Test
	public void newLawyerRegistersAndSignsIn() throws Exception {
		JoinActivity join = open();
		phone(join, PHONE);
		submitStep1(join, sms(join, PHONE));
		photo(join, view(join, 1, R.id.roundImageView1));
		((EditText) view(join, 1, R.id.realName)).setText("赵新");
		((EditText) view(join, 1, R.id.LawFirmName)).setText("新城律师事务所");
		click(view(join, 1, R.id.join_submit));
		photo(join, view(join, 2, R.id.btn2));
		click(view(join, 2, R.id.join_submit));
		assertTrue(follow(MyInfoActivity.class).getIntent().getBooleanExtra("NewUser", false));
		JsonObject user = backend.store.where("users", u -> PHONE.equals(u.get("CellPhone").getAsString())).get(0);
		long id = user.get("UserID").getAsLong();
		assertEquals(NEW_PASSWORD, user.get("Password").getAsString());
		JsonObject lawyer = backend.store.find("lawyers", "UserID", id);
		assertEquals("赵新", lawyer.get("FullName").getAsString());
		assertEquals("新城律师事务所", lawyer.get("LawFirmName").getAsString());
		assertNotNull(backend.store.file(user.get("UserFace").getAsString()));
		assertNotNull(backend.store.file(lawyer.get("CertificatePicUrl").getAsString()));

		LogonActivity logon = start(LogonActivity.class);
		assertEquals(PHONE, ((EditText) logon.findViewById(R.id.et_logon_account)).getText().toString());
		type(logon, R.id.et_logon_password, NEW_PASSWORD);
		click(logon.findViewById(R.id.btn_logon));
		MyInfoActivity profile = follow(MyInfoActivity.class);
		assertEquals(id, app().getSharedPreferences("UserInfo", 0).getInt("UserID", 0));
		waitFor("the firm on the profile", () -> findText(profile.getWindow().getDecorView(), "新城律师事务所") != null);
	}

	@Test
	public void takenPhoneWrongCodeAndEmptyNameAreRefused() {
		int users = backend.store.table("users").size();
		JoinActivity join = open();
		EditText phone = (EditText) view(join, 0, R.id.cellphone);
		phone(join, LAWYER);
		assertEquals("该手机号码已被注册", String.valueOf(phone.getError()));
		assertFalse(view(join, 0, R.id.join_submit).isEnabled());
		phone(join, PHONE);
		assertTrue(view(join, 0, R.id.join_submit).isEnabled());
		String code = sms(join, PHONE);
		submitStep1(join, code.equals("000000") ? "111111" : "000000");
		assertEquals("验证码不正确", String.valueOf(((EditText) view(join, 0, R.id.et_sms)).getError()));
		assertFalse(join.fragments.get(1).isAdded());
		submitStep1(join, code);
		click(view(join, 1, R.id.join_submit));
		assertEquals("请填写真实姓名", String.valueOf(((EditText) view(join, 1, R.id.realName)).getError()));
		assertFalse(join.fragments.get(2).isAdded());
		assertEquals(users, backend.store.table("users").size());
	}

	private JoinActivity open() {
		LogonActivity logon = start(LogonActivity.class);
		click(logon.findViewById(R.id.btn_logon_join));
		return follow(JoinActivity.class);
	}

	private static View view(JoinActivity join, int step, int id) {
		return join.fragments.get(step).getView().findViewById(id);
	}

	/** Types the phone number and waits for the check whether it is taken. */
	private static void phone(JoinActivity join, String number) {
		((EditText) view(join, 0, R.id.cellphone)).setText(number);
		waitFor("phone checked", () -> !join.dialog.isShowing());
	}

	/** Asks for the SMS code and returns it as the phone receives it. */
	private static String sms(JoinActivity join, String number) {
		click(view(join, 0, R.id.btn_getsms));
		waitFor("code sent", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证码已发送"));
		List<JsonObject> sent = backend.store.where("sms", r -> number.equals(r.get("CellPhone").getAsString()));
		return sent.get(sent.size() - 1).get("Code").getAsString();
	}

	private static void submitStep1(JoinActivity join, String code) {
		((EditText) view(join, 0, R.id.et_sms)).setText(code);
		((EditText) view(join, 0, R.id.userpassword)).setText(NEW_PASSWORD);
		((EditText) view(join, 0, R.id.repassword)).setText(NEW_PASSWORD);
		click(view(join, 0, R.id.join_submit));
	}

	/** Takes a photo with the picture view: the camera writes it where it is asked to, the crop screen hands it back. */
	private static void photo(JoinActivity join, View picture) throws Exception {
		click(picture);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowLooper.idleMainLooper();
		Intent camera = nextStarted();
		Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(join).receiveResult(camera, Activity.RESULT_OK, null);
		shadowOf(join).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		ShadowLooper.idleMainLooper();
	}
}
