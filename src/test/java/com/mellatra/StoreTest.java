package com.mellatra;

import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserOrgUser;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.model.ELawyer;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.EUserOrgUser;

import org.junit.Test;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What the bll classes store in SQLite through utils.DBHelper comes back as it went in; JSON dates round trip. */
public class StoreTest extends AppTest {
	@Test
	public void taskRoundTripAndUpdate() {
		Task tasks = Task.getInstance(app());
		ETaskInfo t = new ETaskInfo();
		t.TaskID = 501;
		t.TaskName = "合同审查";
		t.Status = 4;
		t.Price = 200f;
		tasks.Insert(t);
		assertTrue(tasks.Exists(501));
		ETaskInfo back = tasks.getItemLocal(501);
		assertEquals("合同审查", back.TaskName);
		assertEquals(200f, back.Price, 0.001);
		t.Status = 8;
		tasks.Update(t, "", "Status", "");
		assertEquals(8, tasks.getItemLocal(501).Status);
		tasks.DeleteItem("Task", "TaskID=501");
		assertFalse(tasks.Exists(501));
		assertNull(tasks.getItemLocal(501));
	}

	@Test
	public void lawyerAndOrgMemberRoundTrip() {
		ELawyer l = new ELawyer();
		l.UserID = 777;
		l.FullName = "赵律师";
		l.Status = 4;
		Lawyer.getInstance(app()).Insert(l);
		assertEquals("赵律师", Lawyer.getInstance(app()).getItem(777).FullName);

		UserOrgUser members = UserOrgUser.getInstance(app());
		EUserOrgUser m = new EUserOrgUser();
		m.userid = 777;
		m.orgid = 3;
		members.Insert(m);
		assertTrue(members.Exists(777, 3));
		members.clear(777);
		assertFalse(members.Exists(777, 3));
	}

	@Test
	public void datesTravelAsEpochMillis() {
		Date when = new Date(1700000000000L);
		assertEquals("1700000000000", JsonUtils.toJson(when));
		assertEquals(when, JsonUtils.fromJson("1700000000000", Date.class));
	}
}
