/*
 * Shows the operation log of one task in a pull-down list that loads a page at a time. onCreate
 * reads the task id from the host activity's intent and builds the shared request. The first
 * onStart binds the list to the log rows already stored by TaskLog, and starts a refresh if there
 * are none. Each gesture posts a delayed step that moves the page counter on the request and
 * starts a GetItemTask. That task fetches remote data in the background and then appends the
 * stored rows for the request. getItemTask is non-null while a fetch is running, which keeps the
 * fetches to one at a time.
 */
package com.mellatra.lawyer.law.task;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mellatra.adapter.LogAdapter;
import com.mellatra.bll.TaskLog;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETaskLog;
import com.mellatra.utils.Fetch;
import com.mellatra.widget.PullDownListView;

import java.util.ArrayList;
import java.util.List;

//任务操作记录
public class TaskInfo_Log extends BaseFragment implements
		PullDownListView.OnRefreshListioner {

	// 查询参数
	private ERequest request;
	private int TaskID;
	public PullDownListView mPullDownView;
	private ListView mListView; // 数据集
	private List<ETaskLog> list = new ArrayList<ETaskLog>();
	private LogAdapter adapter;
	private TaskLog tasklog;
	private boolean isInited = false;
	private Handler mHandler = new Handler();
	private GetItemTask getItemTask;

	/**
	 * Appends the stored log row with this id. The adapter is null until DataBind has run, so this
	 * must not be called earlier.
	 */
	public void AddItem(int LogID) {
		adapter.AddItem(tasklog.getItem(LogID));
	}

	@Override
	public void onStart() {
		super.onStart();
		// DataBind runs on every start, but its isInited guard means only the first call builds
		// the list. That first call needs getView, which exists only after onCreateView.
		DataBind();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a TaskID extra, the id is 0.
		TaskID = getActivity().getIntent().getIntExtra("TaskID", 0);
		tasklog = new TaskLog(getActivity());
		request = new ERequest();
		// Oldest first, 10 rows per page, starting on page 1.
		request.Ascending = true;
		request.TaskID = TaskID;
		request.PageSize = 10;
		request.CurrentPage = 1;
	}

	@SuppressLint("SimpleDateFormat")
	private void DataBind() {
		if (!isInited) {
			isInited = true;
			// Locally stored rows are shown at once. An empty result triggers a pull refresh
			// further down.
			list = tasklog.getItems(request);
			mPullDownView = (PullDownListView) getView().findViewById(
					R.id.pullDownListView1);
			mPullDownView.OnRefreshToTop = true;
			mPullDownView.setRefreshListioner(this);
			mListView = mPullDownView.mListView;
			adapter = new LogAdapter(getActivity(), list);
			mPullDownView.setMore(false);
			mPullDownView.setAutoLoadMore(true);
			mListView.setAdapter(adapter);
			DataSetChanged();
			if (list.size() < 1) {
				mPullDownView.Refresh();
			}
		}
	}

	@Override
	public void onRefresh() { // 下拉
		// After 500 ms, a fetch that is already running just ends the gesture. Otherwise page 1 is
		// loaded again into an emptied list.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getItemTask != null) {
					mPullDownView.onRefreshComplete();
					return;
				}
				request.CurrentPage = 1;
				// The list is emptied before the fetch, so no rows are shown until onPostExecute
				// appends page 1.
				list.clear();
				getItems();
			}
		}, 500);
	}

	@Override
	public void onLoadMore() { // 上拉
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (getItemTask != null) {
					mPullDownView.onLoadMoreComplete();
				} else if (request.CurrentPage >= request.PageCount) {
					mPullDownView.onRefreshComplete();
				} else {
					// The page is advanced before the fetch. If the fetch fails, onPostExecute
					// steps it back.
					request.CurrentPage++;
					getItems();
				}
			}
		}, 500);
	}

	private void DataSetChanged() {
		mPullDownView.onRefreshComplete();
		mPullDownView.onLoadMoreComplete();
		Fetch.Debug("TaskLog",
				String.format("Page %1$d Count %2$d", request.CurrentPage,
						request.PageCount));
		// For example, page 2 of 5 keeps load-more on, and page 5 of 5 turns it off.
		if (request.CurrentPage < request.PageCount) {
			mPullDownView.setMore(true);
		} else {
			mPullDownView.setMore(false);
		}
		adapter.notifyDataSetChanged();
	}

	/*
	 * 下载数据到本地 更新界面querybyremote
	 */
	private void getItems() {
		// While a fetch is running, further calls are dropped, not queued.
		if (getItemTask == null) {
			getItemTask = new GetItemTask();
			getItemTask.execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.pulldownlist, container, false);
		return view;
	}

	public ETaskInfo getModel() {
		// Casts the host activity, so this only works inside TaskDetailsActivity.
		return ((TaskDetailsActivity) getActivity()).getModel();
	}

	/*** 后台加载数据 */
	private class GetItemTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The request returned here replaces the shared field, so its PageCount drives the
				// later page checks.
				request = tasklog.getRemoteData(request);
				return true;
			} catch (Exception e) {
				// Any exception becomes a message with code 500, which onPostExecute shows.
				msg = new EMessage();
				msg.Message = e.getMessage();
				msg.Code = 500;
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared first, so a new fetch can start on either path.
			getItemTask = null;
			if (Boolean.TRUE.equals(result)) {
				// Rows are put at the end of the list, so each loaded page goes below the rows
				// already shown.
				list.addAll(tasklog.getItems(request));
				DataSetChanged();
			} else {
				// Failing on page 3 sets CurrentPage back to 2, so the next load-more asks for
				// page 3 again. Failing on page 1 shows the locally stored rows instead.
				if (request.CurrentPage > 1) {
					request.CurrentPage--;
				} else {
					list.addAll(tasklog.getItems(request));
				}
				DataSetChanged();
				showMessage(msg.Message);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (getItemTask != null) {
			// A cancelled AsyncTask does not run onPostExecute, so no rows are bound after the
			// fragment is gone.
			getItemTask.cancel(true);
		}
		super.onDestroy();
	}

}
