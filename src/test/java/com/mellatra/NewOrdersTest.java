package com.mellatra;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.task.TaskDialogActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;

import static com.mellatra.HomeTest.home;
import static com.mellatra.HomeTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Job: new consultations in the right menu, and accepting one. */
public class NewOrdersTest extends AppTest {
	private static final String RENT = "租房合同到期，房东要求多交一个月租金才退押金，合理吗？",
			HOUSE = "父母留下的房子，兄弟姐妹之间应该怎么分？";

	/** Signs in and opens the new consultations from the home's 免费咨询 link. */
	private View openOrders() {
		View root = home(signIn(LAWYER));
		clickItem(root, "免费咨询");
		waitFor("open orders", () -> findText(root, RENT) != null);
		return root;
	}

	/** Presses 接单 on the order row and gives the confirmation dialog it opens. */
	private static Dialog pressAccept(View root, String order) {
		View row = findText(root, order);
		while (row.findViewById(R.id.button1) == null)
			row = (View) row.getParent();
		click(row.findViewById(R.id.button1));
		return ShadowDialog.getLatestDialog();
	}

	/** Presses 接单 on the order row and confirms the dialog with the number it offers. */
	private static void accept(View root, String order) {
		Dialog dialog = pressAccept(root, order);
		assertEquals("13800000001", ((EditText) dialog.findViewById(R.id.editText1)).getText().toString());
		click(dialog.findViewById(R.id.left_button));
	}

	/** Lawyer 10002 accepts the order from his own phone. */
	static void otherLawyerAccepts(long task) throws Exception {
		try (InputStream in = new URL("http://" + System.getProperty("mellatra.server", "127.0.0.1")
				+ ":8001/api/task?method=doReceiving&userid=10002&telephone=13800000002&taskid=" + task).openStream()) {
			in.readAllBytes();
		}
	}

	private static JsonObject task(long id) {
		return backend.store.find("tasks", "TaskID", id);
	}

	@Test
	public void acceptingAnOrderMakesItTheLawyers() {
		View root = openOrders();
		assertNotNull(findText(root, HOUSE));
		assertNull("other order types are not listed", findText(root, "被公司无故辞退，想请律师代理劳动仲裁。"));
		assertNotNull("tab marked for open orders", ((TextView) findText(root, "个人咨询")).getCompoundDrawables()[2]);
		accept(root, RENT);
		assertEquals(8001, started(TaskDialogActivity.class).getIntExtra("TaskID", 0));
		assertEquals(10001, task(8001).get("OwnerLawyerID").getAsInt());
		assertEquals(4, task(8001).get("Status").getAsInt());
		assertEquals("13800000001", task(8001).get("LawTelephone").getAsString());
		assertNotNull(findText(root, "已接单"));
	}

	/** With no law firm's share the lawyer is offered the platform's 40 per cent of the price. */
	@Test
	public void acceptDialogShowsTheEstimatedEarnings() {
		task(8001).addProperty("Price", 100);
		String shown = texts(pressAccept(openOrders(), RENT).getWindow().getDecorView());
		assertTrue(shown, shown.contains("预计收益：40元"));
	}

	/** A client's new order, pushed while the open orders show, joins the list at once. */
	@Test
	public void pushedNewOrderJoinsTheOpenList() {
		View root = openOrders();
		JsonObject t = task(8001).deepCopy();
		t.addProperty("Descriptions", "邻居装修噪音扰民，可以起诉吗？");
		t.addProperty("Created", System.currentTimeMillis());
		int id = backend.store.insert("tasks", "TaskID", t).get("TaskID").getAsInt();
		PushTest.push(false, "DataType", 1, "MsgType", 3001, "ItemID", id, "Title", "在线咨询", "Body", "邻居装修噪音扰民");
		waitFor("the new order listed", () -> findText(root, "邻居装修噪音扰民，可以起诉吗？") != null);
	}

	@Test
	public void moreOrdersThanAPageLeavePullUpForTheNext() {
		for (int i = 1; i <= 9; i++) {
			JsonObject t = task(8001).deepCopy();
			t.addProperty("Created", t.get("Created").getAsLong() - i * 60000L);
			t.addProperty("Descriptions", "较早的咨询" + i);
			backend.store.insert("tasks", "TaskID", t);
		}
		View root = openOrders();
		View v = findText(root, RENT);
		while (!(v instanceof PullToRefreshListView))
			v = (View) v.getParent();
		PullToRefreshListView list = (PullToRefreshListView) v;
		ListView rows = list.getRefreshableView();
		assertEquals("one page", 10, rows.getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount());
		assertEquals("pull up for the next", PullToRefreshBase.Mode.BOTH, list.getMode());
	}

	@Test
	public void orderTakenByAnotherLawyerIsRefused() throws Exception {
		View root = openOrders();
		otherLawyerAccepts(8001);
		accept(root, RENT);
		waitFor("refusal", () -> ShadowToast.getLatestToast() != null
				&& texts(ShadowToast.getLatestToast().getView()).contains("该订单已被其他律师受理"));
		settle(300);
		for (Intent i; (i = nextStarted()) != null;)
			assertNotEquals(TaskDialogActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(10002, task(8001).get("OwnerLawyerID").getAsInt());
	}
}
