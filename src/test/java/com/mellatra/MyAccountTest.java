package com.mellatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mellatra.account.ChangePasswordActivity;
import com.mellatra.account.MyActivity;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.lawyer.law.AboutActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.UserInfoActivity;
import com.mellatra.lawyer.law.task.TaskListActivity;
import com.mellatra.service.RemoteInvokeService;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyAccountTest extends AppTest {
	static final String HOME = Config.getHomeUrl();

	/** The My account tab (FragmentMy) and account.MyActivity build the same items: each opens what its code says. */
	@Test
	public void eachItemOpensWhatItSays() {
		Activity main = signIn(LAWYER);
		waitFor("support's number", () -> !android.text.TextUtils.isEmpty(((MyApplication) app()).getAppInfo().Telephone));
		clickItem(main, "我的律伴");
		for (Activity host : new Activity[] { main, start(MyActivity.class) }) {
			waitFor("the name", () -> "张明".equals(((android.widget.TextView) host.findViewById(R.id.tv_nickname)).getText().toString()));
			assertEquals("张明", ((android.widget.TextView) host.findViewById(R.id.tv_nickname)).getText().toString());
			assertEquals(MyInfoActivity.class.getName(), opened(host, "我的资料").getComponent().getClassName());
			assertEquals(TaskListActivity.class.getName(), opened(host, "我的订单").getComponent().getClassName());
			assertEquals(ChangePasswordActivity.class.getName(), opened(host, "修改密码").getComponent().getClassName());
			assertEquals(AboutActivity.class.getName(), opened(host, "关于律伴").getComponent().getClassName());
			Intent settings = opened(host, "律伴设置");
			assertEquals(UserInfoActivity.class.getName(), settings.getComponent().getClassName());
			assertEquals(3, settings.getIntExtra("PageIndex", 0));
			Intent account = opened(host, "账户查询");
			assertEquals(HOME + "Settlement?Session=S10001", account.getStringExtra("Url"));
			assertFalse("signed-in page, no cache", account.getBooleanExtra("UseCache", true));
			assertEquals(HOME + "Feedback?Kind=2&Version=1&UserID=10001", opened(host, "意见反馈").getStringExtra("Url"));
			assertEquals(Intent.ACTION_CHOOSER, opened(host, "一键分享").getAction());
			clickItem(host, "律伴客服");
			waitFor("the support line", () -> dialog().contains("客服热线：075500000000"));
			Dialog ask = ShadowDialog.getLatestDialog();
			assertTrue(texts(ask.getWindow().getDecorView()).contains("客服热线：075500000000"));
			click(ask.findViewById(com.mellatra.libs.doc.R.id.left_button));
			Intent call = nextStarted();
			assertEquals(Intent.ACTION_CALL, call.getAction());
			assertEquals("tel:075500000000", call.getDataString());
		}
		Intent seo = opened(main, "公知度");
		assertEquals(HOME + "lawyerseo?lawyerid=10001", seo.getStringExtra("Url"));
		assertTrue(seo.getBooleanExtra("UseCache", false));
	}

	/** Pages open in WebViewActivity (with the session and the JS bridge) and FragmentWebView; the server serves them. */
	@Test
	public void webPagesOpenWithTheSessionAndTheBridge() throws Exception {
		MainActivity main = signIn(LAWYER);
		clickItem(main, "我的律伴");
		clickItem(main, "账户查询");
		WebViewActivity web = follow(WebViewActivity.class);
		String url = shadowOf(web.browser).getLastLoadedUrl();
		assertEquals(HOME + "Settlement?Session=S10001", url);
		String page = page(url);
		assertTrue(page, page.contains("<title>Settlement</title>") && page.contains("S10001"));
		RemoteInvokeService bridge = (RemoteInvokeService) shadowOf(web.browser).getJavascriptInterface("app_lawyer");
		bridge.doOpenUrl(null, HOME + "lawyerseo?lawyerid=10001");
		WebViewActivity next = follow(WebViewActivity.class);
		assertEquals(HOME + "lawyerseo?lawyerid=10001", shadowOf(next.browser).getLastLoadedUrl());
		assertTrue(shadowOf(web.browser).getWebViewClient().shouldOverrideUrlLoading(web.browser, "http://example.org/"));
		assertEquals("other sites open outside", Uri.parse("http://example.org/"), nextStarted().getData());
		WebViewActivity other = start(WebViewActivity.class, new Intent(app(), WebViewActivity.class).putExtra("Url", "http://example.org/"));
		assertNull("no bridge for other sites", shadowOf(other.browser).getJavascriptInterface("app_lawyer"));
		bridge.finish();
		assertTrue(web.isFinishing());
		main.menu.showMenu(true);
		clickItem(main, "服务条款");
		waitFor("the terms", () -> shownWebView(main.getWindow().getDecorView()) != null);
		WebView terms = shownWebView(main.getWindow().getDecorView());
		assertEquals(Config.getClientUrl() + "serviceterms", shadowOf(terms).getLastLoadedUrl());
		assertTrue(page(Config.getClientUrl() + "serviceterms").contains("<title>serviceterms</title>"));
	}

	private static String page(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static WebView shownWebView(View v) {
		if (v instanceof WebView && v.isShown())
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			WebView w = shownWebView(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	/** AboutActivity and the left menu's FragmentAbout show the installed version and check for updates. */
	@Test
	public void aboutShowsTheVersionAndChecksForUpdates() {
		byte[] current = backend.store.file("/cache/update.json");
		Activity about = start(AboutActivity.class);
		MainActivity main = signIn(LAWYER);
		main.menu.showMenu(true);
		clickItem(main, "关于");
		for (Activity host : new Activity[] { about, main }) {
			View root = host.getWindow().getDecorView();
			waitFor("the version", () -> findText(root, "1.0") != null);
			assertNotNull(findText(root, "1.0"));
			int toasts = ShadowToast.shownToastCount();
			click(findText(root, "检查更新"));
			waitFor("checked", () -> ShadowToast.shownToastCount() > toasts);
			assertEquals("当前已是最新版本\n", texts(ShadowToast.getLatestToast().getView()));
			String info = new String(current, StandardCharsets.UTF_8).replace("\"Ver\":1", "\"Ver\":2").replace("\"1.0\"", "\"1.1.0\"");
			backend.store.putFile("/cache/update.json", info.getBytes(StandardCharsets.UTF_8));
			click(findText(root, "检查更新"));
			waitFor("update offered", () -> dialog().contains("发现新版本 1.1.0"));
			assertTrue(dialog().contains("新增订单语音提醒，修复已知问题。"));
			click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "暂不更新"));
			backend.store.putFile("/cache/update.json", current);
		}
	}

	private static String dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
	}

	/** The screen the item opens. */
	private static Intent opened(Activity host, String item) {
		while (nextStarted() != null)
			;
		clickItem(host, item);
		Intent i = waitForStarted(item);
		assertNotNull(item, i);
		return i;
	}

	/** Clicks the list or grid item that shows text. */
	static void clickItem(Activity host, String text) {
		clickItem(host.getWindow().getDecorView(), text);
		settle(300);
	}
}
