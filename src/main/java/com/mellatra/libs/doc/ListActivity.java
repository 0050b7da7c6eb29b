/*
 * Shows the user's documents in a paged pull-to-refresh list. getItems requests a single page:
 * page 1 replaces the adapter's rows and later pages are appended. dataSetChanged then ends the
 * refresh and allows pulling up only while more pages remain. currentPage is shared state:
 * getItems sets it when a request starts, and both the pull-up handler and dataSetChanged read it.
 * The action bar's upload action opens AddActivity.
 */
package com.mellatra.libs.doc;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Config;
import com.mellatra.core.activity.BaseActivity;
import com.mellatra.core.protocol.Api;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ListActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	private ViewHolder holder;
	private Adapter adapter;
	private String tag = ListActivity.class.getSimpleName();
	/**
	 * The page most recently requested, recorded when the request starts rather than when its
	 * reply arrives.
	 */
	private int currentPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list);
		
		String title = IntentUtils.getString(getIntent(), "title");
		if(TextUtils.isEmpty(title)){
			title = "我的文档";
		}
		setTitle(title);
		
		// The adapter must exist before the ViewHolder, because the holder attaches it to the
		// list.
		adapter = new Adapter(this);
		holder = new ViewHolder(getWindow().getDecorView());
		// The first load shows a dialog. Pull-to-refresh loads pass false and rely on the list's
		// own spinner.
		getItems(1,true);
	}
	
	private void getItems(final int page,boolean showDialog) {
		currentPage = page;
		RequestParams data = new RequestParams();
		data.put("method", "getItems");
		data.put("userid", app.getUserid());
		// The same user id is sent both as userid and as lawyerid.
		data.put("lawyerid", app.getUserid());
		data.put("page", Integer.valueOf(page));
		GoTo(new Api("get", Config.getApiUrl()+"media"),data,showDialog,new ResponseHandler(){
			@Override
			public void onSuccess(Response response, String responseBody) {
				Log.d(tag,responseBody);
				try {
					Result result = JsonUtils.fromJson(responseBody, Result.class);
					// Page 1 replaces the whole list, which is how a pull-down refresh starts
					// over. Later pages are appended.
					if (page==1) {
						adapter.setData(result.rows);
					}else{
						adapter.put(result.rows);
					}
					dataSetChanged(result.pagecount);
				} catch (Exception e) {
					e.printStackTrace();
					// The spinner is ended here because dataSetChanged is skipped when parsing
					// fails.
					holder.pullToRefreshListView1.onRefreshComplete();
					Toast.makeText(ListActivity.this, "加载失败", Toast.LENGTH_SHORT).show();
				}
			}});
	}

	private void dataSetChanged(int pagecount) {
		// Ends the refresh spinner. It runs only after a reply has parsed; a parse failure
		// ends the spinner in getItems instead.
		holder.pullToRefreshListView1.onRefreshComplete();
		// With pagecount 3, page 3 leaves only pull-down enabled, while page 2 keeps both
		// directions so page 3 can be fetched. A pagecount of 0 also disables pull-up.
		if (pagecount<=currentPage) {
			holder.pullToRefreshListView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}else{
			holder.pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
		}
	}
	
	class ViewHolder{

		private PullToRefreshListView pullToRefreshListView1;
		private ActionBar actionBar;
		
		public ViewHolder(View v) {
			actionBar = (ActionBar) ViewUtils.findViewById(v, R.id.actionBar1);
			actionBar.setTitle(getTitle());
			actionBar.setHomeAction(new BackAction());
			actionBar.addAction(new AddAction());
			pullToRefreshListView1 = (PullToRefreshListView) ViewUtils.findViewById(v, R.id.pullToRefreshListView1);
			// tv_nodata shows in place of the list while the adapter is empty.
			pullToRefreshListView1.setEmptyView(v.findViewById(R.id.tv_nodata));
			pullToRefreshListView1.setAdapter(adapter);
			pullToRefreshListView1.setOnItemClickListener(ListActivity.this);
			pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
			// The (true, false) proxy sets the pull-down header labels, and the (false, true)
			// proxy below sets the pull-up footer labels.
			pullToRefreshListView1.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
			pullToRefreshListView1.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
			pullToRefreshListView1.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
			pullToRefreshListView1.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
			pullToRefreshListView1.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
			pullToRefreshListView1.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
			pullToRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>(){
				@Override
				public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
					getItems(1,false);
				}
				@Override
				public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
					// Asks for the page after the one last requested. Its rows are appended
					// because the page is above 1.
					getItems(currentPage+1,false);
				}});
		}

	}
	
	class Result{
		private int pagecount;
		public List<EItem> rows;
	}
	
	class EItem{
		private int ColumnID;
		private String ColumnName; 
		/**
		 * May be null. DataBind then shows "-" instead of a formatted time.
		 */
		private Date Updated;
		private String Title;
		private String Intro;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		
	}

	
	class Adapter extends BaseAdapter{

		private List<EItem> list = new ArrayList<EItem>();
		private Context context;

		public Adapter(Context context) {
			this.context = context;
		}
		
		/**
		 * Clears the list before adding, so a refresh never keeps old rows.
		 */
		public void setData(List<EItem> data){
			list.clear();
			list.addAll(data);
			notifyDataSetChanged();
		}
		
		public void put(List<EItem> data){
			list.addAll(data);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}
		@Override
		public EItem getItem(int position) {
			return list.get(position);
		}
		@Override
		public long getItemId(int position) {
			return 0;
		}
		@Override
		public View getView(int position, View view, ViewGroup parent) {
			EItem item = getItem(position);
			// A new row stores its ItemHolder as the view tag, and a recycled row rebinds through
			// that tag.
			if (view==null) {
				view = LayoutInflater.from(context).inflate(R.layout.doc_item_1, null);
				new ItemHolder(view).DataBind(item);
			}else{
				((ItemHolder)view.getTag()).DataBind(item);
			}
			return view;
		}
		
		class ItemHolder{
			private TextView tv_title,tv_intro,tv_time;
			private ImageView iv_icon;
			private TextView tv_column;
			public ItemHolder(View v) {
				tv_title = (TextView) ViewUtils.findViewById(v, R.id.tv_title);
				tv_intro = (TextView) ViewUtils.findViewById(v, R.id.tv_intro);
				tv_time = (TextView) ViewUtils.findViewById(v, R.id.tv_time);
				iv_icon = (ImageView) ViewUtils.findViewById(v, R.id.iv_icon);
				tv_column = (TextView) ViewUtils.findViewById(v, R.id.tv_column);
				v.setTag(this);
			}
			public void DataBind(EItem item) {
				tv_title.setText(item.Title);
				tv_intro.setText(item.Intro);
				if(item.Updated!=null){
					tv_time.setText(TimeUtils.toString(item.Updated, "yyyy-MM-dd HH:mm"));
				}else{
					tv_time.setText("-");
				}
				tv_column.setText(item.ColumnName);
			}
		}
	}

	/**
	 * Looks up a drawable named file_sort_ plus the column id, so ColumnID 3 gives file_sort_3.
	 * getIdentifier returns 0 when no such drawable exists, and then null is returned. A found
	 * drawable gets bounds from 1,1 to 60,60.
	 */
	private Drawable getDrawable(EItem item){
		Drawable drawable = null;
		Resources res = getResources();
		int resid = res.getIdentifier("file_sort_"+item.ColumnID, "drawable", getPackageName());
		if(resid>0){
			drawable = res.getDrawable(resid);
			drawable.setBounds(1,1,60,60);
		}
		return drawable;
	}

	class AddAction extends ActionBar.AbstractAction {
		
		public AddAction() {
			super(0,"上传");
		}
		@Override
		public void performAction(View view) {
			// Opens the upload form, which restores any draft saved by its last visit.
			Intent intent = new Intent(ListActivity.this,AddActivity.class);
			startActivity(intent);
		}
	}
}
