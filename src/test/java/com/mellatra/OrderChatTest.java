package com.mellatra;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.task.TaskDialogActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The consultation chat of an order (TaskDialogActivity). */
public class OrderChatTest extends AppTest {
	/** The polling alarm goes off: Android starts the PollingService it names. */
	static void poll() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			if (a.operation != null && shadowOf(a.operation).getSavedIntent().getComponent().getClassName().equals(PollingService.class.getName()))
				alarms.fireAlarm(a);
		for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null;)
			if (i.getComponent().getClassName().equals(PollingService.class.getName()))
				Robolectric.buildService(PollingService.class, i).create().startCommand(0, 1);
	}

	/** The client writes in the order's chat, as the client's app does. */
	static void clientSays(int taskId, String text) throws Exception {
		String form = "FromUserID=20001&ToUserID=10001&MsgType=1&GroupID=" + taskId + "&ItemID=" + taskId + "&Body="
				+ URLEncoder.encode(text, "UTF-8");
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("mellatra.server", "127.0.0.1")
				+ ":8001/api/Message?method=Send").openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	static JsonObject order(int taskId) {
		return backend.store.find("tasks", "TaskID", taskId);
	}

	TaskDialogActivity chat(int taskId) {
		signIn(LAWYER);
		settle(500);
		TaskDialogActivity chat = start(TaskDialogActivity.class, new Intent(app(), TaskDialogActivity.class).putExtra("TaskID", taskId));
		waitFor("order shown", () -> chat.findViewById(R.id.rl_bottombar).getVisibility() == View.VISIBLE);
		return chat;
	}

	static String shown(TaskDialogActivity chat) {
		return texts(chat.findViewById(R.id.pullDownListView1));
	}

	static void confirmDialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		click(d.findViewById(com.mellatra.lawyer.lib.R.id.left_button));
	}

	@Test
	public void historySendReceiveAndAskCompletion() throws Exception {
		TaskDialogActivity chat = chat(9001);
		poll();
		waitFor("client's question", () -> shown(chat).contains("合同里没有写押金条款"));

		type(chat, R.id.chat_content, "押金是多少？有收据吗？");
		click(chat.findViewById(R.id.btn_send));
		waitFor("sent", () -> backend.store.where("messages", m -> m.get("Body").getAsString().equals("押金是多少？有收据吗？")).size() == 1);
		JsonObject sent = backend.store.where("messages", m -> m.get("Body").getAsString().equals("押金是多少？有收据吗？")).get(0);
		assertEquals(10001, sent.get("FromUserID").getAsInt());
		assertEquals(20001, sent.get("ToUserID").getAsInt());
		assertEquals(9001, sent.get("GroupID").getAsInt());
		assertEquals("", ((TextView) chat.findViewById(R.id.chat_content)).getText().toString());
		waitFor("first reply starts processing", () -> order(9001).get("Status").getAsInt() == 8);

		clientSays(9001, "两千元，有收据。");
		poll();
		waitFor("client's reply", () -> shown(chat).contains("两千元，有收据。"));
		assertFalse(shown(chat).contains("抚养费"));

		click(chat.findViewById(R.id.rl_btn3));
		confirmDialog();
		waitFor("completion asked", () -> order(9001).get("Status").getAsInt() == 16);
		waitFor("button waits", () -> ((TextView) chat.findViewById(R.id.tv_btn3)).getText().toString().equals("待确认"));
		assertFalse(chat.findViewById(R.id.tv_btn3).isEnabled());
	}

	@Test
	public void completionIsAskedOnlyWhileProcessing() {
		TaskDialogActivity chat = chat(9001);
		settle(300);
		Dialog guide = ShadowDialog.getLatestDialog();
		click(chat.findViewById(R.id.rl_btn3));
		assertEquals(guide, ShadowDialog.getLatestDialog());
		waitFor("tip", () -> shown(chat).contains("请先处理订单,至少打个招呼."));
		assertEquals(4, order(9001).get("Status").getAsInt());

		TaskDialogActivity asked = start(TaskDialogActivity.class, new Intent(app(), TaskDialogActivity.class).putExtra("TaskID", 9003));
		waitFor("order shown", () -> !asked.findViewById(R.id.tv_btn3).isEnabled());
		click(asked.findViewById(R.id.rl_btn3));
		waitFor("tip", () -> shown(asked).contains("您已提交确认结束"));
		assertEquals(16, order(9003).get("Status").getAsInt());
	}

	@Test
	public void noSendWithoutTextNorOnAFinishedOrder() {
		TaskDialogActivity chat = chat(9002);
		int stored = backend.store.table("messages").size();
		type(chat, R.id.chat_content, "好");
		assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_send).getVisibility());
		type(chat, R.id.chat_content, "");
		assertEquals(View.GONE, chat.findViewById(R.id.btn_send).getVisibility());
		click(chat.findViewById(R.id.multiMediaButton));
		View pages = chat.findViewById(R.id.toobar_bottom);
		assertEquals(View.VISIBLE, pages.getVisibility());
		assertNotNull(findText(pages, "文件"));
		View picture = findText(pages, "图片");
		while (!(picture.getParent() instanceof android.widget.AdapterView))
			picture = (View) picture.getParent();
		android.widget.AdapterView<?> grid = (android.widget.AdapterView<?>) picture.getParent();
		grid.performItemClick(picture, grid.getPositionForView(picture), 0);
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		settle(300);
		assertEquals(stored, backend.store.table("messages").size());

		TaskDialogActivity done = start(TaskDialogActivity.class, new Intent(app(), TaskDialogActivity.class).putExtra("TaskID", 9004));
		waitFor("order shown", () -> done.findViewById(R.id.ll_toolbar_msg).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, done.findViewById(R.id.chat_content).getVisibility());
		assertEquals("当前订单已结束", ((TextView) done.findViewById(R.id.send_toolbar_msg)).getText().toString());
	}
}
