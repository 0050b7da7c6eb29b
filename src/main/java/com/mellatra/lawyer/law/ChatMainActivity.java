/*
 * Hosts the chat screen as two tabs, the session list first and the friend list second, but only
 * for a user whose stored UserID is at least 1; anyone else is sent to the logon screen and this
 * activity finishes. The action bar's back button closes the activity and its add button opens the
 * friend-add screen. SendMessage fans a bundle out to every handler the application holds under a
 * key, such as the one the session list registers, each after a 100 ms delay.
 */
package com.mellatra.lawyer.law;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.MyApplication;
import com.mellatra.widget.IndicatorFragmentActivity;
import com.mellatra.widget.TabInfo;

import java.util.List;

public class ChatMainActivity extends IndicatorFragmentActivity {

	public MyApplication app;
	private SharedPreferences user_shp;

	@Override
	protected int supplyTabs(List<TabInfo> tabs) {
		// Tabs are inserted at fixed indices, so the session list always comes before the friend
		// list.
		tabs.add(0,new TabInfo(0, "消息", ChatSessionListFragment.class));
		tabs.add(1,new TabInfo(0, "通讯录", ChatFriendListFragment.class));

		return 0;
	}

	public void SendMessage(long key,Bundle data)
	{
		Message msg=new Message();

		msg.setData(data);

		// app is assigned only in the logged-in branch of onCreate, so this relies on that path
		// having run.
		Handler[] mHandlers=app.getHandler(key);
		for (Handler mHandler:mHandlers) {
			// Each handler gets its own copy of the template, because a single Message cannot be
			// queued more than once.
			Message handlerMsg=Message.obtain(msg);
			handlerMsg.setData(data);
			mHandler.sendMessageDelayed(handlerMsg, 100);
		}
	}

	private void doClose() {
		finish();
	}

	@Override
	public void onBackPressed() {
		doClose();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Mode 0 is private mode, so only this app reads UserInfo.
		user_shp = getSharedPreferences("UserInfo", 0);

		// Not logged in: open the logon screen and close this one
		if (user_shp.getInt("UserID", 0) < 1) {
			Intent mIntentLogon = new Intent(this, LogonActivity.class);
			mIntentLogon.putExtra("callback", 4);
			mIntentLogon.putExtra("AppType", 1);
			startActivityForResult(mIntentLogon, 4004);
			finish();
		} else {
			// app is set only here, after the login check has passed.
			app = (MyApplication) getApplication();

			ActionBar actionBar = findViewById(R.id.actionBar1);
			actionBar.setTitle(getString(R.string.menu_law_chat_main));
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			actionBar.addAction(new AddAction());
		}
	}

	@Override
	protected void onCreated() {
	}

	public class AddAction extends ActionBar.AbstractAction {

		public AddAction() {
			super(R.drawable.icon_add);
		}

		@Override
		public void performAction(View view) {
			Intent mIntent = new Intent(ChatMainActivity.this, ChatFriendAddActivity.class);
			startActivity(mIntent);
		}

	}

	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			// Routes the home button through the same close path as the system back key.
			ChatMainActivity.this.doClose();
		}

	}

}
