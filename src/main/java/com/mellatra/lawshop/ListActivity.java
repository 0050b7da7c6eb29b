/*
 * Shows a paged, pull-to-refresh list of products fetched from the LawyerProduct doSearch
 * endpoint, and opens a product's detail screen on tap. A single ERequest holds the paging state:
 * current page, page count and record count. That state is shared by the first load, pull-down,
 * pull-up and the response callbacks. Pull-down resets to page 1 so the response replaces the
 * list, while pull-up moves to the next page so its rows are appended. The adapter is bound to the
 * same list object that responses fill, so each response only needs a data-set-changed
 * notification.
 */
package com.mellatra.lawshop;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.activity.BaseActivity;
import com.mellatra.adapter.ProductListAdapter;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EProductList;
import com.mellatra.model.ERequest;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListActivity extends BaseActivity implements View.OnClickListener {
	private Context context;
	/**
	 * Backing list shared with the adapter; it is created in the constructor so it exists before
	 * onCreate hands it to ProductListAdapter.
	 */
	private List<EProductList> list;
	private ProductListAdapter adapter;
	private ViewHolder holder;
	private ActionBar actionBar;
	/**
	 * Paging state, sent as request parameters and updated from each response's total and
	 * pagecount.
	 */
	private ERequest request;

	public ListActivity() {
		list = new ArrayList<EProductList>();
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pull_to_refresh_list);
		context = this;
		// Must be built before ViewHolder, because the holder's constructor attaches this adapter
		// to the list view.
		adapter = new ProductListAdapter(context, 0, list);
		// Created after setContentView because its constructor looks up views, and before getItems
		// because the response callbacks use it.
		holder = new ViewHolder();
		request = new ERequest();
		// Ten rows per page, starting at page 1; a page 1 response replaces the list and later
		// pages append to it.
		request.PageSize = 10;
		request.CurrentPage = 1;
		getItems();
	}

	/**
	 * Sends the current paging state as one asynchronous search request. On success the handler
	 * replaces or extends the shared list; on failure it rolls back the page number.
	 */
	private void getItems() {
		RequestParams params = new RequestParams();
		try {
			// If the conversion throws, the empty params created above are sent instead.
			params = HttpHelper.toRequestParams(request, "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		Fetch.Debug(TAG, params.toString());
		HttpHelper.doInvoke(Config.getApiUrl() + "LawyerProduct", "doSearch",
				true, "", params, new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {

					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						String res = responseBody == null ? "" : new String(responseBody);
						Fetch.Debug("Lawyer", res.toString());
						// Undoes the increment made by a pull-up, so the same page is requested
						// again next time; the page never drops below 1.
						if (request.CurrentPage > 1) {
							request.CurrentPage--;
						}
						// Ends the pull indicator even though no data arrived.
						holder.mPullRefreshListView.onRefreshComplete();
					}

					@Override
					public void onSuccess(int statusCode, Header[] header,
							byte[] responseBody) {
						String tmp = new String(responseBody);
						try {
							JSONObject json = new JSONObject(tmp);
							request.RecordCount = json.getInt("total");
							request.PageCount = json.getInt("pagecount");
							JSONArray array = json.getJSONArray("rows");
							// Page 1 (first load or pull-down) starts from an empty list. Later
							// pages append: page 2 with 10 rows grows a 10-row list to 20.
							if (request.CurrentPage<=1) {
								list.clear();
							}
							for (int i = 0; i < array.length(); i++) {
								list.add(new EProductList(array.getJSONObject(i)));
							}
							setData(list);
						} catch (JSONException e) {

							e.printStackTrace();
						}
					}
				});
	}

	/**
	 * Refreshes the adapter that wraps the shared list, switches between the empty-state view and
	 * the list, and closes the pull indicator.
	 */
	public void setData(List<EProductList> data) {
		Fetch.Debug(
				TAG,
				String.format("当前%1$s页,记录数 %2$s", request.CurrentPage,
						request.RecordCount));
		adapter.notifyDataSetChanged();
		// With no rows the rl1 view is shown and the list is hidden; otherwise the reverse.
		if (adapter.getCount()<1) {
			holder.rl1.setVisibility(View.VISIBLE);
			holder.mPullRefreshListView.setVisibility(View.GONE);
		}else {
			holder.rl1.setVisibility(View.GONE);
			holder.mPullRefreshListView.setVisibility(View.VISIBLE);
		}
		holder.mPullRefreshListView.onRefreshComplete();
	}
	
	@Override
	public void onClick(View v) {
	}

	/**
	 * Looks up and configures the views from the content layout; its constructor calls
	 * findViewById, so it can only be created after setContentView.
	 */
	class ViewHolder {

		private PullToRefreshListView mPullRefreshListView;
		private ListView mListView;
		private	View	rl1;
		private Handler mHandler = new Handler();

		public ActionBar actionBar;

		public ViewHolder() {
			findViewById(com.mellatra.core.R.id.include1).setVisibility(View.VISIBLE);
			rl1   = findViewById(com.mellatra.core.R.id.rl1);
			
			actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle("法律超市");
			mPullRefreshListView = (PullToRefreshListView) findViewById(R.id.pull_refresh_list);
			// BOTH enables pull-down for refresh and pull-up for the next page; the two
			// loading-layout proxies below label each direction separately.
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			mPullRefreshListView.getLoadingLayoutProxy(true, false)
					.setLastUpdatedLabel("下拉刷新");
			mPullRefreshListView.getLoadingLayoutProxy(true, false)
					.setRefreshingLabel("正在刷新");
			mPullRefreshListView.getLoadingLayoutProxy(true, false)
					.setReleaseLabel("放开以刷新");
			mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setLastUpdatedLabel("上拉加载");
			mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setRefreshingLabel("正在加载...");
			mPullRefreshListView.getLoadingLayoutProxy(false, true)
					.setReleaseLabel("放开以加载");
			mPullRefreshListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							String label = DateUtils.formatDateTime(context,
									System.currentTimeMillis(),
									DateUtils.FORMAT_SHOW_TIME
											| DateUtils.FORMAT_SHOW_DATE
											| DateUtils.FORMAT_ABBREV_ALL);
							// Update the LastUpdatedLabel
							refreshView.getLoadingLayoutProxy()
									.setLastUpdatedLabel(label);
							// Resetting to page 1 makes the response replace the list rather than
							// append to it.
							request.CurrentPage = 1;
							getItems();
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Fetches only while pages remain: with PageCount 3, pages 2 and 3 are
							// loaded, and a pull at page 3 sends nothing.
							if (request.CurrentPage < request.PageCount) {
								request.CurrentPage++;
								getItems();
							} else {
								// No request is made here, so the refresh is ended by hand after
								// 500 ms to dismiss the loading indicator.
								mHandler.postDelayed(
										new Runnable() {
											@Override
											public void run() {
												mPullRefreshListView
														.onRefreshComplete();
											}
										}, 500);
							}
						}
					});

			mListView = mPullRefreshListView.getRefreshableView();
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The details screen receives the product's user id, product id and name as
					// extras.
					EProductList item = (EProductList) parent.getItemAtPosition(position);
					if (item != null) {
						Intent intent = new Intent(context, ProductDetailsActivity.class);
						intent.putExtra("UserID", item.UserID);
						intent.putExtra("ProductID", item.ProductID);
						intent.putExtra("ProductName", item.ProductName);
						startActivity(intent);
					}
				}
			});
		}
	}
}
