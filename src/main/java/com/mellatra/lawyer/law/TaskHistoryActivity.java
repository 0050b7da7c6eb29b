/*
 * Shows the logged-in lawyer's history tasks as a paged, pull-to-refresh list. Init first shows
 * items already held by Task, and fetches from the server only when there are none. Pulling down
 * reloads page 1, and scrolling to the end loads the next page. Both go through getItems, which
 * fetches on a background thread and then merges the rows into the list on the UI thread. The
 * shared request object carries the paging state (CurrentPage, RecordCount, isRefresh) from one
 * call to the next.
 */
package com.mellatra.lawyer.law;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.adapter.TaskAdapter;
import com.mellatra.bll.Task;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.model.EDataInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.widget.CustomProgressDialog;
import com.mellatra.widget.PullDownListView;

import java.util.ArrayList;
import java.util.List;

public class TaskHistoryActivity extends BaseActivity {
	private PullDownListView mPullDownView;
	private ListView mListView;
	/**
	 * The adapter holds this same list object, so after Init later changes are made in place with
	 * clear and addAll rather than by reassigning it.
	 */
	private List<ETaskInfo> list = new ArrayList<ETaskInfo>();
	private TaskAdapter adapter;
	private Handler mHandler = new Handler();
	private Task task;
	private ERequest request = new ERequest();
	/**
	 * Guards Init so the task, request and list view are set up only once.
	 */
	private boolean isInited = false;
	protected String TAG = "TaskHistory";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_history);
		super.ReLoadSharedPreferences();
		ActionBar actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("历史订单");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new com.mellatra.core.activity.BaseActivity.BackAction());

		Init();
	}

	protected void Init() {
		if (!isInited) {
			isInited = true;
			task = new Task(this);
			request.SessionID = user_shp.getString("SessionID", "");
			request.LawyerID = app.getUserID();
			request.IsHistory = 1;
			request.CurrentPage = 1;
			request.PageSize = 10;
			// Rows already held by Task are shown before any network call is made.
			list = task.getItems(request);

			mPullDownView = (PullDownListView) findViewById(R.id.pullDownListView1);
			mPullDownView.setRefreshListioner(new RefreshListioner());
			mListView = mPullDownView.mListView;
			adapter = new TaskAdapter(this, list);
			adapter.setLayout(R.layout.task_item4);

			mPullDownView.setMore(true);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id)
				{
					ETaskInfo item = (ETaskInfo) parent.getItemAtPosition(position);
					Intent intent = new Intent(v.getContext().getApplicationContext(),TaskDetailsActivity.class);
					intent.putExtra("TaskID", item.TaskID);
					startActivity(intent);
				}
			});

			// Copies the stored page number and record count into request, so a later load-more
			// continues from the stored page.
			ShowDataInfo();
			if (list.size() > 0) {
				DataSetChanged();
			} else {
				// Setting isRefresh here means the progress dialog opened below is closed in
				// DataSetChanged, and the fetched rows replace the list.
				request.isRefresh = true;
				CustomProgressDialog.show(this, "",false);
				getItems();
			}
		}

	}

	public class RefreshListioner implements PullDownListView.OnRefreshListioner {

		@Override
		public void onRefresh() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					request.isRefresh = true; 
					request.CurrentPage = 1;
					// With no logged-in user (an ID of 0 or less) the spinner is stopped without
					// making a request.
					if ( app.getUserID() > 0)
						getItems();
					else
						mPullDownView.onRefreshComplete(); 
				}
			}, 1500);
		}

		@Override
		public void onLoadMore() {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					request.isRefresh = false; 
					if ( app.getUserID() > 0){
						// The page is advanced before the fetch; onPostExecute steps it back if
						// the fetch fails.
						request.CurrentPage++;
						getItems();
					}
					else
						mPullDownView.onLoadMoreComplete();
				}
			}, 1500);
		}
	}

	private void ShowDataInfo() {
		EDataInfo info = task.getDataInfo();
		Fetch.Debug(TAG, String.format("CurrentPage：%1$d", info.CurrentPage));
		Fetch.Debug(TAG, String.format("RecordCount：%1$d", info.RecordCount));
		Fetch.Debug(TAG, String.format("PageCount：%1$d", info.PageCount));
		Fetch.Debug(TAG, String.format("PageSize：%1$d", info.PageSize));
		Fetch.Debug(TAG, String.format("Updated：%1$s", info.Updated));
		request.RecordCount = info.RecordCount;
		request.CurrentPage = info.CurrentPage;
	}

	private void DataSetChanged() {
		mPullDownView.onRefreshComplete();
		mPullDownView.onLoadMoreComplete();
		// The "more" footer stays enabled while fewer rows are loaded than the server reports. For
		// example, 10 of 23 keeps it on, and 23 of 23 turns it off.
		if(list.size() < request.RecordCount){
			mPullDownView.setMore(true);
		}else{
			mPullDownView.setMore(false);
		}
		adapter.notifyDataSetChanged();
		Fetch.Debug(TAG, String.format("RecordCount：%1$d",request.RecordCount)); 
		Fetch.Debug(TAG, String.format("数据库记录：%1$d",list.size())); 
		// The progress dialog is opened only on the refresh path, so it is closed only there.
		if (request.isRefresh) {
			CustomProgressDialog.close();
		}
		// rl1 is the empty-state view and rl2 holds the list; exactly one of them is visible.
		if(list.size() > 0){
			findViewById(R.id.rl1).setVisibility(View.GONE);
			findViewById(R.id.rl2).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.rl1).setVisibility(View.VISIBLE);
			findViewById(R.id.rl2).setVisibility(View.GONE);
		}
	}

	private void getItems() {
		Fetch.Debug(TAG, String.format("getItems：%1$s",request.isRefresh));
		new AsyncTask<Void, Void, Boolean>() {
			EMessage msg = null;

			@Override
			protected Boolean doInBackground(Void... params) {
				try {
					// The request returned by the server replaces the field and is then read on
					// the UI thread in onPostExecute.
					request = task.getRemoteData(request);
					return true;
				} catch (Exception e) {
					msg = new EMessage();
					msg.Message = e.getMessage();
					msg.Code = 500;
					e.printStackTrace();
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// Boolean.TRUE.equals also treats a null result as failure.
				if (Boolean.TRUE.equals(result)) {
					ShowDataInfo();
					// On refresh the old rows are dropped, and a TASK_RELOAD message is sent to
					// HANDLER_TASK.
					if (request.isRefresh) {
						list.clear();
						Bundle bun = new Bundle();
						bun.putInt("Method", Define.TASK_RELOAD);
						SendMessage(Define.HANDLER_TASK, bun);
					}
					
		    		// The addAll call is an argument of the debug call, so the new rows are
		    		// appended here. Removing this line as mere logging would stop the list from
		    		// growing.
		    		Fetch.Debug(TAG, String.format("增加数据：%1$s",list.addAll(task.getItems(request)))); 
					DataSetChanged();
				} else {
					// A failed load-more undoes the increment, so the next attempt asks for the
					// same page again. For example, page 2 goes back to 1.
					if (!request.isRefresh) {
						request.CurrentPage--;
					}
					DataSetChanged();
				}
				// msg is set only when the background fetch threw an exception.
				if (msg != null){
					showMessage(msg.Message);
					Fetch.Debug(TAG, msg.Message);
				}
			}
		}.execute(new Void[]{ null, null, null });
	}
	
}
