package com.mellatra;

import android.app.Activity;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.mellatra.bll.UserInfo;
import com.mellatra.lawyer.law.EditDialogActivity;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.SelectServiceTypeActivity;
import com.mellatra.lawyer.law.UserInfoActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static com.mellatra.ProfileTest.back;
import static com.mellatra.ProfileTest.clickRow;
import static com.mellatra.ProfileTest.decor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** The lawyer settings behind My account's 律伴设置: profile, practice data, practice areas, orders and reminders. */
public class LawyerSettingsTest extends AppTest {
	@Test
	public void lawyerChangesSettingsOnEveryTab() {
		UserInfoActivity info = settings();
		click(info.findViewById(R.id.radio1));
		click(info.findViewById(R.id.rmsg1));
		waitFor("settings saved", () -> lawyer().has("RecvType") && user().has("messageSetting"));
		assertEquals(16, lawyer().get("RecvType").getAsInt());
		assertEquals(2, user().get("messageSetting").getAsInt());
		assertEquals(2, app().getSharedPreferences("mipush", 0).getInt("notificationType", 0));

		info.navigate(0);
		edit(info, R.id.rl_nickName, "张大律师");
		waitFor("nick name saved", () -> "张大律师".equals(user().get("NickName").getAsString()));
		info.navigate(1);
		edit(info, R.id.rl_important_case, "某科技公司合同纠纷二审胜诉");
		waitFor("important case saved", () -> lawyer().has("ImportantCase"));
		assertEquals("某科技公司合同纠纷二审胜诉", lawyer().get("ImportantCase").getAsString());
		info.navigate(2);
		clickRow(info, "刑事辩护");
		waitFor("practice area saved", () -> !"1,2,5".equals(lawyer().get("ColumnIds").getAsString()));
		assertEquals("his areas kept", "1,2,5,7", lawyer().get("ColumnIds").getAsString());
		assertEquals("1,2,5,7", lawyer().get("AuditColumnIds").getAsString());
	}

	@Test
	public void sixthPracticeAreaIsRefused() {
		UserInfoActivity info = settings();
		info.navigate(2);
		String[] areas = { "交通事故", "房产纠纷" }; // beside his three
		for (String area : areas) { // each choice is sent at once, while the screen shows it is sending
			waitFor(area + " listed and chosen", () -> clickRow(decor(info), area)); // the list is read again after each save
			waitFor(area + " sent", () -> !info.loading.isShowing());
		}
		assertEquals("1,2,5,3,4", lawyer().get("ColumnIds").getAsString());
		clickRow(info, "刑事辩护");
		assertEquals("专业方向最多选择5个", ShadowToast.getTextOfLatestToast());
		settle(300);
		assertEquals("1,2,5,3,4", lawyer().get("ColumnIds").getAsString());
	}

	@Test
	public void serviceTypeIsPickedFromTheServersList() {
		// nothing starts this picker; the app fetches the service types when it starts
		waitFor("service types loaded", () -> !com.mellatra.bll.ServiceType.getInstance(app()).getItems().isEmpty());
		SelectServiceTypeActivity select = start(SelectServiceTypeActivity.class,
				new Intent(app(), SelectServiceTypeActivity.class).putExtra("GroupID", 1));
		assertNotNull(findText(decor(select), "电话咨询"));
		clickRow(select, "文书代写");
		assertEquals(4007, shadowOf(select).getResultCode());
		assertEquals("文书代写", shadowOf(select).getResultIntent().getStringExtra("TypeName"));
		assertEquals(2, shadowOf(select).getResultIntent().getIntExtra("TypeID", 0));
	}

	/** Signs in and opens 律伴设置 from the My account tab; it loads the lawyer from the server. */
	private UserInfoActivity settings() {
		MainActivity main = signIn(LAWYER);
		// the reminder setting reads the user the app's start-up work stores (InitUserData, every 5 s until it has it)
		waitFor("user data stored", () -> UserInfo.getInstance(app()).getItem(10001) != null);
		waitForPracticeAreas();
		clickRow(main, "我的律伴");
		clickRow(main, "律伴设置");
		UserInfoActivity info = follow(UserInfoActivity.class);
		waitFor("lawyer loaded", () -> info.Inited);
		return info;
	}

	private void edit(Activity host, int row, String value) {
		click(host.findViewById(row));
		EditDialogActivity edit = follow(EditDialogActivity.class);
		type(edit, R.id.editText1, value);
		click(findText(decor(edit), edit.getString(R.string.btn_ok)));
		back(host, edit);
	}

	private static JsonObject lawyer() {
		return backend.store.find("lawyers", "UserID", 10001);
	}

	private static JsonObject user() {
		return backend.store.find("users", "UserID", 10001);
	}
}
