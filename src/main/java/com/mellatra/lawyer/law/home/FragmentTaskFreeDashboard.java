/*
 * Shows free-order tasks (orderType 1) and adds newly pushed tasks to the top of the list while
 * the fragment lives. In onCreate a TaskHandler is registered with the app under
 * Define.HANDLER_TASK and this fragment's id. When a message arrives with Method 3001 and a
 * positive TaskID, getNewTask fetches that single task. On a 200 reply the task is prepended
 * through insert. The handler reaches the fragment only through a weak reference, so messages that
 * arrive after the fragment has been collected are dropped.
 */
package com.mellatra.lawyer.law.home;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.mellatra.Define;
import com.mellatra.Config;
import com.mellatra.core.interfaces.OnLoadListener;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.model.ETaskInfo;

import java.lang.ref.WeakReference;

/**
 * 自由任务仪表盘
 */
public class FragmentTaskFreeDashboard extends TaskFragment{
	private static String tag = FragmentTaskFreeDashboard.class.getSimpleName();
	/**
	 * The listener is handed to TaskFragment, which calls its loading, completed and failure
	 * callbacks around each page request.
	 */
	public FragmentTaskFreeDashboard(OnLoadListener l){
		super();
		this.setOnLoadListener(l);
	}
	public FragmentTaskFreeDashboard(){
		super();
	}
	@Override
	public void onQuery(RequestParams request) {
		// Called from TaskFragment.onActivityCreated with the shared request; the class name
		// becomes the key sent with the tips broadcast.
		setMyid(this.getClass().getSimpleName());
		// These keys stay in the request, so every page request carries them next to page, owner
		// and method.
		request.put("NewOrder","true");
		request.put("orderType",1);
	}
	private TaskHandler taskHandler;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered under this fragment's id, so a message for another id does not reach this
		// list.
		taskHandler = new TaskHandler(this);
		app.setHandler(Define.HANDLER_TASK, getId(), taskHandler);
		Log.d(tag, "onCreate");
	}
	@Override
	public void onPause() {
		super.onPause();
		Log.d(tag, "onPause");
	}
	@Override
	public void onResume() {
		super.onResume();
		Log.d(tag, "onResume");
	}
	/**
	 * Asks the task API for one item by id; only a reply code of 200 prepends it, and any parse
	 * error is just printed.
	 */
	private void getNewTask(int taskid){
		RequestParams data = new RequestParams();
        data.put("method", "getitem");
        data.put("taskid",taskid);
		httpUtils.get(new Api("get", Config.getApi("task")), data, new ResponseHandler(){
			@Override
			public void onSuccess(Response response, String responseBody){
				try {
			        	if (response.getCode()==200){
			        		ETaskInfo task = JsonUtils.fromJson(response.getResult(), ETaskInfo.class);
			        		insert(task);
			        	}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	static class TaskHandler extends Handler {
		/**
		 * Holds the fragment weakly; get() returns null once it is collected, and the push is
		 * ignored.
		 */
		WeakReference<FragmentTaskFreeDashboard> mActivity; 
		TaskHandler(FragmentTaskFreeDashboard activity) {
			mActivity = new WeakReference<FragmentTaskFreeDashboard>(activity);
        }
        @Override
        public void handleMessage(Message msg){
        	Bundle bun = msg.getData();
    		// The presence check matters because getInt yields 0 for a missing key; a missing
    		// TaskID likewise becomes 0 and fails the positive check.
    		if(bun.get("Method") != null){
    			int Method = bun.getInt("Method");
    			int TaskID = bun.getInt("TaskID");
    			// 3001: a new task was pushed
    			if (Method==3001 && TaskID>0){
    				FragmentTaskFreeDashboard fragment = mActivity.get();
    				if (fragment != null){
    					fragment.getNewTask(TaskID);
    				}
    			}
    		}
        }
    }
	
}
