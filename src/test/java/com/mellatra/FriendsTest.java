package com.mellatra;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.im.DialogActivity;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.law.ChatFriendAddActivity;
import com.mellatra.lawyer.law.ChatFriendListFragment;
import com.mellatra.lawyer.law.ChatFriendNewActivity;
import com.mellatra.lawyer.law.ChatMainActivity;
import com.mellatra.lawyer.law.ChatUserDetailsActivity;
import com.mellatra.lawyer.law.FindLawyerActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.PhoneContactActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EPhoneContact;
import com.mellatra.space.IndexActivity;
import com.mellatra.widget.TopToast;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class FriendsTest extends AppTest {
	static final long ME = 10001, PEER = 10003;

	/** Signs in as the lawyer and opens the exchange tab. */
	private MainActivity exchange() {
		MainActivity main = signIn(LAWYER);
		GridView tabs = main.findViewById(R.id.gridView1);
		tabs.performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		return main;
	}

	private ChatMainActivity chat() {
		click(exchange().findViewById(R.id.ll_chat));
		return follow(ChatMainActivity.class);
	}

	private ChatMainActivity contacts() {
		ChatMainActivity chat = chat();
		click(findText(chat.getWindow().getDecorView(), "通讯录"));
		return chat;
	}

	/** The action bar button shown with this text or icon name. */
	static View action(Activity a, String name) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found.isEmpty() ? null : found.get(0);
	}

	/** A call another party makes to the server, e.g. the other lawyer's app. */
	static String post(String resource, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			form.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
		HttpURLConnection c = (HttpURLConnection) new URL(Config.getApiUrl() + resource).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes(StandardCharsets.UTF_8));
		}
		try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
			return in.useDelimiter("\\A").next();
		}
	}

	/** Runs the message polling the app scheduled, as its alarm would, until it has fetched the new messages. */
	static void poll() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getComponent().getClassName().equals(PollingService.class.getName())) {
				Robolectric.buildService(PollingService.class, i).create().startCommand(0, 1);
				long last = backend.store.where("messages", m -> m.get("ToUserID").getAsLong() == ME).stream()
						.mapToLong(m -> m.get("MessageID").getAsLong()).max().getAsLong();
				waitFor("the poll", () -> PreferenceManager.getDefaultSharedPreferences(app()).getLong("msgindex", 0) == last);
				return;
			}
		}
		throw new AssertionError("no polling scheduled");
	}

	/** The text of the last toast shown, or "". */
	static String toast() {
		return ShadowToast.getLatestToast() == null ? "" : texts(ShadowToast.getLatestToast().getView()).trim();
	}

	/** Hands the server's message to the app as the push service delivers it. */
	static void push(long from, int type) {
		JsonObject m = backend.store.where("messages", r -> r.get("FromUserID").getAsLong() == from && r.get("ToUserID").getAsLong() == ME
				&& r.get("MsgType").getAsInt() == type).get(0);
		app().sendBroadcast(new Intent(PushMessageReceiver.ACTION).setPackage(app().getPackageName())
				.putExtra(PushMessageReceiver.EXTRA_CONTENT, m.toString()));
	}

	/** The screen started from the top toast the app pops up, as a tap on it would. */
	<T extends Activity> T fromToast(Class<T> screen) {
		TopToast toast = follow(TopToast.class);
		assertEquals(screen.getName(), toast.getIntent().getStringExtra("className"));
		click(toast.findViewById(R.id.rl1));
		return follow(screen);
	}

	static List<JsonObject> friends(long user, long peer) {
		return backend.store.where("friends", f -> f.get("UserID").getAsLong() == user && f.get("PeerUserID").getAsLong() == peer);
	}

	static boolean sent(long to, int type) {
		return !backend.store.where("messages", m -> m.get("ToUserID").getAsLong() == to && m.get("DataType").getAsInt() == 3
				&& m.get("MsgType").getAsInt() == type).isEmpty();
	}

	@Test
	public void exchangeTabOpensSpaceChatFindingAndSaysTheClientPluginIsMissing() {
		MainActivity main = exchange();
		click(main.findViewById(R.id.ll_space));
		assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(main.findViewById(R.id.ll_chat));
		assertEquals(ChatMainActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(main.findViewById(R.id.ll_find));
		assertEquals(FindLawyerActivity.class.getName(), nextStarted().getComponent().getClassName());
		click(main.findViewById(R.id.ll_client));
		assertNull(nextStarted());
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("插件不存在 com.mellatra.plugin.client")));
	}

	@Test
	public void friendListShowsFriendsUnderTheirLetterAndDeletes() {
		ChatMainActivity chat = contacts();
		waitFor("the friend's name", () -> findText(chat.getWindow().getDecorView(), "王芳") != null);
		// the list read again groups the friend under the initial of the name just learnt
		ChatMainActivity again = start(ChatMainActivity.class);
		click(findText(again.getWindow().getDecorView(), "通讯录"));
		ListView list = again.findViewById(R.id.lv_chat_friend_list);
		waitFor("the friend under W", () -> texts(list).equals("新的朋友\nW\n王芳\n(10002)\n"));
		assertEquals("新的朋友\nW\n王芳\n(10002)\n", texts(list));
		View letters = again.findViewById(R.id.mllv_chat_friend_list);
		letters.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5,
				letters.getHeight() * 24.5f / 29, 0));
		ChatFriendListFragment fragment = (ChatFriendListFragment) again.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f instanceof ChatFriendListFragment).findFirst().get();
		assertEquals("W", fragment.overlay.getText().toString());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitFor("the friend gone", () -> findText(list, "王芳") == null);
		assertTrue(friends(ME, 10002).isEmpty());
		assertEquals(1, friends(10002, ME).size());
	}

	@Test
	public void searchByNumberOpensTheLawyerAndAsksHimToBeFriends() {
		ChatMainActivity chat = chat();
		click(action(chat, "icon_add"));
		ChatFriendAddActivity add = follow(ChatFriendAddActivity.class);
		type(add, R.id.keyword, "13800000003");
		click(add.findViewById(R.id.button1));
		LawyerDetailsActivity details = follow(LawyerDetailsActivity.class);
		View root = details.getWindow().getDecorView();
		waitFor("the lawyer", () -> findText(root, "明德律师事务所") != null);
		assertNotNull(findText(root, "律伴号：10003"));
		click(findText(root, "加为好友"));
		waitFor("the request", () -> !friends(ME, PEER).isEmpty());
		assertEquals(1, friends(ME, PEER).get(0).get("Status").getAsInt());
		assertTrue(sent(PEER, 1101));
		waitFor("the answer", () -> toast().equals("好友请求已发送"));
	}

	@Test
	public void searchRefusesAnEmptyKeywordAndSaysWhenNobodyHasTheNumber() throws Exception {
		ChatMainActivity chat = chat();
		click(action(chat, "icon_add"));
		ChatFriendAddActivity add = follow(ChatFriendAddActivity.class);
		click(add.findViewById(R.id.button1));
		assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());
		type(add, R.id.keyword, "13700000000");
		click(add.findViewById(R.id.button1));
		waitFor("the answer", () -> "没有找到该律师".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(nextStarted());
		// nor does the server take an empty search
		assertTrue(post("Friend", "method", "Search", "Keyword", " ", "UserID", "10001").contains("\"Code\":400"));
	}

	@Test
	public void requestFromAnotherLawyerArrivesByPollingAndIsAccepted() throws Exception {
		ChatMainActivity chat = contacts();
		post("Friend", "method", "doAdd", "UserID", "10003", "PeerUserID", "10001");
		poll();
		ListView list = chat.findViewById(R.id.lv_chat_friend_list);
		list.performItemClick(list.getChildAt(0), 0, 0);
		ChatFriendNewActivity requests = follow(ChatFriendNewActivity.class);
		View root = requests.getWindow().getDecorView();
		waitFor("the request", () -> findText(root, "请求添加你为好友") != null);
		assertNotNull(findText(root, "陈静"));
		click(findText(root, "接受"));
		waitFor("accepted", () -> findText(root, "已添加") != null);
		assertEquals(2, friends(PEER, ME).get(0).get("Status").getAsInt());
		assertEquals(2, friends(ME, PEER).get(0).get("Status").getAsInt());
		assertTrue(sent(PEER, 1102));
		assertEquals("已添加为好友", ShadowToast.getTextOfLatestToast());
		ChatMainActivity again = start(ChatMainActivity.class);
		click(findText(again.getWindow().getDecorView(), "通讯录"));
		waitFor("the new friend", () -> findText(again.getWindow().getDecorView(), "陈静") != null);
	}

	@Test
	public void pushedRequestIsRejectedOnTheAskersProfile() throws Exception {
		signIn(LAWYER);
		post("Friend", "method", "doAdd", "UserID", "10003", "PeerUserID", "10001");
		push(PEER, 1101);
		ChatFriendNewActivity requests = fromToast(ChatFriendNewActivity.class);
		ListView list = requests.findViewById(R.id.listView1);
		waitFor("the request", () -> list.getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		LawyerDetailsActivity details = follow(LawyerDetailsActivity.class);
		waitFor("the answers", () -> details.findViewById(R.id.btn_Reject).getVisibility() == View.VISIBLE);
		click(details.findViewById(R.id.btn_Reject));
		waitFor("rejected", () -> friends(PEER, ME).get(0).get("Status").getAsInt() == 3);
		assertTrue(sent(PEER, 1103));
		assertTrue(friends(ME, PEER).isEmpty());
	}

	@Test
	public void phoneContactsAreMatchedWithAccountsAndAskedFromTheirDetails() {
		Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
		PhoneBook.add("陈静", "13800000003", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		PhoneBook.add("王芳", "13800000002", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		PhoneBook.add("赵强", "13700000000", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		PhoneBook.add("律所前台", "075512345678", ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
		ChatMainActivity chat = chat();
		click(action(chat, "icon_add"));
		ChatFriendAddActivity add = follow(ChatFriendAddActivity.class);
		click(add.findViewById(R.id.phone_contact));
		PhoneContactActivity contacts = follow(PhoneContactActivity.class);
		ListView list = contacts.findViewById(R.id.listView1);
		waitFor("the contacts", () -> list.getCount() == 3);
		String shown = texts(list);
		assertTrue(shown, shown.contains("陈静\n添加\n") && shown.contains("王芳\n已添加\n") && shown.contains("赵强\n邀请\n"));
		for (int i = 0; i < list.getCount(); i++)
			if (((EPhoneContact) list.getItemAtPosition(i)).Name.equals("陈静"))
				list.performItemClick(list.getChildAt(i), i, 0);
		ChatUserDetailsActivity details = follow(ChatUserDetailsActivity.class);
		waitFor("the lawyer", () -> details.findViewById(R.id.doAdd).getVisibility() == View.VISIBLE);
		assertNotNull(findText(details.getWindow().getDecorView(), "陈静"));
		click(details.findViewById(R.id.doAdd));
		waitFor("the request", () -> !friends(ME, PEER).isEmpty());
		assertTrue(sent(PEER, 1101));
	}

	@Test
	public void chatWithAFriendSendsPollsAndKeepsTheConversation() throws Exception {
		ChatMainActivity chat = contacts();
		ListView friends = chat.findViewById(R.id.lv_chat_friend_list);
		waitFor("the friend", () -> friends.getCount() == 2);
		friends.performItemClick(friends.getChildAt(1), 1, 0);
		LawyerDetailsActivity details = follow(LawyerDetailsActivity.class);
		waitFor("the profile", () -> findText(details.getWindow().getDecorView(), "王芳律师") != null);
		click(details.findViewById(R.id.btn_SendMessage));
		DialogActivity dialog = follow(DialogActivity.class);
		type(dialog, R.id.chat_content, "明天开庭的材料收到了吗");
		click(dialog.findViewById(R.id.btn_send));
		waitFor("the message sent", () -> backend.store.where("messages", m -> m.get("ToUserID").getAsLong() == 10002).size() == 1);
		post("Message", "method", "Send", "FromUserID", "10002", "ToUserID", "10001", "DataType", "2", "Body", "收到了，谢谢");
		poll();
		View root = dialog.getWindow().getDecorView();
		waitFor("the reply", () -> findText(root, "收到了，谢谢") != null);
		// the conversation is listed and opens with its history
		ChatMainActivity again = start(ChatMainActivity.class);
		ListView sessions = again.findViewById(R.id.list);
		waitFor("the conversation", () -> sessions.getCount() == 1);
		assertEquals("titled with the friend", "王芳律师", ((android.widget.TextView) sessions.getChildAt(0).findViewById(R.id.chat_title)).getText().toString());
		sessions.performItemClick(sessions.getChildAt(0), 0, 0);
		DialogActivity history = follow(DialogActivity.class);
		assertNotNull(findText(history.getWindow().getDecorView(), "明天开庭的材料收到了吗"));
		assertNotNull(findText(history.getWindow().getDecorView(), "收到了，谢谢"));
	}

	@Test
	public void pushedMessageShowsInTheOpenConversation() throws Exception {
		signIn(LAWYER);
		DialogActivity dialog = start(DialogActivity.class, new Intent(app(), DialogActivity.class)
				.putExtra("DestUserID", 10002).putExtra("DestUserName", "王芳").putExtra("GroupID", 0));
		post("Message", "method", "Send", "FromUserID", "10002", "ToUserID", "10001", "DataType", "2", "Body", "材料已发邮箱");
		push(10002, 1);
		waitFor("the message", () -> findText(dialog.getWindow().getDecorView(), "材料已发邮箱") != null);
	}
}
