package com.mellatra;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.mellatra.account.MyInfoActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.lawyer.law.task.AutoAcceptActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job: the home dashboard (header, badges, accept-orders switch, grid links); the not-certified home. */
public class HomeTest extends AppTest {
	/** Signs in and waits for the home's badges from the server. */
	static View home(MainActivity main) {
		View root = main.getWindow().getDecorView();
		waitFor("home badges", () -> findText(root, "免费咨询") != null && !badge(root, "免费咨询").isEmpty());
		// the lawyer's own record follows 500 ms later; its firm's push topic is the last thing it sets
		waitFor("the lawyer's own record", () -> app().getSharedPreferences("mipush", 0)
				.getStringSet("topic", java.util.Collections.emptySet()).contains("org_1"));
		return root;
	}

	/** The count shown on the grid link titled title. */
	static String badge(View root, String title) {
		TextView count = (TextView) ((View) findText(root, title).getParent()).findViewById(R.id.tv_count);
		return count.getVisibility() == View.VISIBLE ? count.getText().toString() : "";
	}

	/** Waits for the app to ask for the screen, and returns the request. */
	static Intent started(Class<?> screen) {
		Intent[] seen = new Intent[1];
		waitFor(screen.getSimpleName(), () -> {
			for (Intent i; seen[0] == null && (i = nextStarted()) != null;)
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
					seen[0] = i;
			return seen[0] != null;
		});
		return seen[0];
	}

	private static long status() {
		return backend.store.find("lawyers", "UserID", 10001).get("Status").getAsLong();
	}

	@Test
	public void dashboardShowsLawyerAndCountsAndTogglesOrderTaking() {
		backend.store.find("lawyers", "UserID", 10001).addProperty("PRValue", 37);
		MainActivity main = signIn(LAWYER);
		View root = home(main);
		assertNotNull(findText(root, "张明"));
		assertNotNull(findText(root, "(10001)"));
		assertNotNull("公知度", findText(root, "37"));
		assertEquals("2", badge(root, "免费咨询")); // the open free consultations
		assertEquals("3", badge(root, "我的订单")); // accepted, processing, completion asked
		ToggleButton receive = (ToggleButton) root.findViewById(R.id.toggleButton1);
		assertFalse(receive.isChecked());
		click(receive);
		waitFor("receiving on the server", () -> (status() & 0x400) != 0);
		assertTrue(app().getSharedPreferences("mipush", 0).getStringSet("topic", null)
				.containsAll(java.util.Arrays.asList("lawcol_1", "lawcol_2", "lawcol_5")));
		click(receive);
		waitFor("receiving off on the server", () -> status() == 4);

		clickItem(root, "自动抢单");
		started(AutoAcceptActivity.class);
		clickItem(root, "公知度");
		assertTrue(started(WebViewActivity.class).getStringExtra("Url").endsWith("/lawyerseo?lawyerid=10001"));
		clickItem(root, "委托订单");
		assertEquals("right menu open", 2, main.menu.getCurrentItem());
		assertNotNull(findText(root, "最新订单"));
	}

	/** The configs the app fetches at start-up: law_config_v2 shows the home's tip and auto-accept entry. */
	@Test
	public void lawConfigDrivesTheHome() {
		waitFor("the configs", () -> com.mellatra.bll.Config.getInstance(app()).getItem("law_config_v2") != null);
		View root = home(signIn(LAWYER));
		assertNotNull(findText(root, "自动接单"));
		assertNotNull(findText(root, "开启后系统将按您的专长自动为您接单"));
		click(root.findViewById(R.id.tv_order_switch));
		started(AutoAcceptActivity.class);
	}

	@Test
	public void switchStaysOffWhileProfileLacksSpecialties() {
		backend.store.find("lawyers", "UserID", 10001).addProperty("ColumnIds", "");
		View root = home(signIn(LAWYER));
		ToggleButton receive = (ToggleButton) root.findViewById(R.id.toggleButton1);
		click(receive);
		waitFor("the tip", () -> ShadowToast.getLatestToast() != null && "请先设置您的专业方向\n".equals(texts(ShadowToast.getLatestToast().getView())));
		settle(500);
		assertEquals("请先设置您的专业方向\n", texts(ShadowToast.getLatestToast().getView()));
		assertFalse(receive.isChecked());
		assertEquals(4, status());
	}

	@Test
	public void switchShowsServerState() {
		backend.store.find("lawyers", "UserID", 10001).addProperty("Status", 4 | 0x400);
		View root = home(signIn(LAWYER));
		assertTrue(((ToggleButton) root.findViewById(R.id.toggleButton1)).isChecked());
	}

	@Test
	public void uncertifiedLawyersHomeLeadsToProfile() {
		backend.store.find("lawyers", "UserID", 10002).addProperty("Status", 2); // submitted, under review
		signInUncertified();
		MainActivity main = start(MainActivity.class); // as a notification or the start without splash opens it
		View root = main.getWindow().getDecorView();
		waitFor("not-certified page", () -> findText(root, "正在审核中...") != null);
		click(findText(root, "查看资料"));
		started(MyInfoActivity.class);
	}

	private void signInUncertified() {
		logOn(UNCERTIFIED, PASSWORD);
		started(MyInfoActivity.class);
	}
}
