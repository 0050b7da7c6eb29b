package com.mellatra;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.lawyer.law.task.TaskList;
import com.mellatra.lawyer.law.task.TaskListActivity;
import com.mellatra.lawyer.law.task.TimeoutList;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** The lawyer's orders (task.TaskList) and his timed-out orders (task.TimeoutList), fragments nothing hosts yet. */
public class TaskListsTest extends AppTest {
	static PullToRefreshListView host(FragmentActivity a, Fragment f) {
		a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commit();
		a.getSupportFragmentManager().executePendingTransactions();
		settle(100);
		return (PullToRefreshListView) f.getView().findViewById(R.id.pull_refresh_list);
	}

	@Test
	public void taskListPagesTheLawyersOrders() {
		for (int i = 0; i < 8; i++) {
			JsonObject t = backend.store.find("tasks", "TaskID", 9005).deepCopy();
			t.addProperty("Created", 1735000000000L - i);
			backend.store.insert("tasks", "TaskID", t);
		}
		signIn(LAWYER);
		// it casts its activity to TaskListActivity, the screen it was written for
		PullToRefreshListView view = host(Robolectric.buildActivity(TaskListActivity.class).setup().get(), new TaskList());
		ListView list = view.getRefreshableView();
		int extra = list.getHeaderViewsCount() + list.getFooterViewsCount();
		waitFor("first page", () -> texts(view).contains("房东不退押金") && list.getCount() - extra == 10);
		MyOrdersTest.pullUp(view);
		int mine = backend.store.where("tasks", t -> String.valueOf(t.get("OwnerLawyerID")).equals("10001")
				|| String.valueOf(t.get("SendTo")).equals("10001") && (t.get("Status").getAsInt() & 2) != 0).size();
		waitFor("all pages", () -> list.getCount() - extra == mine);
	}

	@Test
	public void timeoutListShowsTheTimedOutOrders() {
		signIn(LAWYER);
		PullToRefreshListView view = host(Robolectric.buildActivity(FragmentActivity.class).setup().get(), new TimeoutList());
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
		for (int i = 1; i <= 10; i++)
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, 10 + i * 40, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 100, 410, 0));
		waitFor("timeouts", () -> findText(view, "已超时") != null);
		clickItem(view, "已超时");
		assertEquals(9005, follow(TaskDetailsActivity.class).TaskID);
	}
}
