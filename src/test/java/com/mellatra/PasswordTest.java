package com.mellatra;

import android.app.Dialog;
import android.widget.EditText;

import com.mellatra.account.ChangePasswordActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;

public class PasswordTest extends AppTest {
	@Test
	public void newPasswordSignsIn() {
		ChangePasswordActivity change = open();
		submit(change, PASSWORD, "654321", "654321");
		waitFor("reply", () -> answer().contains("密码修改成功"));
		assertEquals("654321", backend.store.find("users", "UserID", 10001).get("Password").getAsString());
		logOn(LAWYER, "654321");
		follow(MainActivity.class);
	}

	@Test
	public void wrongOldPasswordIsRefused() {
		ChangePasswordActivity change = open();
		submit(change, "111111", "654321", "654321");
		waitFor("reply", () -> answer().contains("原密码错误"));
		assertEquals(PASSWORD, backend.store.find("users", "UserID", 10001).get("Password").getAsString());
	}

	@Test
	public void emptyShortSameOrMismatchedFieldsAreRefusedHere() {
		ChangePasswordActivity change = open();
		String[][] cases = { { "", "654321", "654321", "请输入原登录密码" }, { PASSWORD, "", "", "请输入新登录密码" },
				{ PASSWORD, "6543", "6543", "请至少设置6位以上的登录密码" }, { PASSWORD, PASSWORD, PASSWORD, "新密码不能与原密码相同" },
				{ PASSWORD, "654321", "", "请再次输入新密码" }, { PASSWORD, "654321", "654322", "两次输入的密码不同" } };
		int[] fields = { R.id.et_oldPassword, R.id.et_newPassword, R.id.et_newPassword, R.id.et_newPassword,
				R.id.et_confirmPassword, R.id.et_confirmPassword };
		for (int i = 0; i < cases.length; i++) {
			submit(change, cases[i][0], cases[i][1], cases[i][2]);
			assertEquals(cases[i][3], String.valueOf(((EditText) change.findViewById(fields[i])).getError()));
			((EditText) change.findViewById(fields[i])).setError(null);
		}
		settle(500);
		assertEquals(PASSWORD, backend.store.find("users", "UserID", 10001).get("Password").getAsString());
	}

	private ChangePasswordActivity open() {
		MainActivity main = signIn(LAWYER);
		MyAccountTest.clickItem(main, "我的律伴");
		MyAccountTest.clickItem(main, "修改密码");
		return follow(ChangePasswordActivity.class);
	}

	private static void submit(ChangePasswordActivity change, String old, String password, String confirm) {
		type(change, R.id.et_oldPassword, old);
		type(change, R.id.et_newPassword, password);
		type(change, R.id.et_confirmPassword, confirm);
		click(change.findViewById(R.id.button1));
	}

	private static String answer() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
	}
}
