package com.mellatra;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.iflytek.cloud.SpeechSynthesizer;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.task.AutoAcceptActivity;
import com.mellatra.lawyer.law.task.TaskDialogActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static com.mellatra.HomeTest.home;
import static com.mellatra.HomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job: auto-accept, which catches new orders as they come and accepts them on confirmation. */
public class AutoAcceptTest extends AppTest {
	private AutoAcceptActivity open() {
		clickItem(home(signIn(LAWYER)), "自动抢单");
		AutoAcceptActivity auto = follow(AutoAcceptActivity.class);
		waitFor("settings", () -> texts(auto.getWindow().getDecorView()).contains("自动抢单周期为30分钟，成功抢单后自动结束；"));
		return auto;
	}

	private static String spoken() {
		return SpeechSynthesizer.getSynthesizer().getLastText();
	}

	private static boolean running() {
		return !backend.store.table("autoreceive").isEmpty();
	}

	@Test
	public void catchesANewOrderAndAcceptsItOnConfirmation() throws Exception {
		AutoAcceptActivity auto = open();
		NewOrdersTest.otherLawyerAccepts(8003); // the newest order goes to another lawyer first
		click(auto.findViewById(R.id.button1));
		waitFor("caught", () -> "抢到一个新订单，请在10秒内确认受理".equals(spoken()));
		assertTrue(running());
		assertEquals("父母留下的房子，兄弟姐妹之间应该怎么分？", ((TextView) auto.findViewById(R.id.tv_intro)).getText().toString());
		assertEquals(10001, backend.store.find("tasklocks", "TaskID", 8002).get("UserID").getAsInt());
		click(auto.findViewById(R.id.button3));
		waitFor("accepted", () -> ShadowDialog.getLatestDialog() != null
				&& findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即处理") != null);
		click(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "立即处理"));
		assertEquals(8002, started(TaskDialogActivity.class).getIntExtra("TaskID", 0));
		assertEquals(10001, backend.store.find("tasks", "TaskID", 8002).get("OwnerLawyerID").getAsInt());
		waitFor("session ended", () -> !running() && "自动抢单已结束".equals(spoken()));
	}

	@Test
	public void unconfirmedCatchIsGivenUpSilentlyWithVoiceOff() {
		backend.store.table("autoconfig").get(0).addProperty("recvivtimeout", 1000);
		AutoAcceptActivity auto = open();
		assertTrue("the configured confirm time", texts(auto.getWindow().getDecorView()).contains("抢到订单后需在1秒内确认，超时自动放弃；"));
		click(auto.findViewById(R.id.checkBox1));
		assertFalse(((CheckBox) auto.findViewById(R.id.checkBox1)).isChecked());
		click(auto.findViewById(R.id.button1));
		waitFor("caught", () -> backend.store.find("tasklocks", "TaskID", 8003) != null);
		waitFor("given up", () -> !running() && auto.findViewById(R.id.rl1).getVisibility() == View.VISIBLE);
		assertEquals(2, backend.store.find("tasks", "TaskID", 8003).get("Status").getAsInt());
		assertTrue(backend.store.table("tasklocks").isEmpty());
		assertNull("nothing spoken", spoken());
	}
}
