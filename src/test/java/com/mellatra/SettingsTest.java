package com.mellatra;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.mellatra.bll.AppInfo;
import com.mellatra.lawyer.law.LaunchActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.SettingGeneralActivity;
import com.mellatra.lawyer.law.SettingNotificationActivity;
import com.mellatra.utils.Fetch;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTest {
	/** AutoUpdate 0 downloads a newer version the server offers even on mobile data (the default 1 waits for Wi-Fi). */
	@Test
	public void autoUpdateOnAnyNetworkDownloadsOnMobileData() throws Exception {
		File apk = offerNewerVersion(ConnectivityManager.TYPE_MOBILE);
		SettingGeneralActivity general = start(SettingGeneralActivity.class);
		assertEquals("仅在Wi-Fi下自动更新", text(general, R.id.tv_auto_update));
		choose(general, R.id.rl_auto_update, 0);
		assertEquals("任何网络下自动更新", text(general, R.id.tv_auto_update));
		waitFor("new version downloaded", apk::exists);
		assertEquals("apk", new String(java.nio.file.Files.readAllBytes(apk.toPath()), StandardCharsets.UTF_8));
	}

	/** The default AutoUpdate 1, on Wi-Fi, downloads a newer version at start-up, where an earlier run stored the app's settings. */
	@Test
	public void autoUpdateOnWifiDownloadsAtStart() {
		File apk = offerNewerVersion(ConnectivityManager.TYPE_WIFI);
		AppInfo.getInstance(app()).getItem(); // the settings an earlier run stored
		waitFor("new version downloaded", () -> apk.exists() && AppInfo.getInstance(app()).getItem().NewApkIsDown);
	}

	/** AutoUpdate 2 (manual) downloads nothing, even on Wi-Fi, while the rest of the start-up work goes on. */
	@Test
	public void manualUpdateDownloadsNothing() {
		File apk = offerNewerVersion(ConnectivityManager.TYPE_WIFI);
		choose(start(SettingGeneralActivity.class), R.id.rl_auto_update, 2);
		waitFor("version read", () -> AppInfo.getInstance(app()).getItem().Ver == 2);
		settle(1500);
		assertFalse(apk.exists());
	}

	/** The launch page turned off, a start goes straight to the main screen without the sign-in check. */
	@Test
	public void launchPageTurnedOffGoesStraightHome() {
		signIn(LAWYER).finish();
		start(LaunchActivity.class);
		waitFor("the launch page's sign-in check", () -> home(nextStarted()));
		SettingGeneralActivity general = start(SettingGeneralActivity.class);
		click(general.findViewById(R.id.tb_show_launch));
		click(general.findViewById(R.id.tb_show_launch));
		assertFalse(prefs().getBoolean("ShowLaunch", true));
		while (nextStarted() != null)
			;
		LaunchActivity launch = start(LaunchActivity.class);
		assertTrue("at once", home(nextStarted()));
		assertTrue(launch.isFinishing());
	}

	/** The notification settings are stored and shown again; with new messages off, sound and vibrate hide. */
	@Test
	public void notificationSettingsAreKept() {
		SettingNotificationActivity notify = start(SettingNotificationActivity.class);
		assertEquals("关闭", text(notify, R.id.tv_do_not_disturb));
		assertTrue(notify.findViewById(R.id.ll1).isShown());
		click(notify.findViewById(R.id.tb_rec_new_msg_sound));
		click(notify.findViewById(R.id.tb_rec_new_msg));
		assertFalse(notify.findViewById(R.id.ll1).isShown());
		choose(notify, R.id.rl_do_not_disturb, 1);
		notify = start(SettingNotificationActivity.class);
		assertEquals("只在夜间开启（22:00-08:00）", text(notify, R.id.tv_do_not_disturb));
		assertFalse(notify.findViewById(R.id.ll1).isShown());
		assertFalse(prefs().getBoolean("rec_new_msg", true) || prefs().getBoolean("rec_new_msg_sound", true));
		assertTrue(prefs().getBoolean("rec_new_msg_shock", false));
	}

	/** The server offers version Ver 2 with its package, as its operator publishes it; the phone is on the network given. */
	private static File offerNewerVersion(int network) {
		String info = new String(backend.store.file("/cache/update.json"), StandardCharsets.UTF_8);
		backend.store.putFile("/cache/update.json", info.replace("\"Ver\":1", "\"Ver\":2").getBytes(StandardCharsets.UTF_8));
		backend.store.putFile("/cache/lawyer.apk", "apk".getBytes(StandardCharsets.UTF_8));
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, network, 0, true,
				NetworkInfo.State.CONNECTED));
		return new File(Fetch.getDataPath(app(), null), "lawyer.apk");
	}

	private static boolean home(Intent started) {
		return started != null && MainActivity.class.getName().equals(started.getComponent().getClassName());
	}

	private static void choose(android.app.Activity screen, int row, int item) {
		click(screen.findViewById(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app());
	}
}
