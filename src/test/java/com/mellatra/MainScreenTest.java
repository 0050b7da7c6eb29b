package com.mellatra;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.mellatra.bll.AppInfo;
import com.mellatra.bll.Column;
import com.mellatra.bll.Config;
import com.mellatra.bll.ServiceType;
import com.mellatra.bll.UserInfo;
import com.mellatra.bll.UserTelephone;
import com.mellatra.core.service.BroadcastService;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.FragmentAbout;
import com.mellatra.lawyer.law.FragmentSetting;
import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.home.FragmentExchange;
import com.mellatra.lawyer.law.home.FragmentIndex;
import com.mellatra.lawyer.law.home.FragmentMain;
import com.mellatra.lawyer.law.home.FragmentMy;
import com.mellatra.lawyer.law.home.FragmentNotAuth;
import com.mellatra.lawyer.law.home.FragmentShop;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.utils.Fetch;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {
	/** Starts the backend (AppTest's static part) before the first test's Application calls it. */
	@BeforeClass
	public static void backendFirst() {
		assertNotNull(backend);
	}

	@Test
	public void leftMenuSwitchesTheContent() {
		MainActivity main = signIn(LAWYER);
		View root = main.getWindow().getDecorView();
		String[][] pages = { { "新手指南", "guide" }, { "服务条款", "serviceterms" }, { "联系我们", "contactus" } };
		for (String[] page : pages) {
			openLeftMenu(main);
			clickItem(root, page[0]);
			waitFor("menu closed on the page", () -> main.menu.getCurrentItem() == 1 && shown(root, WebView.class) != null
					&& shadowOf(shown(root, WebView.class)).getLastLoadedUrl().endsWith("/Client/" + page[1]));
			assertEquals("menu closed", 1, main.menu.getCurrentItem());
			WebView web = shown(root, WebView.class);
			assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl().endsWith("/Client/" + page[1]));
		}
		openLeftMenu(main);
		clickItem(root, "关于");
		waitFor("关于", () -> shownIn(main, R.id.content_frame) == FragmentAbout.class);
		assertEquals(FragmentAbout.class, shownIn(main, R.id.content_frame));
		assertNotNull(findText(root, "关于律伴"));
		click(withTag(root, BaseFragment.HomeAction.class));
		waitFor("home again", () -> findText(root, "法律超市") != null);
		assertNotNull("home again", findText(root, "法律超市"));
		assertNull(shown(root, WebView.class));
		openLeftMenu(main);
		clickItem(root, "设置");
		waitFor("设置", () -> shownIn(main, R.id.content_frame) == FragmentSetting.class);
		assertEquals(FragmentSetting.class, shownIn(main, R.id.content_frame));
		assertNull(findText(root, "法律超市"));
	}

	@Test
	public void bottomTabsOpenTheirFragments() {
		MainActivity main = signIn(LAWYER);
		View root = main.getWindow().getDecorView();
		assertEquals("certified lawyer's home", FragmentIndex.class, shownIn(main, R.id.fragment_container));
		String[] tabs = { "法律超市", "律师交流", "我的律伴", "主页" };
		Class<?>[] fragments = { FragmentShop.class, FragmentExchange.class, FragmentMy.class, FragmentIndex.class };
		for (int i = 0; i < tabs.length; i++) {
			clickItem(root, tabs[i]);
			Class<?> tab = fragments[i];
			waitFor(tabs[i], () -> shownIn(main, R.id.fragment_container) == tab);
			assertEquals(tabs[i], fragments[i], shownIn(main, R.id.fragment_container));
		}
	}

	@Test
	public void homeOfAnUncertifiedLawyerAsksForCertification() {
		logOn(UNCERTIFIED, PASSWORD);
		waitFor("status read", () -> nextStarted() != null);
		MainActivity main = start(MainActivity.class);
		assertEquals(FragmentNotAuth.class, shownIn(main, R.id.fragment_container));
	}

	@Test
	public void rightMenuShowsTheNewestOrders() {
		MainActivity main = signIn(LAWYER);
		View root = main.getWindow().getDecorView();
		assertNull(findText(root, "最新订单"));
		clickItem(root, "免费咨询");
		waitFor("right menu open", () -> main.menu.getCurrentItem() == 2 && findText(root, "最新订单") != null && findText(root, "个人咨询") != null);
		assertEquals("right menu open", 2, main.menu.getCurrentItem());
		assertNotNull(findText(root, "最新订单"));
		assertNotNull(findText(root, "个人咨询"));
	}

	@Test
	public void heartbeatEvery600sMarksTheLawyerOnline() {
		signIn(LAWYER);
		ScheduledAlarm alarm = alarm(HeartbeatService.class);
		assertEquals(600_000, alarm.interval);
		JsonObject user = backend.store.find("users", "UserID", 10001);
		assertFalse(user.has("isonline"));
		runAlarm(alarm, HeartbeatService.class);
		waitFor("setonline", () -> user.has("isonline"));
		assertTrue(user.get("isonline").getAsBoolean());
	}

	@Test
	public void pollingEvery20sWhileShownDeliversNewMessages() throws Exception {
		MainActivity main = signIn(LAWYER);
		ScheduledAlarm alarm = alarm(PollingService.class);
		assertEquals(20_000, alarm.interval);
		send("FromUserID=20001&ToUserID=10001&MsgType=2201&DataType=4&Title=" + enc("服务通知") + "&Body=" + enc("您的资料已通过复核"));
		runAlarm(alarm, PollingService.class);
		waitFor("the notice shown", () -> dialogTexts().contains("服务通知"));
		assertTrue(dialogTexts().contains("您的资料已通过复核"));
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(main);
		assertNull("no polling once the screen is left", alarm(PollingService.class));
		assertNotNull("the heartbeat goes on", alarm(HeartbeatService.class));
	}

	@Test
	public void updateCheckShowsTheNewerVersionTheServerOffers() {
		// the server publishes version 1.1.0 (Ver 2) over the installed versionCode 1
		String info = new String(backend.store.file("/cache/update.json"), StandardCharsets.UTF_8);
		backend.store.putFile("/cache/update.json", info.replace("\"Ver\":1", "\"Ver\":2").replace("\"1.0\"", "\"1.1.0\"")
				.getBytes(StandardCharsets.UTF_8));
		signIn(LAWYER);
		waitFor("update offered", () -> dialogTexts().contains("发现新版本 1.1.0"));
		assertTrue(dialogTexts().contains("新增订单语音提醒"));
		click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "暂不更新"));
		assertFalse(dialogTexts().contains("版本更新"));
		Bundle check = new Bundle();
		check.putInt("Method", 1009);
		((MyApplication) app()).SendMessage(1L, check);
		waitFor("checked again on 1009", () -> dialogTexts().contains("发现新版本 1.1.0"));
	}

	@Test
	public void noUpdateShownWhenTheInstalledVersionIsCurrent() {
		signIn(LAWYER);
		settle(3000);
		assertFalse(dialogTexts().contains("版本更新"));
	}

	@Test
	public void startUpLoadsTheDataTheAppNeeds() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		signIn(LAWYER);
		File welcome = new File(Fetch.getDataPath(app(), null), "welcome.png");
		waitFor("user data", () -> UserInfo.getInstance(app()).getItem(10001) != null);
		waitFor("app info", () -> AppInfo.getInstance(app()).getItem().WelcomeVer == 2 && AppInfo.getInstance(app()).getItem().ColumnVer == 20);
		assertTrue(welcome.exists());
		assertEquals("张明", UserInfo.getInstance(app()).getItem(10001).RealName);
		assertEquals("075512345678", new UserTelephone(app()).getItems(10001).get(0).Telephone);
		assertEquals("电话咨询", ServiceType.getInstance(app()).getItem(1).Name);
		waitFor("task_config", () -> Config.getInstance(app()).getItem("task_config") != null);
		assertEquals("40", Config.getInstance(app()).getItem("task_config").getString("Proportion"));
		assertEquals("环境保护", Column.getInstance(app()).getItem(21).Title);
		assertFalse("push device registered", backend.store.table("devices").isEmpty());
	}

	@Test
	public void handlerRoutesOpenPagesAndOrders() {
		signIn(LAWYER);
		Bundle page = new Bundle();
		page.putInt("Method", 2004);
		page.putString("Url", "http://example.org/page");
		Intent web = route(2L, page);
		assertEquals(com.mellatra.activity.WebViewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("http://example.org/page", web.getStringExtra("Url"));
		assertTrue("UseCache by default", web.getBooleanExtra("UseCache", false));
		page.putBoolean("UseCache", false);
		assertFalse(route(2L, page).getBooleanExtra("UseCache", true));
		Bundle order = new Bundle();
		order.putInt("Method", 3002);
		((MyApplication) app()).SendMessage(2L, order);
		settle(300);
		assertNull("no order id, nothing opens", nextStarted());
		order.putInt("TaskID", 7);
		Intent details = route(2L, order);
		assertEquals(TaskDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(7, details.getIntExtra("TaskID", 0));
	}

	@Test
	public void signOutRoutesLeadToTheSignInScreen() {
		for (int method : new int[] { 1007, 1006 }) {
			MainActivity main = method == 1007 ? signIn(LAWYER) : start(MainActivity.class);
			settle(500);
			while (nextStarted() != null)
				;
			Bundle out = new Bundle();
			out.putInt("Method", method);
			Intent next = route(1L, out);
			assertEquals(LogonActivity.class.getName(), next.getComponent().getClassName());
			assertTrue(main.isFinishing());
			ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(main);
		}
	}

	@Test
	public void homeBroadcastOpensTheSharePanel() {
		signIn(LAWYER);
		settle(500);
		while (nextStarted() != null)
			;
		BroadcastService.getInstance(app()).doShare("律伴", "推荐一位好律师", "http://example.org/s", "");
		Intent chooser = waitForStarted("the share panel");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("推荐一位好律师 http://example.org/s", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** Sends the method on the app's message bus, as its receivers do, and returns the screen it opens. */
	private static Intent route(long key, Bundle data) {
		((MyApplication) app()).SendMessage(key, data);
		return waitForStarted("the screen it opens");
	}

	/** Opens the left menu: FragmentMain's menu button, else the swipe (the stand-in has no dragging). */
	private static void openLeftMenu(MainActivity main) {
		View button = withTag(main.getWindow().getDecorView(), FragmentMain.LeftButton.class);
		if (button != null)
			click(button);
		else
			main.menu.showMenu(true);
		assertEquals("left menu open", 0, main.menu.getCurrentItem());
	}

	private static View withTag(View v, Class<?> tag) {
		if (tag.isInstance(v.getTag()) && v.isShown())
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = withTag(((ViewGroup) v).getChildAt(i), tag);
				if (found != null)
					return found;
			}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T shown(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown())
			return (T) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = shown(((ViewGroup) v).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	private static Class<?> shownIn(MainActivity main, int container) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f != null && f.getId() == container && f.getView() != null && f.getView().isShown())
				return f.getClass();
		return null;
	}

	private static String dialogTexts() {
		StringBuilder sb = new StringBuilder();
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				sb.append(texts(d.getWindow().getDecorView()));
		return sb.toString();
	}

	/** The repeating alarm that starts the service, or null. */
	private static ScheduledAlarm alarm(Class<? extends Service> service) {
		for (ScheduledAlarm a : shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			if (service.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName()))
				return a;
		return null;
	}

	/** Fires the alarm, then runs the service it starts as Android would. */
	private static void runAlarm(ScheduledAlarm alarm, Class<? extends Service> service) {
		shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).fireAlarm(alarm);
		Intent started;
		do
			started = shadowOf(app()).getNextStartedService();
		while (started != null && !service.getName().equals(started.getComponent().getClassName()));
		assertNotNull(service.getSimpleName() + " started", started);
		Robolectric.buildService(service, started).create().startCommand(0, 1);
	}

	/** A message as another user sends it (Message Send). */
	private static void send(String form) throws Exception {
		URL url = new URL("http://" + System.getProperty("mellatra.server", "127.0.0.1") + ":8001/api/Message?method=Send");
		HttpURLConnection c = (HttpURLConnection) url.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
	}

	private static String enc(String s) throws Exception {
		return java.net.URLEncoder.encode(s, "UTF-8");
	}
}
