package com.mellatra;

import android.content.SharedPreferences;
import android.support.v4.app.Fragment;
import android.view.View;

import com.google.gson.JsonObject;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.lawyer.law.LaunchActivity;
import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.home.FragmentIndex;
import com.mellatra.lawyer.law.home.FragmentNotAuth;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 2-4: signing in, the next start signing in by itself, and signing out. */
public class SignInTest extends AppTest {
	private static SharedPreferences stored() {
		return app().getSharedPreferences("UserInfo", 0);
	}

	/** The text of the last tip shown. */
	private static String toast() {
		return ShadowToast.getLatestToast() == null ? "" : texts(ShadowToast.getLatestToast().getView());
	}

	@Test
	public void certifiedLawyerReachesCertifiedHome() {
		MainActivity main = signIn(LAWYER);
		settle(1000); // time for a wrong switch to the not-certified page to show
		waitFor("certified home shown", () -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentIndex && f.isVisible()));
		boolean index = false;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			assertFalse("not-certified page", f instanceof FragmentNotAuth);
			index |= f instanceof FragmentIndex && f.isVisible();
		}
		assertTrue("certified home shown", index);
		assertEquals(10001, stored().getInt("UserID", 0));
		assertEquals(LAWYER, stored().getString("account", ""));
	}

	@Test
	public void uncertifiedLawyerIsAskedForProfile() {
		logOn(UNCERTIFIED, PASSWORD);
		MyInfoActivity info = follow(MyInfoActivity.class);
		assertFalse(info.isFinishing());
		assertEquals(10002, stored().getInt("UserID", 0));
	}

	@Test
	public void refusedSignInStaysWithItsMessageAndStoresNothing() {
		LogonActivity logon = logOn(LAWYER, "");
		assertEquals("请输入账号和密码\n", toast());
		type(logon, R.id.et_logon_password, "wrong");
		click(logon.findViewById(R.id.btn_logon));
		waitFor("refusal", () -> toast().equals("账号或密码错误\n"));
		settle(500);
		assertNull(nextStarted());
		assertFalse(logon.isFinishing());
		assertEquals(0, stored().getInt("UserID", 0));
		assertEquals("", stored().getString("account", ""));
	}

	/** A client's account is refused by the lawyer app and stored nowhere, so the next start asks again. */
	@Test
	public void clientAccountIsRefused() {
		logOn("13900000001", PASSWORD);
		waitFor("refusal", () -> toast().equals("此账号不能登录律师端\n"));
		assertEquals(0, stored().getInt("UserID", 0));
		start(LaunchActivity.class);
		follow(LogonActivity.class);
	}

	@Test
	public void nextStartSignsInByItself() {
		signIn(LAWYER).finish();
		JsonObject user = backend.store.find("users", "UserID", 10001);
		user.addProperty("Password", "changed");
		start(LaunchActivity.class);
		follow(LogonActivity.class);
		user.addProperty("Password", PASSWORD);
		user.addProperty("UserRole", 1);
		start(LaunchActivity.class);
		follow(LogonActivity.class);
		user.addProperty("UserRole", 14680064);
		start(LaunchActivity.class);
		follow(MainActivity.class);
	}

	@Test
	public void lockedOrDeletedAccountGoesBackToSignIn() {
		signIn(LAWYER).finish();
		for (String flag : new String[] { "Locked", "Deleted" }) {
			JsonObject user = backend.store.find("users", "UserID", 10001);
			user.addProperty(flag, true);
			ShadowToast.reset();
			start(LaunchActivity.class);
			LogonActivity logon = follow(LogonActivity.class);
			type(logon, R.id.et_logon_password, PASSWORD);
			click(logon.findViewById(R.id.btn_logon));
			waitFor("refusal", () -> toast().equals("该账号已被锁定或删除\n"));
			assertNull(nextStarted());
			user.remove(flag);
		}
	}

	@Test
	public void signOutReturnsToSignInAndNextStartAsks() {
		MainActivity main = signIn(LAWYER);
		settle(1000);
		View root = main.getWindow().getDecorView();
		clickItem(root, "我的律伴");
		clickItem(root, "注销");
		follow(LogonActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(0, stored().getInt("UserID", 0));
		settle(500);
		while (nextStarted() != null)
			;
		start(LaunchActivity.class);
		follow(LogonActivity.class);
	}
}
