package com.mellatra;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.bll.UserOrg;
import com.mellatra.lawyer.lib.R;
import com.mellatra.org.JoinActivity;
import com.mellatra.org.MyOrgActivity;
import com.mellatra.org.OrgDetailsActivity;
import com.mellatra.org.OrgListActivity;
import com.mellatra.widget.TopToast;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Organisations: my organisations, joining by invite code, the list, an organisation's details. */
public class OrgTest extends AppTest {
	static boolean member(long org, long user) {
		return !backend.store.where("orgusers", m -> m.get("orgID").getAsLong() == org && m.get("userID").getAsLong() == user).isEmpty();
	}

	private MyOrgActivity myOrgs() {
		signIn(LAWYER);
		MyOrgActivity orgs = start(MyOrgActivity.class);
		waitFor("my organisation", () -> findText(orgs.getWindow().getDecorView(), "深圳市律师协会") != null);
		return orgs;
	}

	@Test
	public void organisationPushOpensMyOrganisations() {
		signIn(LAWYER);
		PushTest.push(false, "DataType", 4, "MsgType", 1102, "ToUserID", 10001, "FromUserName", "深圳市律师协会", "Body", "您已成为本会会员");
		TopToast toast = follow(TopToast.class);
		assertEquals("深圳市律师协会\n您已成为本会会员\n", texts(toast.findViewById(R.id.ll1)));
		waitFor("fetched", () -> UserOrg.getInstance(app()).getItem(30001) != null);
		click(toast.findViewById(R.id.rl1));
		MyOrgActivity orgs = follow(MyOrgActivity.class);
		assertNotNull(findText(orgs.getWindow().getDecorView(), "深圳市律师协会"));
		assertNull(findText(orgs.getWindow().getDecorView(), "广东律师联盟"));
	}

	@Test
	public void joiningByInviteCodeAddsTheOrganisation() {
		MyOrgActivity orgs = myOrgs();
		ListView list = orgs.findViewById(R.id.listView1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		JoinActivity join = follow(JoinActivity.class);
		type(join, R.id.et_sn, "gdlm8888");
		click(join.findViewById(R.id.btn_submit));
		waitFor("joined", join::isFinishing);
		assertEquals(JoinActivity.RESULT_OK, shadowOf(join).getResultCode());
		assertTrue(member(30002, 10001));
		shadowOf(orgs).receiveResult(shadowOf(orgs).getNextStartedActivityForResult().intent, JoinActivity.RESULT_OK, null);
		waitFor("the new organisation", () -> findText(orgs.getWindow().getDecorView(), "广东律师联盟") != null);
	}

	@Test
	public void joinRefusesAnEmptyOrUnknownCodeAndAnOrganisationAlreadyJoined() {
		signIn(LAWYER);
		JoinActivity join = start(JoinActivity.class);
		click(join.findViewById(R.id.btn_submit));
		assertEquals("请输入邀请码", String.valueOf(((android.widget.EditText) join.findViewById(R.id.et_sn)).getError()));
		for (String[] c : new String[][] { { "NOPE1234", "邀请码无效或机构不存在" }, { "SZLX2024", "您已经是深圳市律师协会的成员" } }) {
			type(join, R.id.et_sn, c[0]);
			click(join.findViewById(R.id.btn_submit));
			waitFor(c[1], () -> FriendsTest.toast().contains(c[1]));
			assertTrue(!join.isFinishing());
		}
	}

	@Test
	public void organisationListOpensDetailsToJoinAndToLeave() {
		myOrgs();
		OrgListActivity list = start(OrgListActivity.class);
		ListView rows = ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
		waitFor("the organisations", () -> findText(rows, "广东律师联盟") != null);
		int at = rows.getHeaderViewsCount() + 1;
		rows.performItemClick(rows.getChildAt(at), at, 0);
		OrgDetailsActivity details = follow(OrgDetailsActivity.class);
		View root = details.getWindow().getDecorView();
		waitFor("details", () -> findText(root, "广东律师联盟") != null);
		assertEquals(View.GONE, details.findViewById(R.id.ll_corp).getVisibility());
		CheckBox agree = details.findViewById(R.id.cb_agree);
		agree.setChecked(false);
		click(details.findViewById(R.id.btn_join));
		assertEquals("请阅读协议并钩选同意协议.", ShadowToast.getTextOfLatestToast());
		agree.setChecked(true);
		click(details.findViewById(R.id.btn_join));
		waitFor("joined", () -> member(30002, 10001));
		rows.performItemClick(rows.getChildAt(at - 1), at - 1, 0);
		OrgDetailsActivity mine = follow(OrgDetailsActivity.class);
		waitFor("details", () -> findText(mine.getWindow().getDecorView(), "0755-83000000") != null);
		click(mine.findViewById(R.id.btn_exit));
		waitFor("left", mine::isFinishing);
		assertTrue(!member(30001, 10001));
	}
}
