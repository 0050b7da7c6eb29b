/*
 * Pages a list of tasks from the task API into a pull-to-refresh list, and lets the lawyer accept
 * an open task from its row. Subclasses put their filter keys into the shared request in onQuery,
 * which runs in onActivityCreated. getItems then adds page, owner and method to that request for
 * each fetch. Page 1 replaces the rows and later pages append to them, and DataBind adjusts
 * pull-up and broadcasts whether any open task is loaded. The accept button opens a phone-confirm
 * dialog, or accepts at once when config enables fast_accepted. doReceiving posts the acceptance,
 * stores it locally, signals a reload and opens the task dialog screen.
 */
package com.mellatra.lawyer.law.home;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.mellatra.Define;
import com.mellatra.bll.Cache;
import com.mellatra.bll.Config;
import com.mellatra.bll.LawColumn;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserTelephone;
import com.mellatra.core.interfaces.OnLoadListener;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.R;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.lawyer.law.task.TaskDialogActivity;
import com.mellatra.model.EConfig;
import com.mellatra.model.EMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETelephone;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;

/**
 * 任务列表
 */
public abstract class TaskFragment extends BaseFragment implements View.OnClickListener,AdapterView.OnItemClickListener{
	private String tag = TaskFragment.class.getSimpleName();
	/**
	 * Optional; while it is null, getItems skips the loading, completed and failure callbacks.
	 */
	private OnLoadListener onLoadListener;
	/**
	 * Shared by every page request; getItems overwrites page, ownerLawyerID and method, while the
	 * keys set in onQuery persist.
	 */
	private RequestParams request = new RequestParams();
	private Adapter adapter;
	private Handler handler = new Handler();
	/**
	 * Blocks a second getItems call while one is in flight; success and failure clear it.
	 */
	private boolean isloading = false;
	/**
	 * Set before the request is sent and restored on failure, so a failed page can be retried.
	 */
	private int currentPage = 1;
	private int pagecount;
	/**
	 * Counts open tasks across all loaded pages; only a page-1 reply resets it.
	 */
	private int newOrder = 0;
	private UserTelephone userTelephone;
	private LawColumn column;
	private Task task;
	private String myid;
	private Cache cache;
	/**
	 * May be null; showAcceptDialog checks for null before reading fast_accepted.
	 */
	private EConfig config;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Context context = getActivity();
		// Must exist before onCreateView, because the list ViewHolder attaches this adapter to the
		// list.
		adapter = new Adapter(context);
		column = LawColumn.getInstance(context);
		task = Task.getInstance(context);
		userTelephone = new UserTelephone(context);
		cache = Cache.getInstance(context);
		config = Config.getInstance(context).getItem("law_config_v2");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview2, container, false);
		holder = new ViewHolder(view);
		return view;
	}
	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Subclasses add their filter keys and set myid here, before any page is loaded.
		onQuery(request);
		Log.d(tag, "id="+getMyid());
	}
	/**
	 * Goes through page 1, which replaces the rows and resets the open-task count.
	 */
	public void reload(){
		getItems(1);
		Log.d(tag, "reload");
	}
	/**
	 * Fetches one page and reports through onLoadListener. Example: currentPage 2 and getItems(3)
	 * sets currentPage to 3, and a failure puts it back to 2.
	 */
	public void getItems(final int page){
		// A call without a user id, or during a load, only logs.
		if (app!=null && app.getUserid()!=null && !isloading){
			isloading = true;
			// Captured before currentPage changes so that the failure callback can restore it.
			final int lastPage = currentPage;
			currentPage = page;
			request.put("page",page);
			request.put("ownerLawyerID",app.getUserid());
			request.put("method","GetNewShortItems");
	        if (onLoadListener!=null){
	        	onLoadListener.onLoading(this);
	        }
	        GoTo(com.mellatra.Config.getApiUrl()+"task", request,false,new ResponseHandler() {
				@Override
				public void onStart() {
					isloading = true;
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					isloading = false;
					// Rolling back lets the next pull-up ask for the same page again.
					currentPage = lastPage;
					holder.pullToRefreshListView1.onRefreshComplete();
					if (onLoadListener!=null){
						onLoadListener.onFailure(TaskFragment.this, responseBody==null?"":new String(responseBody), error);
	                }
				}
				@Override
				public void onSuccess(Response response, String responseBody) {
					isloading = false;
					// Fires before parsing, so a reply that fails to parse reports onCompleted and
					// then onFailure.
					if (onLoadListener!=null){
	                	onLoadListener.onCompleted(TaskFragment.this);
	                }
					try {
						EItems items = JsonUtils.fromJson(responseBody,EItems.class);
						// Page 1 clears the list and the count; any other page appends its rows.
						if (page==1){
			        		newOrder=0;
			        		adapter.setData(items.rows);
			        	}else{
			        		adapter.put(items.rows);
			        	}
						DataBind(items);
					} catch (Exception e) {
						// Any parse or binding exception ends the refresh indicator and is passed
						// on as a failure.
						e.printStackTrace();
						holder.pullToRefreshListView1.onRefreshComplete();
						if (onLoadListener!=null){
							onLoadListener.onFailure(TaskFragment.this, responseBody==null?"":responseBody, e);
						}
					}
				}
			});
		}else{
			Log.d(tag, "isloading="+isloading);
		}
	}
	/**
	 * Stores pagecount for pull-up, ends the refresh and counts open rows, then broadcasts the
	 * result.
	 */
	public void DataBind(EItems items){
		pagecount = items.pagecount;
		holder.pullToRefreshListView1.onRefreshComplete();
		// Example: pagecount 3 with currentPage 1 gives BOTH, which enables pull-up; on page 3
		// only pull-down is left.
		if (items.pagecount>currentPage){
			holder.pullToRefreshListView1.setMode(PullToRefreshBase.Mode.BOTH);
		}else{
			holder.pullToRefreshListView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
		int s  =0;
		// Only this reply's rows are counted, and they are added to the total from earlier pages.
		for (int i = 0; i < items.rows.size(); i++) {
			s = items.rows.get(i).Status;
			// status bit 2 set: task still open for accepting
			if ((s|2) == s){
				// Example: Status 6 has bit 2, since 6|2 is 6, so it counts; Status 4 gives 6 and
				// is skipped.
				newOrder +=1;
			}
		}
		// True when at least one loaded task is still open.
		setTips(newOrder>0);
	}
	
	/**
	 * Prepends a pushed task; the open-task count and tips are left unchanged.
	 */
	public void insert(ETaskInfo item){
		adapter.insert(item);
	}
	class Adapter extends BaseAdapter{
		private List<ETaskInfo> list = new ArrayList<ETaskInfo>();
		private Context context;
		private Resources res;
		public Adapter(Context context){
			this.context = context;
			this.res = this.context.getResources();
		}
		public void insert(ETaskInfo item){
			// Index 0 puts the pushed task at the top of the list.
			list.add(0,item);
			this.notifyDataSetChanged();
		}
		public void put(List<ETaskInfo> data){
			list.addAll(data);
			this.notifyDataSetChanged();
		}
		public void setData(List<ETaskInfo> data){
			list.clear();
			list.addAll(data);
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ETaskInfo getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			final ETaskInfo item = getItem(position);
			// A new row inflates the layout and its holder tags itself onto the view; a recycled
			// row reuses that tagged holder.
			if (view == null) {
				view = LayoutInflater.from(context).inflate(R.layout.task_item6, null);  
	            new ViewHolder(view).DataBind(item,position);
			}else{
				((ViewHolder) view.getTag()).DataBind(item,position);
			}
			return view;
		}
		class ViewHolder {
	        private TextView      tv_title;
	        private TextView      tv_time;
	        private TextView      tv_intro;
	        private Button        button1;
	        private TextView tv_area;
	        public ViewHolder(View v) {
	            this.tv_title = (TextView)v.findViewById(R.id.tv_title);
	            this.tv_time  = (TextView)v.findViewById(R.id.tv_time);
	            this.tv_intro = (TextView)v.findViewById(R.id.tv_intro);
	            this.button1  = (Button)  v.findViewById(R.id.button1);
	            // Every row's accept button reports to the fragment's onClick, which reads the row
	            // position from the button's tag.
	            this.button1.setOnClickListener(TaskFragment.this);
	            tv_area     = (TextView) ViewUtils.findViewById(v, R.id.tv_area);
	            v.setTag(this);
	        }
	        public void DataBind(ETaskInfo item,int position){
	        	this.tv_title.setText(item.TaskName);
	        	this.tv_time.setText(TimeHelper.toString(item.Created,"yyyy-MM-dd HH:mm"));
	        	this.tv_intro.setText(item.Descriptions);
	        	
	        	// orderType 1 or any unlisted type keeps the free-order icon; type 5 also shows
	        	// the company name in place of the time.
	        	int iconid = R.drawable.order_tag_free;
	        	switch (item.orderType) {
				case 2:
					iconid = R.drawable.order_tag_tel;
					break;

				case 3:
					iconid = R.drawable.order_tag_employ;
					break;
				case 4:
					iconid = R.drawable.order_tag_shop;
					break;
				case 5:
					iconid = R.drawable.order_tag_company;
					this.tv_time.setText(item.CompanyName);
					break;
				default:
					break;
				}
	        	
	        	Drawable drawable = res.getDrawable(iconid);
	        	// setCompoundDrawables draws with the drawable's own bounds, so they must be set;
	        	// here the box spans 1 to 98 by 1 to 34 pixels.
	        	drawable.setBounds(1,1,98,34);
	    		this.tv_time.setCompoundDrawables(drawable, null, null, null);
	    		
	        	// Reset on every bind, so a recycled button always points at its current row.
	        	this.button1.setTag(position);
	        	// Bit 2 clear means the task is taken. The button is disabled and its label
	        	// depends on whether the owner is the current user.
	        	if ((item.Status|2) != item.Status){
	        		this.button1.setEnabled(false);
	        		if (item.OwnerLawyerID == app.getUserID()){
	        			this.button1.setText("已接单");
	        		}else{
	        			this.button1.setText("已被接");
	        		}
	        	}else{
	        		this.button1.setEnabled(true);
	        		this.button1.setText("接单");
	        	}
	        	if (!TextUtils.isEmpty(item.CompanyRegionName)){
	        		tv_area.setText("[ "+item.CompanyRegionName+" ]");
	        		tv_area.setVisibility(View.VISIBLE);
	        	}else{
	        		// Hidden when there is no region, so a recycled row does not keep the previous
	        		// row's area text.
	        		tv_area.setVisibility(View.GONE);
	        	}
	        }
		}
	}
	
	
	/**
	 * Only accept buttons use this listener, and each one carries its row position as an Integer
	 * tag.
	 */
	@Override
	public void onClick(View v) {
		int position = (Integer)v.getTag();
		showAcceptDialog(adapter.getItem(position),position);
	}
	/**
	 * 显示受理任务对话框
	 */
	private void showAcceptDialog(final ETaskInfo model,final int position){
		// The phone is prefilled from the default telephone, falling back to the cell phone; it
		// stays empty if no user record is found.
		final EUserInfo user  = userinfo.getItem(app.getUserID());
		String _phone = "";
		if (user!=null){
			if (TextUtils.isEmpty(user.DefTelephone)){
				_phone  = user.CellPhone;
			}else{
				_phone  = user.DefTelephone;
			}
		}
		try {
			// With fast_accepted the dialog is skipped and the prefilled phone, which may be
			// empty, is sent. A JSON error falls through to the dialog.
			if (config != null && config.getBoolean("fast_accepted")){
				doReceiving(model,position,_phone,-1);
				return;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		Alert alert = new Alert(getActivity());
		alert.setTitile(getString(R.string.task_accept_confirm));
		alert.addView(R.layout.task_accept_dialog);
		
        String _body = String.format("业务编号：%1$s<br />业务类型：%2$s<br />服务方式：%3$s<br />", 
        		model.TaskID,column.getTitleByColumnID(model.ColumnID),model.TaskName);
		// Estimated earnings are added only when positive and are floored, so 12.7 shows as 12.
		float price = task.getEstEarnings(model, app.getLawyerInfo().LawFirmID);
		if (price>0){
			_body +=String.format(getString(R.string.law_estearnings), (int)Math.floor(price));
		}
		alert.setContent(Html.fromHtml(_body));
		
		final EditText accept_telephone = (EditText)alert.findViewById(R.id.editText1);
		if (user !=null && accept_telephone!=null){
			accept_telephone.setText(_phone);
		}
		
		List<ETelephone> tl  = userTelephone.getItems(app.getUserID());
		String[] tmp = new String[tl.size()];
		for (int i = 0; i < tl.size(); i++) {
			tmp[i] = tl.get(i).Telephone;
		}
		RadioGroup rg = (RadioGroup)alert.findViewById(R.id.radioGroup1);
		RadioButton rb = null;
		// Each saved non-empty phone becomes a radio button whose id is its TelID, so the listener
		// below can look it up through getItem(checkedId).
		for (ETelephone item:tl){
			if (!TextUtils.isEmpty(item.Telephone)){
				rb = new RadioButton(getActivity());
				rb.setText(item.Telephone);
				rb.setId(item.TelID);
				rg.addView(rb);
			}
		}
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ETelephone item = userTelephone.getItem(checkedId);
				if (item!=null){
					accept_telephone.setText(item.Telephone);
				}
			}
		});
		
		alert.setOnClickListener(new Alert.OnClickListener() {
			public void onRightClick(Alert sender,View view) {
				sender.dismiss();
			}
			// The left button confirms. An empty or badly formed phone keeps the dialog open; a
			// valid one is sent and the dialog closes.
			public void onLeftClick(Alert sender,View view) {
				if (TextUtils.isEmpty(accept_telephone.getText().toString())){
					showMessage("请设置您的受理电话");
				}else if (!RegExp.IsTelephone(accept_telephone.getText().toString())){
					accept_telephone.setError(getString(R.string.error_telephone_fault));
					accept_telephone.requestFocus();
				}else{
					doReceiving(model,position,accept_telephone.getText().toString(),-1);
					sender.dismiss();
				}
			}
		});
		alert.show();
	}
	/**
	 * 执行受理
	 * @param model
	 */
	private void doReceiving(final ETaskInfo model,final int position,final String DefTelephone,int ContactID){
        // Posts the acceptance for model.TaskID with the chosen phone; both shown callers pass
        // ContactID -1.
        RequestParams data = new RequestParams();
        data.put("userid",app.getUserid());
        data.put("taskID",model.TaskID);
        data.put("telephone",DefTelephone);
        data.put("ContactID",ContactID);
        data.put("method","doReceiving");
        GoTo(com.mellatra.Config.getApiUrl()+"task", data,new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				EMessage msg = JsonUtils.fromJson(responseBody,EMessage.class);
				// Code 200 means accepted; any other code shows the reply's message as an error
				// tip and leaves the row unchanged.
				if (msg.Code==200){
					//保存受理电话
					if (TextUtils.isEmpty(UserModel.DefTelephone) || !UserModel.DefTelephone.equals(DefTelephone)){
						// The phone is saved as the new default and added to the saved numbers
						// only when it differs from the current default.
						UserModel.DefTelephone = DefTelephone;
						UserModel.Save(user_shp);
						userTelephone.Insert(app.getUserID(),UserModel.DefTelephone);
					}
					model.TaskID = model.TaskID;
					model.LawTelephone=DefTelephone;
					model.Status = msg.SubCode;
					model.AcceptTime=TimeHelper.getDate();
					model.OwnerLawyerID = app.getUserID();
					task.Update(model,"","LawTelephone,Status,AcceptTime,OwnerLawyerID","");
					// The row at position gets the new status from SubCode, so its button redraws
					// through the taken branch.
					adapter.getItem(position).Status = model.Status;
					adapter.notifyDataSetChanged();
					Bundle bun = new Bundle();
					// 3003: task accepted
					bun.putInt("Method",Define.TASK_RELOAD);
					// Notifies the handlers registered under HANDLER_TASK so they can reload.
					SendMessage(Define.HANDLER_TASK,bun);
					Intent intent = new Intent(getActivity(),TaskDialogActivity.class);
					intent.putExtra("PageIndex",1);
					intent.putExtra("TaskID",msg.ItemID);
					intent.putExtra("Reload",true);
					startActivityForResult(intent, 2);
				}else{
					showTips(R.drawable.tips_error,msg.Message);
				}
			}
		});
	}
	/**
	 * The item comes from the parent's getItemAtPosition, which maps the list position to the
	 * adapter item.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ETaskInfo item = (ETaskInfo)parent.getItemAtPosition(position);
		if (item!=null){
			RequestParams data = new RequestParams();
			data.put("primarykey", item.TaskID);
			Intent intent = null;
			// A task this user has accepted (bit 2 clear and owned by them) opens the dialog
			// screen; every other task opens the details screen.
			if ((item.Status|2) != item.Status && item.OwnerLawyerID == app.getUserID()){
				intent = new Intent(getActivity(),TaskDialogActivity.class);
			}else{
				intent = new Intent(getActivity(),TaskDetailsActivity.class);
			}
			intent.putExtra("TaskID",item.TaskID);
			startActivityForResult(intent, 2);
		}
	}
	/**
	 * 查询触发
	 * @param request
	 */
	public abstract void onQuery(RequestParams request);
	
	public String getMyid() {
		return myid;
	}
	public void setMyid(String myid) {
		this.myid = myid;
	}
	/**
	 * Sends this fragment's myid with the flag, so a receiver can tell which list has open tasks.
	 */
	public void setTips(boolean show){
		Intent intent = new Intent();
		//只有持有相同的action的接受者才能接收此广播 
		intent.setAction("com.mellatra.task_list_msg");
		//传递自己的ID标识发送者ID
		intent.putExtra("key", this.getMyid());
		intent.putExtra("value", show);
		//发出广播 
		this.getActivity().sendBroadcast(intent);
		Helper.Debug(tag, "发送广播"+getMyid());
	}
	private ViewHolder holder;
	
	/**
	 * Wires the list to this fragment's adapter and click handler, with the no_data view as its
	 * empty state. It starts with pull-down only, and DataBind widens this to BOTH when more pages
	 * exist.
	 */
	class ViewHolder
	{
		private PullToRefreshListView pullToRefreshListView1;
		private View no_data;
		
		public ViewHolder(View v){
			pullToRefreshListView1 = (PullToRefreshListView)v.findViewById(R.id.pullToRefreshListView1);
			pullToRefreshListView1.setOnItemClickListener(TaskFragment.this);
			pullToRefreshListView1.setAdapter(adapter);
			no_data = v.findViewById(R.id.no_data);
			pullToRefreshListView1.setEmptyView(no_data);
			pullToRefreshListView1.setShowIndicator(true);
			pullToRefreshListView1.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			pullToRefreshListView1.getLoadingLayoutProxy(true, false).setLastUpdatedLabel("下拉刷新");
			pullToRefreshListView1.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新");
			pullToRefreshListView1.getLoadingLayoutProxy(true, false).setReleaseLabel("放开以刷新");
			pullToRefreshListView1.getLoadingLayoutProxy(false, true).setLastUpdatedLabel("上拉加载");
			pullToRefreshListView1.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
			pullToRefreshListView1.getLoadingLayoutProxy(false, true).setReleaseLabel("放开以加载");
			pullToRefreshListView1.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
	            @Override
	            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
	            	// A pull-down always asks for page 1; getItems ignores it while a load is
	            	// running.
	            	getItems(1);
	            }
	            @Override
	            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
	                // Pull-up asks for the next page only below pagecount. At the last page it
	                // just clears the indicator after 200 ms, without a request.
	                if (currentPage<pagecount){
	                	getItems(currentPage+1);
	                }else{
	                	handler.postDelayed(new Runnable() {
	            			@Override
	            			public void run() {
	            				pullToRefreshListView1.onRefreshComplete();
	            			}
	            		}, 200);
	                }
	            }
	        });
			
		}
		
	}

	/**
	 * Shape of the page reply parsed in getItems: a page count, a total and the task rows.
	 */
	class EItems{
		private int pagecount ;
		private int total;
		private List<ETaskInfo> rows;
	}

	public OnLoadListener getOnLoadListener() {
		return onLoadListener;
	}
	public void setOnLoadListener(OnLoadListener onLoadListener) {
		this.onLoadListener = onLoadListener;
	}
	 
}
