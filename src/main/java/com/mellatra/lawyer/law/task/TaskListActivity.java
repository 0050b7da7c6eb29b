/*
 * Hosts the task list tab, a back action in the action bar and a loading dialog that list
 * fragments show while task details open. Closing by back press or by the home action first sends
 * two update messages through the application, then finishes.
 */
package com.mellatra.lawyer.law.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.MyApplication;
import com.mellatra.lawyer.law.R;
import com.mellatra.widget.IndicatorFragmentActivity;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TabInfo;

import java.util.List;

/*** 订单处理 */
public class TaskListActivity extends IndicatorFragmentActivity {
	
	public MyApplication app;
	
	//发送消息
	public void SendMessage(long key, Bundle data) {
		// Sends data to every handler the application holds for this key. Each handler gets its
		// own Message, because one Message cannot be queued twice.
		Handler[] handler = app.getHandler(key);
		// 循环发送消息
		for (Handler handler1 : handler) {
			Message msg = new Message();
			msg.setData(data);
			handler1.sendMessageDelayed(msg, 1);
		}
	}

	public class BackAction extends ActionBar.AbstractAction {
		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			doClose();
		}
	}
	
	private void doClose(){
		//通知更新数据
		app.SendMessage(Define.HANDLER_TASK, 2006);
		// Both messages are sent before finish, while the activity is still alive.
		app.SendMessage(Define.HANDLER_TASK, Define.TASK_RELOAD);
		finish();
	}

	public void onBackPressed() {
		doClose();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication)getApplication();
		ActionBar actionBar = (ActionBar)findViewById(R.id.actionBar1);
		actionBar.setTitle(getString(R.string.menu_item_orders));
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		// Must be created here, because ShowLoading calls show and dismiss without a null check.
		loading = new LoadingDialog(this);
	}
	
	@Override
	protected void onCreated() {
		
	}
	private LoadingDialog loading;
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(loading != null && loading.isShowing()){
			loading.dismiss();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result from a started activity closes the dialog opened when a task row was tapped.
		if(loading != null && loading.isShowing()){
			loading.dismiss();
		}
	}
	public void ShowLoading(boolean isShow){
		if(isShow){
			loading.show();
		}else{
			loading.dismiss();
		}
	}
	@Override
	protected int supplyTabs(List<TabInfo> tabs) {
			// Adds a single tab showing TaskFragment.
			tabs.add(new TabInfo(0, "我的订单", TaskFragment.class, null));
		return 0;
	}
	 
}
