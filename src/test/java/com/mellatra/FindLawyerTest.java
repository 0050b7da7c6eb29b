package com.mellatra;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.activity.SelectCityListActivity;
import com.mellatra.im.DialogActivity;
import com.mellatra.lawshop.DetailsActivity;
import com.mellatra.lawyer.law.FindLawyerActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.RankListActivity;
import com.mellatra.lawyer.law.SelectColumnActivity;
import com.mellatra.model.EColumn;
import com.mellatra.model.ERegion;
import com.mellatra.space.ListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

public class FindLawyerTest extends AppTest {
	private FindLawyerActivity find() {
		MainActivity main = signIn(LAWYER);
		// the app reads its bundled practice areas 4 s after it starts
		waitForPracticeAreas();
		((GridView) main.findViewById(R.id.gridView1)).performItemClick(null, 2, 2);
		ShadowLooper.idleMainLooper();
		click(main.findViewById(R.id.ll_find));
		return follow(FindLawyerActivity.class);
	}

	/** Opens the picker the row starts, chooses the first item that fits, and hands its answer back. */
	private static <T extends Activity> void pick(Activity host, int row, Class<T> picker, Predicate<Object> choose) {
		click(host.findViewById(row));
		Intent asked = nextStarted();
		T screen = start(picker, asked);
		ListView list = screen.findViewById(picker == SelectCityListActivity.class ? R.id.listView1 : R.id.list);
		int i = 0;
		while (!choose.test(list.getItemAtPosition(i)))
			i++;
		list.performItemClick(null, i, 0);
		shadowOf(host).receiveResult(asked, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	private static ListView results(FindLawyerActivity find) {
		return ((PullToRefreshListView) find.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The lawyers listed, without the pull views above and below them. */
	private static int rows(ListView list) {
		return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	@Test
	public void findByRegionAndAreaThenOpenTheLawyer() {
		FindLawyerActivity find = find();
		pick(find, R.id.rl_area, SelectCityListActivity.class, r -> "广东".equals(((ERegion) r).Name));
		pick(find, R.id.rl_column, SelectColumnActivity.class, c -> "刑事辩护".equals(((EColumn) c).Title));
		View root = find.getWindow().getDecorView();
		assertNotNull(findText(root, "广东"));
		click(find.findViewById(R.id.button1));
		ListView list = results(find);
		waitFor("the results", () -> rows(list) == 1);
		assertNotNull(findText(list, "陈静"));
		list.performItemClick(null, list.getHeaderViewsCount(), 0);
		LawyerDetailsActivity details = follow(LawyerDetailsActivity.class);
		View page = details.getWindow().getDecorView();
		waitFor("the profile", () -> findText(page, "陈静律师") != null);
		assertNotNull(findText(page, "劳动争议、刑事辩护"));
		assertNotNull(findText(page, "某劳动争议集体仲裁案"));
		click(details.findViewById(R.id.btn_space));
		Intent space = nextStarted();
		assertEquals(ListActivity.class.getName(), space.getComponent().getClassName());
		assertEquals(10003, space.getIntExtra("UserID", 0));
		click(details.findViewById(R.id.btn_shop));
		Intent shop = nextStarted();
		assertEquals(DetailsActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals(10003, shop.getIntExtra("UserID", 0));
		click(details.findViewById(R.id.btn_SendMessage));
		Intent chat = nextStarted();
		assertEquals(DialogActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(10003, chat.getIntExtra("DestUserID", 0));
	}

	@Test
	public void resultsComePageByPageAndNoneSaysSo() {
		// the server holds 14 lawyers: the three of the seed and eleven more
		for (int i = 0; i < 11; i++) {
			JsonObject l = backend.store.find("lawyers", "UserID", 10003).deepCopy();
			l.addProperty("UserID", 30001 + i);
			l.addProperty("FullName", "律师" + i);
			backend.store.table("lawyers").add(l);
		}
		FindLawyerActivity find = find();
		click(find.findViewById(R.id.button1));
		ListView list = results(find);
		waitFor("the first page", () -> rows(list) == 10);
		PullToRefreshListView pull = find.findViewById(R.id.pull_refresh_list);
		// the user scrolls to the end of the list, then pulls it up
		while (list.getLastVisiblePosition() < list.getCount() - 1) {
			list.scrollListBy(200);
			settle(40);
		}
		long t = SystemClock.uptimeMillis();
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
		for (int y = 290; y >= -300; y -= 10)
			pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, -300, 0));
		waitFor("the second page", () -> rows(list) == 14);
		// back on the first step, a search nobody fits says there is no one
		find.onBackPressed();
		pick(find, R.id.rl_area, SelectCityListActivity.class, r -> "西藏".equals(((ERegion) r).Name));
		click(find.findViewById(R.id.button1));
		waitFor("no results", () -> find.findViewById(R.id.rl1).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, pull.getVisibility());
	}

	@Test
	public void rankListOpensEachRankingPage() {
		signIn(LAWYER);
		RankListActivity ranks = start(RankListActivity.class);
		ListView list = ranks.findViewById(R.id.listView1);
		assertEquals("我的公知度\n接单量排行\n好评排行\n礼物排行\n", texts(list));
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent page = nextStarted();
		assertEquals(Config.getHomeUrl() + "ranklist?type=order&userid=10001", page.getStringExtra("Url"));
	}
}
