package com.mellatra;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.google.gson.JsonObject;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.im.DialogActivity;
import com.mellatra.lawshop.ConsultDialogActivity;
import com.mellatra.lawyer.law.ChatFriendNewActivity;
import com.mellatra.lawyer.law.LogonActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.task.TaskDialogActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.widget.Alert;
import com.mellatra.widget.TopToast;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push messages the app is handed by the push service, and the results of its push commands. */
public class PushTest extends AppTest {
	/** The server keeps the message (as it does before pushing it) and the push service hands it to the app. */
	static JsonObject push(boolean notified, Object... fields) {
		JsonObject m = new JsonObject();
		for (int i = 0; i < fields.length; i += 2)
			if (fields[i + 1] instanceof JsonObject)
				m.add((String) fields[i], (JsonObject) fields[i + 1]);
			else if (fields[i + 1] instanceof Number)
				m.addProperty((String) fields[i], (Number) fields[i + 1]);
			else
				m.addProperty((String) fields[i], (String) fields[i + 1]);
		m.addProperty("Created", System.currentTimeMillis());
		backend.store.insert("messages", "MessageID", m);
		app().sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app().getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_CONTENT, m.toString()).putExtra(PushMessageReceiver.EXTRA_NOTIFIED, notified));
		return m;
	}

	/** The phone shows this screen of the app in front. */
	static void inFront(Activity a) {
		ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
		t.topActivity = a.getComponentName();
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
	}

	static View root(Activity a) {
		return a.getWindow().getDecorView();
	}

	@Test
	public void newOrderPushOpensTheOrderToTake() {
		signIn(LAWYER);
		push(true, "DataType", 1, "MsgType", 3001, "ItemID", 8001, "Title", "在线咨询", "Body", "新订单");
		TaskDetailsActivity details = follow(TaskDetailsActivity.class);
		assertEquals(8001, details.getIntent().getIntExtra("TaskID", 0));
		assertTrue(details.getIntent().getBooleanExtra("fast_accepted", false));
		waitFor("the order", () -> texts(root(details)).contains("租房合同到期"));
	}

	@Test
	public void newOrderPushInTheAppPopsAToastButNotOverThatOrder() {
		inFront(signIn(LAWYER));
		push(false, "DataType", 1, "MsgType", 3001, "ItemID", 8002, "Title", "在线咨询", "Body", "父母留下的房子");
		TopToast toast = follow(TopToast.class);
		assertEquals("新订单提醒 在线咨询\n父母留下的房子\n", texts(toast.findViewById(R.id.ll1)));
		click(toast.findViewById(R.id.rl1));
		TaskDetailsActivity details = follow(TaskDetailsActivity.class);
		assertEquals(8002, details.getIntent().getIntExtra("TaskID", 0));
		inFront(details);
		push(false, "DataType", 1, "MsgType", 3001, "ItemID", 8002, "Title", "在线咨询", "Body", "父母留下的房子");
		settle(500);
		for (Intent i; (i = nextStarted()) != null;)
			assertTrue(!i.getComponent().getClassName().equals(TopToast.class.getName()));
	}

	@Test
	public void orderStatusPushUpdatesTheOpenOrder() {
		signIn(LAWYER);
		TaskDetailsActivity details = start(TaskDetailsActivity.class, new Intent(app(), TaskDetailsActivity.class).putExtra("TaskID", 9002));
		waitFor("processing", () -> findText(root(details), "处理中") != null);
		JsonObject status = new JsonObject();
		status.addProperty("Status", 32);
		push(false, "DataType", 1, "MsgType", 1202, "ItemID", 9002, "ToUserID", 10001, "Data", status);
		waitFor("done", () -> Task.getInstance(app()).getItemLocal(9002).Status == 32);
		waitFor("shown", () -> findText(root(details), "已完成") != null);
	}

	@Test
	public void orderChatPushOpensTheChatButAnotherLawyersIsDropped() {
		signIn(LAWYER);
		long other = push(true, "DataType", 1, "MsgType", 1, "FromUserID", 20001, "FromUserName", "李华", "ToUserID", 10002, "GroupID", 8003,
				"ItemID", 8003, "Body", "请尽快回复").get("MessageID").getAsLong();
		waitFor("fetched", () -> ChatMessage.getInstance(app()).getItem(other) != null);
		settle(300);
		assertNull(nextStarted());
		long mine = push(true, "DataType", 1, "MsgType", 1, "FromUserID", 20001, "FromUserName", "李华", "ToUserID", 10001, "GroupID", 9002,
				"ItemID", 9002, "Body", "律师您好，材料已经准备好了").get("MessageID").getAsLong();
		TaskDialogActivity chat = follow(TaskDialogActivity.class);
		assertEquals(9002, chat.getIntent().getIntExtra("TaskID", 0));
		waitFor("the message", () -> findText(root(chat), "律师您好，材料已经准备好了") != null);
		assertNotNull(ChatMessage.getInstance(app()).getItem(mine));
	}

	@Test
	public void chatPushPopsAToastInTheAppAndAConsultOpensFromItsNotification() {
		inFront(signIn(LAWYER));
		push(false, "DataType", 2, "MsgType", 1, "FromUserID", 10002, "FromUserName", "王芳", "ToUserID", 10001, "Body", "明天开庭见");
		TopToast toast = follow(TopToast.class);
		assertEquals("王芳\n明天开庭见\n", texts(toast.findViewById(R.id.ll1)));
		click(toast.findViewById(R.id.rl1));
		assertEquals(10002, follow(DialogActivity.class).getIntent().getIntExtra("DestUserID", 0));
		push(true, "DataType", 5, "MsgType", 1, "FromUserID", 20001, "FromUserName", "李华", "ToUserID", 10001, "ItemID", 10001, "Body", "想咨询合同问题");
		ConsultDialogActivity consult = follow(ConsultDialogActivity.class);
		assertEquals(20001, consult.getIntent().getIntExtra("DestUserID", 0));
		assertEquals(5, consult.getIntent().getIntExtra("DataType", 0));
	}

	@Test
	public void acceptedFriendRequestOpensTheRequestsFromItsNotification() {
		signIn(LAWYER);
		JsonObject data = new JsonObject();
		data.addProperty("UserID", 10001);
		data.addProperty("PeerUserID", 10003);
		data.addProperty("Status", 2);
		push(true, "DataType", 3, "MsgType", 1102, "FromUserID", 10003, "FromUserName", "陈静", "ToUserID", 10001, "ItemID", 77, "Body", "已接受你的好友请求", "Data", data);
		ChatFriendNewActivity requests = follow(ChatFriendNewActivity.class);
		assertEquals(10003, requests.getIntent().getIntExtra("UserID", 0));
		assertTrue(new Friend(app()).Exists(10001, 10003));
	}

	@Test
	public void forcedSignOutPushSignsOutAndSaysWhy() {
		MainActivity main = signIn(LAWYER);
		waitFor("alias", () -> alias().contains("10001"));
		push(false, "DataType", 4, "MsgType", 1007, "ToUserID", 10001, "Title", "下线通知", "Body", "您的账号已在另一台手机登录");
		waitFor("the notice", () -> ShadowDialog.getLatestDialog() instanceof Alert);
		assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您的账号已在另一台手机登录"));
		assertEquals(0, MyApplication.getInstance(app()).getUserID());
		assertTrue(!alias().contains("10001"));
		click(ShadowDialog.getLatestDialog().findViewById(com.mellatra.lawyer.lib.R.id.right_button));
		assertNotNull(follow(LogonActivity.class));
		assertTrue(main.isFinishing());
	}

	static java.util.Set<String> alias() {
		return app().getSharedPreferences("mipush", 0).getStringSet("alias", Collections.emptySet());
	}

	@Test
	public void certificationPushRefreshesTheLawyerAndOpensHisProfile() {
		logOn(UNCERTIFIED, PASSWORD);
		follow(MyInfoActivity.class);
		backend.store.find("lawyers", "UserID", 10002).addProperty("Status", 4);
		push(true, "DataType", 4, "MsgType", 2007, "ToUserID", 10002, "Title", "认证通过", "Body", "您的律师认证已通过");
		MyInfoActivity info = follow(MyInfoActivity.class);
		assertTrue(info.getIntent().getBooleanExtra("NoLaunch", false));
		assertEquals(4, Lawyer.getInstance(app()).getItem(10002).Status);
	}

	@Test
	public void noticesByPushAndByPollingAreShownAndAnswered() {
		signIn(LAWYER);
		JsonObject buttons = new JsonObject();
		buttons.addProperty("yes_call", true);
		buttons.addProperty("no_call", true);
		buttons.addProperty("yes_text", "参加");
		buttons.addProperty("no_text", "不参加");
		JsonObject pushed = push(false, "DataType", 4, "MsgType", 2201, "ToUserID", 10001, "Title", "培训通知", "Body", "周六律师实务培训，是否参加？", "Data", buttons);
		waitFor("the notice", () -> ShadowDialog.getLatestDialog() instanceof Alert);
		Alert notice = (Alert) ShadowDialog.getLatestDialog();
		assertTrue(texts(notice.getWindow().getDecorView()).contains("周六律师实务培训，是否参加？"));
		click(notice.findViewById(com.mellatra.lawyer.lib.R.id.left_button));
		waitFor("the answer", () -> pushed.has("Answer"));
		assertEquals("yes", pushed.get("Answer").getAsString());
		// the next one comes with the message polling, through its new-message broadcast
		JsonObject polled = pushed.deepCopy();
		polled.addProperty("Body", "下周一研讨会，是否参加？");
		polled.remove("Answer");
		backend.store.insert("messages", "MessageID", polled);
		FriendsTest.poll();
		waitFor("the second notice", () -> ShadowDialog.getLatestDialog() != notice && ShadowDialog.getLatestDialog() instanceof Alert);
		Alert second = (Alert) ShadowDialog.getLatestDialog();
		assertTrue(texts(second.getWindow().getDecorView()).contains("下周一研讨会，是否参加？"));
		click(second.findViewById(com.mellatra.lawyer.lib.R.id.right_button));
		waitFor("the answer", () -> polled.has("Answer"));
		assertEquals("no", polled.get("Answer").getAsString());
	}

	@Test
	public void signInSetsTheAliasAndTagsAndTheAliasTakenOffSignsOut() {
		MainActivity main = signIn(LAWYER);
		waitFor("alias and tags", () -> alias().contains("10001") && app().getSharedPreferences("mipush", 0)
				.getStringSet("topic", Collections.emptySet()).contains("org_1"));
		app().sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app().getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_COMMAND, "unset-alias").putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L)
				.putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, new java.util.ArrayList<>(Collections.singletonList("10001"))));
		follow(LogonActivity.class);
		assertTrue(main.isFinishing());
		assertEquals(0, MyApplication.getInstance(app()).getUserID());
	}
}
