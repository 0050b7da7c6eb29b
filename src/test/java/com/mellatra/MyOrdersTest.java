package com.mellatra;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.PostDialogActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.TaskHistoryActivity;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.lawyer.law.task.TaskDialogActivity;
import com.mellatra.lawyer.law.task.TaskListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 9, 10 and the order history: my orders, an order's details and work notes. */
public class MyOrdersTest extends AppTest {
	/** The action bar button whose icon or text is named so. */
	static void clickAction(Activity a, String name) {
		ArrayList<View> found = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		click(found.get(0));
	}

	TaskListActivity myOrders() {
		MainActivity main = signIn(LAWYER);
		settle(1000);
		View root = main.getWindow().getDecorView();
		clickItem(root, "我的律伴");
		clickItem(root, "我的订单");
		TaskListActivity orders = follow(TaskListActivity.class);
		waitFor("my orders", () -> texts(orders.getWindow().getDecorView()).contains("房东不退押金"));
		return orders;
	}

	/** The shown dialog that says text; the screen's loading dialog may come up over it meanwhile. */
	static Dialog shownDialog(String text) {
		Dialog[] found = new Dialog[1];
		waitFor(text, () -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && texts(d.getWindow().getDecorView()).contains(text))
					found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	/** A finger drags the list up: once to its end, then past it. */
	static void pullUp(PullToRefreshListView v) {
		for (int drag = 0; drag < 2; drag++) {
			long t = SystemClock.uptimeMillis();
			float x = v.getWidth() / 2f, y = v.getHeight() - 5;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int i = 1; i <= 10; i++)
				v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 30, 0));
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y - 300, 0));
			settle(500);
		}
	}

	@Test
	public void myOrdersArePagedAndOpenByStatus() {
		for (int i = 0; i < 8; i++) {
			JsonObject t = backend.store.find("tasks", "TaskID", 9005).deepCopy();
			t.addProperty("Created", 1735000000000L - i);
			t.addProperty("Descriptions", "旧订单" + i);
			backend.store.insert("tasks", "TaskID", t);
		}
		TaskListActivity orders = myOrders();
		View root = orders.getWindow().getDecorView();
		clickItem(root, "被公司辞退没有补偿，想请您电话指导。");
		TaskDetailsActivity open = follow(TaskDetailsActivity.class);
		waitFor("accept offered", () -> open.findViewById(R.id.button3).getVisibility() == View.VISIBLE);
		clickItem(root, "离婚后孩子的抚养费一般怎么计算？");
		assertEquals(9002, follow(TaskDialogActivity.class).TaskID);

		PullToRefreshListView view = (PullToRefreshListView) orders.findViewById(com.mellatra.lawyer.lib.R.id.pullToRefreshListView1);
		ListView list = view.getRefreshableView();
		int rows = list.getHeaderViewsCount() + list.getFooterViewsCount();
		assertEquals(10, list.getCount() - rows);
		assertEquals(PullToRefreshBase.Mode.BOTH, view.getMode());
		pullUp(view);
		int mine = backend.store.where("tasks", t -> String.valueOf(t.get("OwnerLawyerID")).equals("10001")
				|| String.valueOf(t.get("SendTo")).equals("10001") && t.get("Status").getAsInt() == 2).size();
		waitFor("second page", () -> list.getCount() - rows == mine);
		assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, view.getMode());
	}

	@Test
	public void detailsShowTheOrderItsLogAndTakeAWorkNote() {
		clickItem(myOrders().getWindow().getDecorView(), "离婚后孩子的抚养费一般怎么计算？");
		TaskDialogActivity chat = follow(TaskDialogActivity.class);
		settle(500);
		clickAction(chat, "order_info");
		TaskDetailsActivity details = follow(TaskDetailsActivity.class);
		View root = details.getWindow().getDecorView();
		waitFor("log", () -> findText(root, "律师开始处理订单") != null);
		for (String shown : new String[] { "在线咨询", "处理中", "离婚后孩子的抚养费一般怎么计算？", "13900000001" })
			assertNotNull(shown, findText(root, shown));
		assertTrue(texts(root).contains("李华"));

		click(details.findViewById(R.id.button1));
		Intent asked = nextStarted();
		PostDialogActivity post = start(PostDialogActivity.class, asked);
		clickAction(post, "提交");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertTrue(!post.isFinishing());
		type(post, R.id.post_body, "已电话联系客户，建议先协商。");
		clickAction(post, "提交");
		assertTrue(post.isFinishing());
		shadowOf(details).receiveResult(asked, shadowOf(post).getResultCode(), shadowOf(post).getResultIntent());
		waitFor("note in the log", () -> findText(root, "已电话联系客户，建议先协商。") != null);
		assertEquals(1, backend.store.where("tasklogs", l -> l.get("TaskID").getAsInt() == 9002
				&& l.get("Body").getAsString().equals("已电话联系客户，建议先协商。")).size());
	}

	@Test
	public void callingTheClientSetsTheOrderProcessing() {
		signIn(LAWYER);
		settle(500);
		TaskDetailsActivity details = start(TaskDetailsActivity.class, new Intent(app(), TaskDetailsActivity.class).putExtra("TaskID", 9001));
		waitFor("shown", () -> findText(details.getWindow().getDecorView(), "已受理") != null);
		click(shownDialog("现在是否去交流").findViewById(com.mellatra.lawyer.lib.R.id.right_button));
		click(details.findViewById(R.id.ll_phone_call));
		click(shownDialog("是否现在拨打电话 13900000001").findViewById(com.mellatra.lawyer.lib.R.id.left_button));
		assertEquals("tel:13900000001", nextStarted().getData().toString());
		waitFor("processing", () -> backend.store.find("tasks", "TaskID", 9001).get("Status").getAsInt() == 8);
	}

	@Test
	public void aDeletedOrderClosesItsDetails() {
		signIn(LAWYER);
		settle(500);
		backend.store.table("tasks").remove(backend.store.find("tasks", "TaskID", 9002));
		TaskDetailsActivity details = start(TaskDetailsActivity.class, new Intent(app(), TaskDetailsActivity.class).putExtra("TaskID", 9002));
		waitFor("closed", details::isFinishing);
		assertEquals(10701, shadowOf(details).getResultCode());
	}

	/** After an open order was opened from my orders, and so stored, the history still lists only the finished. */
	@Test
	public void historyListsFinishedOrders() {
		clickItem(myOrders().getWindow().getDecorView(), "被公司辞退没有补偿，想请您电话指导。");
		TaskDetailsActivity open = follow(TaskDetailsActivity.class);
		waitFor("the order shown", () -> open.findViewById(R.id.button3).getVisibility() == View.VISIBLE);
		TaskHistoryActivity history = start(TaskHistoryActivity.class);
		View root = history.getWindow().getDecorView();
		waitFor("finished orders", () -> texts(root).contains("借条没有写还款日期"));
		assertTrue(texts(root).contains("婚前买的房子"));
		assertTrue(!texts(root).contains("被公司辞退") && !texts(root).contains("抚养费"));
		long created = backend.store.find("tasks", "TaskID", 9004).get("Created").getAsLong();
		assertTrue("its time", texts(root).contains(new java.text.SimpleDateFormat("MM-dd HH:mm").format(new java.util.Date(created))));
		clickItem(root, "借条没有写还款日期，还能起诉吗？");
		assertEquals(9004, follow(TaskDetailsActivity.class).TaskID);
	}
}
