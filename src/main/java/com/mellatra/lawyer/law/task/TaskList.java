/*
 * Lists the signed-in lawyer's tasks for one status in a pull-to-refresh list that works both
 * ways, 10 per page in descending order. onCreateView builds the list and the shared request.
 * onActivityCreated fills the list from the local Task store, then after 300 ms asks the remote
 * source for page 1. Pulling down, pulling up and returning from task details each set CurrentPage
 * and isRefresh on the request and start a GetItemTask. Its result either replaces or extends the
 * list, and the stored data info updates RecordCount and PageCount. getItemTask is non-null while
 * a fetch runs, and onPostExecute or onCancelled clears it.
 */
package com.mellatra.lawyer.law.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.adapter.TaskAdapter;
import com.mellatra.bll.Task;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EDataInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Fetch;

import java.util.ArrayList;
import java.util.List;

public class TaskList extends BaseFragment {

	private TaskAdapter adapter; // 订单列表
	private boolean isInited = false;
	private ListView mListView; // 数据集
	private List<ETaskInfo> list = new ArrayList<ETaskInfo>(); // 订单数据
	private ViewHolder holder;
	private Handler mHandler = new Handler();
	private GetItemTask getItemTask;
	private ERequest request = new ERequest();
	private Task task;
	protected String TAG = "Task";
	/**
	 * Holds the host activity, cast in onCreate, so this fragment assumes it sits in
	 * TaskListActivity.
	 */
	private TaskListActivity context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (TaskListActivity) getActivity();
		if (getArguments() != null) {
			// Status stays on the request that every local and remote query receives.
			request.Status = getArguments().getInt("Status");
		}
		// Only statuses -48, 4 and 8 set a page name for the analytics calls. Any other status
		// leaves PageName unchanged.
		switch (request.Status) {
		case -48:
			PageName = "任务处理-已完成";
			break;
		case 4:
			PageName = "任务处理-待处理";
			break;
		case 8:
			PageName = "任务处理-处理中";
			break;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(PageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		// On page 1, or when signed out, a resume replaces the list with what is in the local
		// store, before any remote data comes in.
		if (request.CurrentPage <= 1 || app.getUserID() <= 0)
			LoadData();
		MobclickAgent.onPageStart(PageName); // 统计页面
	}

	public void LoadData() {
		// A user id of 0 or below counts as signed out and gets an empty list.
		if (app.getUserID() > 0) {
			try {
				// 加载数据
				List<ETaskInfo> l = task.getItems(request);
				// The list is cleared only after the local query succeeds, so a failing query
				// leaves the old rows on screen.
				list.clear();
				list.addAll(l);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			list.clear();
		}
		DataSetChanged();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pull_to_refresh_list, container,
				false);
		// Init runs before onActivityCreated and creates task, which LoadData needs there.
		Init(view);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LoadData();
		// 自动刷新
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// This runs 300 ms after the local rows are shown. It is a full refresh of page 1
				// that replaces them when it returns.
				request.isRefresh = true;
				request.CurrentPage = 1;
				getItems();
			}
		}, 300);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// 3003 is the request code used when a row opens TaskDetailsActivity, so coming back from
		// the details reloads page 1.
		case 3003: {
			request.isRefresh = true;
			request.CurrentPage = 1;
			getItems();
		}
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancelling leads to onCancelled, which clears getItemTask.
		if (getItemTask != null) {
			getItemTask.cancel(true);
		}
	}

	private void Init(View view) {
		if (!isInited) {
			isInited = true;
			holder = new ViewHolder();
			holder.rl1 = view.findViewById(R.id.rl1);
			holder.mPullRefreshListView = (PullToRefreshListView) view
					.findViewById(R.id.pull_refresh_list);
			// BOTH turns on pull-down, which refreshes, and pull-up, which loads the next page.
			holder.mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			holder.mPullRefreshListView.setShowIndicator(true);
			holder.mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						@Override
						public void onPullDownToRefresh(
								final PullToRefreshBase<ListView> refreshView) {
							// A pull-down while a fetch runs starts nothing. The indicator stays
							// until that fetch calls onRefreshComplete.
							if (getItemTask == null) {
								String label = DateUtils.formatDateTime(
										getActivity(),
										System.currentTimeMillis(),
										DateUtils.FORMAT_SHOW_TIME
												| DateUtils.FORMAT_SHOW_DATE
												| DateUtils.FORMAT_ABBREV_ALL);
								refreshView.getLoadingLayoutProxy()
										.setLastUpdatedLabel(label);
								request.isRefresh = true;
								request.CurrentPage = 1;
								getItems();
							}
						}

						@Override
						public void onPullUpToRefresh(
								final PullToRefreshBase<ListView> refreshView) {
							// On the last page, for example CurrentPage 2 of PageCount 2, nothing
							// is fetched and the indicator is closed after 500 ms. A pull-up
							// during a running fetch does nothing.
							if (request.CurrentPage >= request.PageCount) {
								mHandler.postDelayed(new Runnable() {
									@Override
									public void run() {
										refreshView.onRefreshComplete();
									}
								}, 500);
							} else if (getItemTask == null) {
								// With isRefresh false, onPostExecute appends the new page instead
								// of replacing the list.
								request.isRefresh = false;
								request.CurrentPage++;
								getItems();
							}
						}

					});

			// The empty listener makes rl1 clickable, so it takes taps itself.
			holder.rl1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			// 取得task对象
			task = Task.getInstance(context);
			// LawyerID is read only once here, so a later sign-in does not update it on the
			// request.
			request.IsHistory = -1;
			request.CurrentPage = 1;
			request.Ascending = false;
			request.PageSize = 10;
			request.LawyerID = app.getUserID();
			mListView = holder.mPullRefreshListView.getRefreshableView();
			mListView.setDividerHeight(1);
			adapter = new TaskAdapter(context, list);
			adapter.setIsLawyer(true);
			adapter.setLayout(R.layout.task_item4);
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ETaskInfo item = (ETaskInfo) parent
							.getItemAtPosition(position);
					if (item != null) {
						// TaskListActivity.onActivityResult dismisses this dialog when the details
						// screen returns.
						context.ShowLoading(true);
						Intent intent = new Intent(view.getContext()
								.getApplicationContext(),
								TaskDetailsActivity.class);
						intent.putExtra("TaskID", item.TaskID);
						startActivityForResult(intent, 3003);
					}
				}
			});
		}
	}

	/*
	 * 下载数据到本地 更新界面querybyremote
	 */
	private void getItems() {
		Fetch.Debug(TAG,
				String.format("getItems：%1$s", request.isRefresh + ""));
		// Signed-out users and calls made during a running fetch are dropped, not queued.
		if (app.getUserID() >= 1 && getItemTask == null) {
			getItemTask = new GetItemTask();
			getItemTask.execute();
		}
	}

	private void DataSetChanged() {
		adapter.notifyDataSetChanged();
		// Also ends any pull indicator that is still showing.
		holder.mPullRefreshListView.onRefreshComplete();
		Fetch.Debug(TAG, String.format("RecordCount：%1$d", request.RecordCount));
		Fetch.Debug(TAG, String.format("数据库记录：%1$d", list.size()));
	}

	/*** 后台加载数据 */
	private class GetItemTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The returned request replaces the shared field. Its isRefresh decides in
				// onPostExecute whether to replace or append.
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
			getItemTask = null;
			if (Boolean.TRUE.equals(result)) {
				// A refresh replaces the list. A next-page load appends what getItems returns for
				// the request.
				if (request.isRefresh)
					list.clear();
				list.addAll(task.getItems(request));
				EDataInfo di = task.getDataInfo(request);// 查询完成后刷新查询对象
				// If there is no data info, RecordCount and PageCount keep their previous values
				// for the pull-up check.
				if (di != null) {
					request.RecordCount = di.RecordCount;
					request.PageCount = di.PageCount;
				}
				DataSetChanged();
			} else {
				// On failure the list keeps its rows and only the indicator is closed.
				holder.mPullRefreshListView.onRefreshComplete();
			}
			// msg is set only when doInBackground failed.
			if (msg != null) {
				Fetch.Debug(TAG, msg.Message);
			}
		}

		@Override
		protected void onCancelled() {
			// Cleared so that a later pull can start a new fetch.
			getItemTask = null;
		}
	}

	private class ViewHolder {
		private PullToRefreshListView mPullRefreshListView;
		private View rl1;
	}

}
