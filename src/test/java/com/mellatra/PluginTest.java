package com.mellatra;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.GridView;

import com.mellatra.lawyer.law.R;
import com.mellatra.widget.TopToast;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Plug-ins, started through the dynamic-load host when the phone has them installed. */
public class PluginTest extends AppTest {
	/** The phone has the plug-in package installed, with these activities. */
	static void install(String pkg, String... activities) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.activities = new ActivityInfo[activities.length];
		for (int i = 0; i < activities.length; i++) {
			p.activities[i] = new ActivityInfo();
			p.activities[i].name = activities[i];
			p.activities[i].packageName = pkg;
			p.activities[i].applicationInfo = p.applicationInfo;
		}
		shadowOf(app().getPackageManager()).installPackage(p);
	}

	static Intent started(String pkg, String activity) {
		Intent i = nextStarted();
		assertEquals(pkg + "/" + activity, i.getComponent().getPackageName() + "/" + i.getComponent().getClassName());
		return i;
	}

	@Test
	public void installedPluginOpensFromTheExchangeTile() {
		install("com.mellatra.plugin.client", "com.mellatra.plugin.client.ListActivity");
		GridView tabs = signIn(LAWYER).findViewById(R.id.gridView1);
		tabs.performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		click(tabs.getRootView().findViewById(R.id.ll_client));
		assertEquals(10001, started("com.mellatra.plugin.client", "com.mellatra.plugin.client.ListActivity").getLongExtra("userid", 0));
	}

	@Test
	public void giftPushOpensTheGiftPlugin() {
		install("com.mellatra.plugin.client", "com.mellatra.plugin.client.ListActivity", "com.mellatra.plugin.gift.ReceiveActivity");
		signIn(LAWYER);
		PushTest.push(false, "DataType", 3, "MsgType", 1104, "FromUserID", 20001, "ToUserID", 10001, "Title", "收到礼物", "Body", "李华送给您一束鲜花");
		TopToast toast = follow(TopToast.class);
		assertEquals("收到礼物\n李华送给您一束鲜花\n", texts(toast.findViewById(R.id.ll1)));
		click(toast.findViewById(R.id.rl1));
		Intent gift = started("com.mellatra.plugin.client", "com.mellatra.plugin.gift.ReceiveActivity");
		assertTrue(gift.getStringExtra("entry").endsWith("gift?method=getitems&TargetID=10001"));
		assertTrue(toast.isFinishing());
	}

	@Test
	public void pluginsBroadcastOpensTheAppsScreensAndOtherPluginsWhenInstalled() {
		signIn(LAWYER);
		Intent open = new Intent("com.mellatra.BASE_RECEIVE").putExtra("_action", 1).putExtra("_kind", 2)
				.putExtra("className", "com.mellatra.activity.WebViewActivity").putExtra("Url", "http://example.org/help");
		app().sendBroadcast(open);
		ShadowLooper.idleMainLooper();
		assertEquals("http://example.org/help", started(app().getPackageName(), "com.mellatra.activity.WebViewActivity").getStringExtra("Url"));
		Intent lawyer = new Intent("com.mellatra.BASE_RECEIVE").putExtra("_action", 1).putExtra("_kind", 1)
				.putExtra("key", "com.mellatra.plugin.lawyer").putExtra("className", "com.mellatra.plugin.lawyer.DetailActivity")
				.putExtra("PrimaryKey", "10002");
		app().sendBroadcast(lawyer);
		ShadowLooper.idleMainLooper();
		assertNull(nextStarted());
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("插件不存在 com.mellatra.plugin.lawyer")));
		install("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity");
		app().sendBroadcast(lawyer);
		ShadowLooper.idleMainLooper();
		assertEquals("10002", started("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity").getStringExtra("PrimaryKey"));
	}
}
