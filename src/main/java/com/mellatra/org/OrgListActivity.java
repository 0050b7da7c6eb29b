/*
 * Shows organizations as a paged list that can be pulled in both directions, and opens
 * OrgDetailsActivity for a tapped row. request holds the paging state (CurrentPage, PageCount,
 * isRefresh), and HttpHelper.toRequestParams turns it into the parameters of every getitems call.
 * Pulling down resets to page 1, and pulling up asks for the next page until the last one is
 * reached. Each response is parsed in DataBind: page 1 replaces the adapter's rows and later pages
 * are appended. The isLoading flag is set in onStart and cleared on each response, and it stops
 * new pulls while a request is running.
 */
package com.mellatra.org;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.activity.BaseActivity;
import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EContacts;
import com.mellatra.model.ERequest;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.widget.BaseAdapter;
import com.mellatra.widget.LoadingDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class OrgListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private Context context;
	private ViewHolder holder;
	private LoadingDialog loading;
	private ERequest request = new ERequest();
	private Handler mHandler = new Handler();
	/**
	 * Holds only the rows of the most recent response; the adapter keeps its own accumulated list.
	 */
	private List<EContacts> data = new ArrayList<EContacts>();	
	/**
	 * Static, so it is shared by every instance of this activity, not only the current one.
	 */
	private static boolean isLoading = false;
	private Adapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.org_list);
		context=this;
		 
		loading = new LoadingDialog(this);
		loading.setlayoutId(R.layout.tips_loading_small);	
        request = new ERequest();
		// Pages are 1-based; the first load asks for page 1.
		request.CurrentPage =1;		
		
		holder = new ViewHolder();	
		
        //启动下拉与上啦刷新模式。
        holder.refreshView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            	// A pull during a running request is ignored and sends no request.
            	if(!isLoading){
            		 String label = DateUtils.formatDateTime(context,System.currentTimeMillis(),DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                     // 更新下拉刷新的时间 （可选操作）
            		 refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);  
            		 request.isRefresh = true;
            		 request.CurrentPage =1;
            		 getRemoteItems();
            	}
            }

            @Override
            public void onPullUpToRefresh(final PullToRefreshBase<ListView> refreshView) { 
            	// PageCount comes from the last response; on the final page no request is made and
            	// the pull animation just ends after 500 ms.
            	if (request.CurrentPage >= request.PageCount) {
            		mHandler.postDelayed(new Runnable() {
    					@Override
    					public void run() {
    						refreshView.onRefreshComplete(); 
    					}
    				}, 500);
    			}else{
    				if(!isLoading){	 
    					request.isRefresh = false;
    					// For example, with page 2 of 5 loaded, a pull up requests page 3, and
    					// DataBind appends its rows.
    					request.CurrentPage= request.CurrentPage+1; 
    					getRemoteItems();
    				}
    			}
            }
        });		
        
        // The adapter copies data, which is still empty here, into its own list.
        adapter = new Adapter(this, app.getUserID(), data);
		holder.listView1.setAdapter(adapter);
		
		loading.setText("正在加载中...");
		loading.show();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				getRemoteItems();
			}
		}, 300);
	}
	
	class ViewHolder{
		private PullToRefreshListView refreshView;
		private ActionBar actionBar;	 
		private ListView listView1;	
		public ViewHolder() {
			refreshView = (PullToRefreshListView)findViewById(R.id.pull_refresh_list);
			 
			// BOTH enables pull-down refresh and pull-up paging on the same list.
			refreshView.setMode(PullToRefreshBase.Mode.BOTH);
		 
			listView1 = refreshView.getRefreshableView();
			listView1.setOnItemClickListener(OrgListActivity.this);
			
			actionBar = (ActionBar) findViewById(R.id.actionBar1);
			actionBar.setHomeAction(new BackAction());
			actionBar.setTitle("协会列表");
		}
	}
	
	
	/**
	 * Returns early without touching the paging counts when rows is missing or null. It maps
	 * userID to userid and orgName to name. For example, page 1 with 10 rows leaves 10 rows in the
	 * adapter, and page 2 with 10 more makes 20.
	 */
	private void DataBind(JSONObject json) throws JSONException {
		if (json.isNull("rows")) {
			return;
		}
		
		request.RecordCount = json.getInt("total");
		request.PageCount = json.getInt("pagecount");
		
		JSONArray rows = json.getJSONArray("rows");
		List<EContacts> list = new ArrayList<EContacts>(); 
		for (int i = 0; i < rows.length(); i++) {
			JSONObject j = rows.getJSONObject(i);				
			EContacts item = new EContacts();
			item.userid = j.getLong("userID");
			item.name = j.getString("orgName");
			
			list.add(item);				 
		}
		data.clear();
		data.addAll(list);
		
		// Only a first-page load, from the initial load or a pull-down, clears what the adapter
		// already shows.
		if (request.CurrentPage == 1) {
			adapter.clear();
		}
		
		adapter.setData(data);
	}

	/**
	 * If reflection over request fails, the error is logged and the call goes out with empty
	 * parameters.
	 */
	private void getRemoteItems() {

		RequestParams params = new RequestParams();
		try {
			params = HttpHelper.toRequestParams(request, "");
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	
		HttpHelper.doInvoke(Config.getApiUrl() + "UserOrg", "getitems", true, "", params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				isLoading = true;
				if(!loading.isShowing()){
					loading.show();
				}				
			}
			@Override
			public void onFailure(int arg0, Header[] arg1, byte[] arg2,Throwable arg3) {
				loading.dismiss();	 
		 		isLoading = false;
		 		// The pull animation is ended on failure too, or the list would stay in its
		 		// refreshing state.
		 		holder.refreshView.onRefreshComplete(); 
			}
			@Override
			public void onSuccess(int arg0, Header[] arg1, byte[] arg2) {
				loading.dismiss();
		 		isLoading = false;
		 		holder.refreshView.onRefreshComplete();
		 				
				String res = new String(arg2);	
				Helper.Debug(TAG, res);
				try {		
					// A malformed body is only logged; the list keeps its current rows.
					DataBind(new JSONObject(res));
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}
		});
	}
	
	class Adapter extends BaseAdapter{		
		private List<EContacts> list = new ArrayList<EContacts>();
		private LayoutInflater inflater;
		public Adapter(Context context,int userid,List<EContacts> data) {
			list.addAll(data);
			inflater  = LayoutInflater.from(context);
		}
		 
		public void clear() {
			list.clear();
			notifyDataSetChanged();
		}

		/**
		 * Appends rather than replaces; replacing is done by calling clear first.
		 */
		public void setData(List<EContacts> data) {
			list.addAll(data);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
	
		@Override
		public Object getItem(int position) {
			return list.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return 0;
		}

		
		private void setItem( ItemHolder holder,EContacts item, int position) {	
			if(holder==null || item==null){
				return;
			}				
			holder.tv_name.setText(item.name); 
		  
			imageLoader.displayImage(Config.getUserFaceUrl(item.userid), holder.iv_face,HeadOptions); 
		}
		
		/**
		 * Every row uses one layout, so any recycled row view fits any position.
		 */
		private int getLayout(EContacts item, int position){
			int layoutId = R.layout.contacts_item_circle;
			return layoutId;
		}
 	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EContacts item = list.get(position);			
			
			int layoutId = getLayout(item,position);
			// A new row view is inflated and tagged with its holder once; a recycled view reuses
			// the holder stored in its tag.
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
				ItemHolder holder = new ItemHolder(convertView);
				setItem(holder, item, position);
				convertView.setTag(holder);
			} else {
				ItemHolder holder = (ItemHolder) convertView.getTag();
				setItem(holder, item, position);
			}
			return convertView;
		}
		
		class ItemHolder {		 
			TextView tv_name; 
			ImageView iv_face;
			 
			public ItemHolder(View view) {			 
				tv_name = (TextView) view.findViewById(R.id.tv_name);
				iv_face = (ImageView)view.findViewById(R.id.iv_face);
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {	
		super.onActivityResult(requestCode, resultCode, data);		 
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The item is looked up through the ListView, so header rows, if any, are counted in the
		// position.
		EContacts item = (EContacts) parent.getItemAtPosition(position);	
		Intent intent = new  Intent(this, com.mellatra.org.OrgDetailsActivity.class);
		// OrgDetailsActivity reads this value under the same "UserID" key as the organization id.
		intent.putExtra("UserID", item.userid);
		startActivity(intent);
	}
	 
}
