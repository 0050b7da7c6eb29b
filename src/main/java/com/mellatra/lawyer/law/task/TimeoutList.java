/*
 * Shows a paged, pull-to-refresh list of timed-out tasks for the current user and opens a task's
 * details when a row is tapped. One ERequest carries the user, page number, page size and page
 * count. Pull-down resets it to page 1, pull-up advances it, and each pull starts a GetItemTask
 * that fetches remote data off the main thread. When that task succeeds, LoadData reads the items
 * for the request from TaskTimeout and either replaces or extends the shared data list, which
 * MyAdapter renders. The getItemTask field acts as a busy flag, so neither pull handler starts a
 * second fetch while one is running.
 */
package com.mellatra.lawyer.law.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.analytics.MobclickAgent;
import com.mellatra.bll.LawColumn;
import com.mellatra.bll.TaskTimeout;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskTimeoutInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class TimeoutList extends BaseFragment{
	ListView listView;
	private PullToRefreshListView mPullRefreshListView;
	private MyAdapter adapter;
	/**
	 * Holds the rows shown. On page 1 it is replaced by the list from getItems, later pages are
	 * appended to that same list, and the adapter is handed this list each time.
	 */
	private List<ETaskTimeoutInfo> data=new ArrayList<ETaskTimeoutInfo>();
	private Context context;
	private GetItemTask getItemTask;
	private ERequest request;
	private Handler mHandler=new Handler();
	private TaskTimeout timeout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context=getActivity();
		timeout=new TaskTimeout(context);
		// Paging starts at page 1 with 10 items per page. Pull-up only advances while CurrentPage
		// is below request.PageCount, which this method does not set.
		request=new ERequest();
		request.UserID=app.getUserID();
		request.CurrentPage=1;
		request.PageSize=10;
		PageName= "超时订单";
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Page start and end are reported to the analytics agent under PageName, so onResume and
		// onPause must use the same name.
		MobclickAgent.onPageEnd( PageName);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(PageName);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.pull_to_refresh_list, container, false);
		mPullRefreshListView=(PullToRefreshListView)view.findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
		// The two label groups below configure the start and end loading layouts in that order.
		mPullRefreshListView.setMode(Mode.BOTH);
		
		mPullRefreshListView.getLoadingLayoutProxy(true,false).setLastUpdatedLabel("下拉刷新");//设置下拉刷新显示的文字
    	mPullRefreshListView.getLoadingLayoutProxy(true,false).setRefreshingLabel("正在刷新");
    	mPullRefreshListView.getLoadingLayoutProxy(true,false).setReleaseLabel("放开以刷新");
    	
    	mPullRefreshListView.getLoadingLayoutProxy(false,true).setLastUpdatedLabel("上拉加载");
    	mPullRefreshListView.getLoadingLayoutProxy(false,true).setRefreshingLabel("正在加载...");
    	mPullRefreshListView.getLoadingLayoutProxy(false,true).setReleaseLabel("放开以加载");
    	
    	mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>()
    	{
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// A non-null getItemTask means a fetch is still running, so this pull is ignored
				// instead of starting a parallel request.
				if (getItemTask == null) {
					String label = DateUtils.formatDateTime(context,System.currentTimeMillis(),
		                            DateUtils.FORMAT_SHOW_TIME |
		                            DateUtils.FORMAT_SHOW_DATE |
		                            DateUtils.FORMAT_ABBREV_ALL);
		             // Update the LastUpdatedLabel
		            refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		            // Resetting to page 1 makes LoadData replace the list instead of appending to
		            // it.
		            request.CurrentPage=1;
		            getItemTask = new GetItemTask();
		            getItemTask.execute();
				}
			
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Worked example: with PageCount 3, pulls from page 1 fetch pages 2 and 3. At page
				// 3 no fetch starts, and the indicator is closed after 500 ms instead.
				if(request.CurrentPage<request.PageCount)
				{
					if (getItemTask == null) {
						// The page is bumped before the fetch so that getRemoteData receives the
						// page to load.
						request.CurrentPage++;
			            getItemTask = new GetItemTask();
			            getItemTask.execute();
			        }
				}
				else
				{
					mHandler.postDelayed(new Runnable() {
	    				@Override
	    				public void run() {
	    					mPullRefreshListView.onRefreshComplete();
	    				}	    				
	    			}, 500);
				}
			}});
    	
    	listView=mPullRefreshListView.getRefreshableView();
	 	listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ETaskTimeoutInfo item=(ETaskTimeoutInfo) parent.getItemAtPosition(position);
				if(item!=null)
				{
					Intent intent=new Intent(context, TaskDetailsActivity.class);
					// Details are opened by LeftTaskID, passed under the key TaskID, together with
					// ShowTimeout=true and request code 3003.
					intent.putExtra("TaskID", item.LeftTaskID);
					intent.putExtra("ShowTimeout", true);
					startActivityForResult(intent, 3003);
				}
			}
		});
	 	adapter=new MyAdapter(context);
	 	listView.setAdapter(adapter);
		// The first fill reads from TaskTimeout synchronously for page 1, before any remote fetch
		// has run.
		LoadData();		
		return view;
	}
	
	/**
	 * Merges items by page: page 1 replaces data, and any later page appends to it. It then pushes
	 * the list to the adapter and ends the pull indicator. It must run on the main thread, after
	 * onCreateView has created adapter and mPullRefreshListView.
	 */
	public void LoadData(){
		List<ETaskTimeoutInfo> tmp=timeout.getItems(request);
		if(request.CurrentPage==1)
		{
			data=tmp;
		}
		else
		{
			data.addAll(tmp);
		}
		adapter.setData(data);
		mPullRefreshListView.onRefreshComplete();
	}
	
	/**
	 * Runs getRemoteData on a background thread and returns to the main thread. The request it
	 * returns replaces the shared request, so afterwards the paging fields are whatever
	 * getRemoteData returned.
	 */
	private class GetItemTask extends AsyncTask<Void, Void, Boolean> {
		EMessage msg=null;
        @Override
        protected Boolean doInBackground(Void... params) {
        	try {
				request=timeout.getRemoteData(request);
				return true;
			} catch (Exception e) {
				// Any exception becomes an EMessage with code 500 and the exception's message,
				// which onPostExecute shows to the user.
				msg=new EMessage();
				msg.Message=e.getMessage();
				msg.Code=500;
				e.printStackTrace();
			}
			return false;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	// Cleared before anything else so the next pull can start a fetch.
        	getItemTask = null;
            if (Boolean.TRUE.equals(result)) {
            	LoadData();
            } else {
            	// On failure no data is reloaded, but the pull indicator must still be closed.
            	mPullRefreshListView.onRefreshComplete();
            }
            if(msg!=null){
            	showMessage(msg.Message);
            }
        }

        @Override
        protected void onCancelled() {
        	// A cancelled task never reaches onPostExecute, so the busy flag is cleared here as
        	// well.
        	getItemTask = null;
        }
    }
	
	/**
	 * Binds ETaskTimeoutInfo rows to the task_item4 layout and reuses row views through ViewHolder
	 * tags. It keeps its own reference to the list it was last given.
	 */
	public class MyAdapter extends BaseAdapter {
		private List<ETaskTimeoutInfo> data=new ArrayList<ETaskTimeoutInfo>();
		private LayoutInflater Inflater;
		private LawColumn lawColumn;
		/**
		 * Icons ends up with 11 entries, indexes 0 and 1 both holding the first icon, and Bgs with
		 * 9. Index 0 of each serves as the fallback.
		 */
		private List<Integer> Icons=new ArrayList<Integer>();
		private List<Integer> Bgs=new ArrayList<Integer>();
		
		public MyAdapter(Context context){
			Inflater = LayoutInflater.from(context);
			lawColumn=new LawColumn(context);
			Icons.add(R.drawable.task_white_1);
			Icons.add(R.drawable.task_white_1);
			Icons.add(R.drawable.task_white_2);
			Icons.add(R.drawable.task_white_3);
			Icons.add(R.drawable.task_white_4);
			Icons.add(R.drawable.task_white_5);
			Icons.add(R.drawable.task_white_6);
			Icons.add(R.drawable.task_white_7);
			Icons.add(R.drawable.task_white_8);
			Icons.add(R.drawable.task_white_9);
			Icons.add(R.drawable.task_white_10);
			
			Bgs.add(R.drawable.circle_btn_1);
			Bgs.add(R.drawable.circle_btn_2);
			Bgs.add(R.drawable.circle_btn_3);
			Bgs.add(R.drawable.circle_btn_4);
			Bgs.add(R.drawable.circle_btn_5);
			Bgs.add(R.drawable.circle_btn_6);
			Bgs.add(R.drawable.circle_btn_7);
			Bgs.add(R.drawable.circle_btn_8);
			Bgs.add(R.drawable.circle_btn_9);
		}
		
		/**
		 * Maps Status through Fetch.statusValue and uses the result as an index only when it is
		 * above 0 and below size-1. For the 11 Icons that range is 1 to 9; any other value,
		 * including 0, negatives and 10, gives Icons.get(0).
		 */
		private int getIcon(int Status){
			int statusValue=Fetch.statusValue(Status);
			if(statusValue>0 && statusValue<Icons.size()-1){
				return Icons.get(statusValue);
			}
			return Icons.get(0);
		}
		/**
		 * Same rule as getIcon over the 9 Bgs: values 1 to 7 pick their own background, and every
		 * other value falls back to Bgs.get(0).
		 */
		private int getIconBg(int Status){
			int statusValue=Fetch.statusValue(Status);
			if(statusValue>0 && statusValue<Bgs.size()-1){
				return Bgs.get(statusValue);
			}
			return Bgs.get(0);
		}
		public void setData(List<ETaskTimeoutInfo> data) {
			this.data = data;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public ETaskTimeoutInfo getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0, so the id passed to the click listener carries no
			// information, and rows are identified by position.
			return 0;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ViewHolder holder;
			if (view == null) {
				view = Inflater.inflate(R.layout.task_item4, null);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			ETaskTimeoutInfo item = getItem(position);
			// every entry in this list is shown with the timed-out status
			item.Status=256;
			holder.vTitle.setText(item.TaskName);
			holder.vStatus.setText("已超时");
			holder.vUpdated.setText(TimeHelper.toString(item.Updated, "yyyy-MM-dd HH:mm"));
			holder.vIntro.setText(item.Descriptions);
			String ColumnName=lawColumn.getTitleByColumnID(item.ColumnID);
			holder.vColumnName.setText(ColumnName);
			holder.vClientName.setText(item.RealName);
			holder.vIcon.setImageResource(getIcon(item.Status));
			holder.vIcon.setBackgroundResource(getIconBg(item.Status));
			// 7 dp is converted to pixels for the screen density, so the icon inset keeps the same
			// physical size.
			int padding=Fetch.dip2px(context, 7.0F);
			holder.vIcon.setPadding(padding, padding, padding, padding);
			Fetch.Debug("TAG", item.TaskID+";"+item.LeftTaskID);
			return view;
		}
		class ViewHolder {
			TextView vTitle;
			TextView vUpdated;
			TextView vStatus;
			TextView vIntro;
			ImageView vIcon;
			Button vButton1;
			TextView vColumnName;
			TextView vClientName;
			/**
			 * Looks up each child view once per inflated row. Later getView calls for a recycled
			 * row reuse these references through the view tag.
			 */
			public ViewHolder(View v) {
				vTitle = (TextView) v.findViewById(R.id.title);
				vTitle = (TextView) v.findViewById(R.id.title);
				vUpdated = (TextView) v.findViewById(R.id.updated);
				vStatus = (TextView) v.findViewById(R.id.status);
				vIntro = (TextView) v.findViewById(R.id.intro);
				vIcon = (ImageView) v.findViewById(R.id.imageView1);
				vButton1 = (Button) v.findViewById(R.id.button1);
				vColumnName = (TextView) v.findViewById(R.id.columnName);
				vClientName = (TextView) v.findViewById(R.id.clientName);
			}
		}
	}
}
