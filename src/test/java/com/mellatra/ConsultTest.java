package com.mellatra;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mellatra.im.DialogActivity;
import com.mellatra.im.MsgGroupActivity;
import com.mellatra.im.PollingService;
import com.mellatra.lawshop.ConsultDialogActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConsultTest extends AppTest {
	/** The client sends a message over HTTP, as the client's app does (Message Send). */
	static void clientSends(String... params) throws Exception {
		post("Message", "Send", params);
	}

	/** Calls the server as another party's app does: api/res?method= with form params. */
	static void post(String res, String method, String... params) throws Exception {
		StringBuilder body = new StringBuilder("method=" + method);
		for (int i = 0; i < params.length; i += 2)
			body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + System.getProperty("mellatra.server", "127.0.0.1") + ":8001/api/" + res).openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.toString().getBytes("UTF-8"));
		}
		assertEquals(200, c.getResponseCode());
	}

	/** The polling alarm goes off: the PollingService starts as Android starts it. */
	static void poll() {
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(PollingService.class.getName())) {
				Robolectric.buildService(PollingService.class, intent).create().startCommand(0, 1);
				return;
			}
		}
		throw new AssertionError("no polling alarm");
	}

	static List<JsonObject> sent(long from, long dataType) {
		return backend.store.where("messages", m -> m.get("FromUserID").getAsLong() == from && m.get("DataType").getAsLong() == dataType);
	}

	/** Signs the lawyer in, the client's consultation on product 1 arrives, and the lawyer opens it from his shop. */
	ConsultDialogActivity openConsultation() throws Exception {
		MainActivity main = signIn(LAWYER);
		clientSends("FromUserID", "20001", "FromUserName", "李华", "ToUserID", "10001", "DataType", "5", "ItemID", "1", "Body", "请问周末可以电话咨询吗？");
		poll();
		View shop = ProductTest.shop(main);
		assertEquals("the new consultation badge", View.VISIBLE, shop.findViewById(R.id.tv_new_msg).getVisibility());
		click(shop.findViewById(R.id.button3));
		MsgGroupActivity sessions = follow(MsgGroupActivity.class);
		ListView list = (ListView) sessions.findViewById(R.id.listView1);
		String row = texts(list.getChildAt(0));
		assertTrue("one unread, from the client: " + row, row.startsWith("1\n李华\n") && row.contains("请问周末可以电话咨询吗？"));
		list.performItemClick(list.getChildAt(0), 0, 0);
		ConsultDialogActivity dialog = follow(ConsultDialogActivity.class);
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("请问周末可以电话咨询吗？"));
		return dialog;
	}

	@Test
	public void lawyerAnswersShopConsultation() throws Exception {
		ConsultDialogActivity dialog = openConsultation();
		type(dialog, R.id.chat_content, "可以，周六上午九点到十二点。");
		click(dialog.findViewById(R.id.btn_send));
		waitFor("the reply on the server", () -> !sent(10001, 5).isEmpty());
		JsonObject reply = sent(10001, 5).get(0);
		assertEquals(20001, reply.get("ToUserID").getAsInt());
		assertEquals(1, reply.get("ItemID").getAsInt());
		assertEquals("可以，周六上午九点到十二点。", reply.get("Body").getAsString());
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("可以，周六上午九点到十二点。"));
	}

	/** The same client's message about another product stays out of the open consultation and makes its own session. */
	@Test
	public void anotherProductsMessageStaysOutOfTheOpenConsultation() throws Exception {
		ConsultDialogActivity dialog = openConsultation();
		clientSends("FromUserID", "20001", "FromUserName", "李华", "ToUserID", "10001", "DataType", "5", "ItemID", "2", "Body", "合同审查要准备哪些材料？");
		poll();
		waitFor("its own session", () -> com.mellatra.bll.ChatSession.getInstance(app()).getSessionID(10001, 20001, 0, 5, 2) > 0);
		settle(300);
		assertTrue(!texts(dialog.getWindow().getDecorView()).contains("合同审查要准备哪些材料？"));
	}

	@Test
	public void acceptingAgainWithinAMinuteWaits() throws Exception {
		ConsultDialogActivity dialog = openConsultation();
		click(dialog.findViewById(R.id.btn_accept));
		waitFor("the acceptance on the server", () -> !sent(10001, 5).isEmpty());
		assertEquals(1095, sent(10001, 5).get(0).get("MsgType").getAsInt());
		click(dialog.findViewById(R.id.btn_accept));
		waitFor("the wait tip", () -> texts(dialog.getWindow().getDecorView()).contains("请等待对方响应"));
		settle(500);
		assertTrue(texts(dialog.getWindow().getDecorView()).contains("请等待对方响应"));
		assertEquals(1, sent(10001, 5).size());
	}

	@Test
	public void chatShowsArrivingMessageAndAddsFriend() throws Exception {
		signIn(LAWYER);
		DialogActivity dialog = start(DialogActivity.class, new Intent(app(), DialogActivity.class).putExtra("DestUserID", 10003)
				.putExtra("DestUserName", "陈静").putExtra("GroupID", 0));
		View root = dialog.getWindow().getDecorView();
		clientSends("FromUserID", "10003", "FromUserName", "陈静", "ToUserID", "10001", "DataType", "2", "Body", "周五的案子方便交流一下吗？");
		poll();
		waitFor("the message in the open chat", () -> texts(root).contains("周五的案子方便交流一下吗？"));
		type(dialog, R.id.chat_content, "方便，下午三点后。");
		click(dialog.findViewById(R.id.btn_send));
		waitFor("the reply on the server", () -> !sent(10001, 2).isEmpty());
		assertEquals(10003, sent(10001, 2).get(0).get("ToUserID").getAsInt());
		click(findText(root, "加为好友"));
		waitFor("the friend request", () -> !backend.store.where("friends", f -> f.get("UserID").getAsLong() == 10001
				&& f.get("PeerUserID").getAsLong() == 10003).isEmpty());
		waitFor("the action gone", () -> findText(root, "加为好友") == null);
	}
}
