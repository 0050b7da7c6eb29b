/*
 * Shows a lawyer the newest free-consultation orders and lets the lawyer accept one, along one of
 * two paths chosen by app.isNewVersion(). On the new path, getNewTask fetches orders over HTTP.
 * DataBind then keeps the accept and detail URIs from that response and refills the shared list,
 * and an accept is posted to doAcceptUri and finished in AcceptHandler. On the old path, Init
 * builds an ERequest once, and getItems shows the locally stored rows while GetItemsTask refreshes
 * them in the background; an accept runs in ReceivingTask. After a successful accept, both paths
 * add a chat message, send a TASK_RELOAD message and open TaskDetailsActivity with request code 2,
 * whose return calls getItems again.
 */
package com.mellatra.lawyer.law;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.adapter.TaskAdapter;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.ColumnRelation;
import com.mellatra.bll.Config;
import com.mellatra.bll.LawColumn;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserInfo;
import com.mellatra.bll.UserTelephone;
import com.mellatra.core.protocol.Next;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EConfig;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETelephone;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.PullDownListView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;

public class RightSlidingMenuFragment extends BaseFragment {
	/**
	 * Non-null while a background refresh runs; getItems starts no second one until onPostExecute
	 * or onCancelled clears it.
	 */
	private GetItemsTask getItemsTask;
	/**
	 * Non-null while an accept runs; doReceiving ignores further accepts until the task clears it.
	 */
	private ReceivingTask receivingTask;
	private ListView mListView;
	private TaskAdapter adapter;
	private MainActivity context;
	/**
	 * Backing list for the adapter. The old path replaces it with task.getItems, so DataSetChanged
	 * passes it to the adapter again; DataBind clears and refills it in place.
	 */
	private List<ETaskInfo> list = new ArrayList<>();
	private UserInfo userinfo;
	private Task task;
	private LawColumn column;
	private UserTelephone userTelephone;
	private EConfig config;
	/**
	 * Query state passed to task.getNewTask and task.getItems; GetItemsTask replaces it with the
	 * object getNewTask returns.
	 */
	private ERequest request = new ERequest();
	private EUserInfo user;
	private Handler mHandler = new Handler();
	protected String TAG = "Task";
	private Lawyer lawyer;
	private ColumnRelation columnRelation;
	/**
	 * Lets Init's setup run once, although onStart calls Init on every start.
	 */
	private boolean isInited=false;
	/**
	 * Both stay null until a 200 response reaches DataBind, which reads them from that response.
	 */
	private String doAcceptUri,detailUri;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = (MainActivity) getActivity();
		lawyer = new Lawyer(getActivity());
		columnRelation = new ColumnRelation(getActivity());
		column = new LawColumn(getActivity());
		userinfo = new UserInfo(getActivity());
		userTelephone = new UserTelephone(getActivity());
		task = Task.getInstance(getActivity());		
		// showAcceptDialog reads the "fast_accepted" flag from this config.
		config = Config.getInstance(getActivity()).getItem("law_config_v2");
		// On the new path the adapter must exist here, because the ViewHolder built in
		// onCreateView binds it to the list; the old path builds it in Init.
		if(app.isNewVersion()){
			adapter = new TaskAdapter(getActivity(), list);
			adapter.setIsLawyer(true);
			adapter.setLayout(R.layout.task_item3);
			adapter.setButtonListener(new TaskAdapter.OnItemListener() {
				
				@Override
				public void onClick(ETaskInfo model,int position) {
					newAcceptDialog(model,position);
				}
			});
		}
		ReloadUserInfo();
	}
	
	/**
	 * Confirmation dialog for the new path; a valid phone posts the task id, user id and phone to
	 * doAcceptUri, and AcceptHandler handles the reply.
	 */
	private void newAcceptDialog(final ETaskInfo model,final int position) {
		final Alert alert = new Alert(getActivity());		
		alert.setTitile(getString(R.string.task_accept_confirm));
		alert.addView(R.layout.task_accept_dialog);
		// The body is HTML so that Html.fromHtml turns each <br /> into a line break between task
		// number, column title and task name.
		String _body = String
				.format("业务编号：%1$s<br />业务类型：%2$s<br />服务方式：%3$s<br />",
						 model.TaskID,
						 column.getTitleByColumnID(model.ColumnID),
						 model.TaskName
						);
		alert.setContent(Html.fromHtml(_body));
		final EditText accept_telephone = (EditText) alert.findViewById(R.id.editText1);
		// Re-reads the stored user so the prefilled phone is the latest saved default.
		ReloadUserInfo();		
		if (user != null && accept_telephone!=null) {
			// DefTelephone is preferred and CellPhone is used only when DefTelephone is empty.
			accept_telephone
					.setText(TextUtils.isEmpty(user.DefTelephone) ? user.CellPhone
							: user.DefTelephone);
		}
		List<ETelephone> tl = userTelephone.getItems(app.getUserID());		
		String[] tmp = new String[tl.size()];		
		for (int i = 0; i < tl.size(); i++) {
			tmp[i] = tl.get(i).Telephone;			
		}		
		RadioGroup rg = (RadioGroup) alert.findViewById(R.id.radioGroup1);		
		for (ETelephone item : tl) {	
			// Blank numbers get no radio button.
			if(TextUtils.isEmpty(item.Telephone)) continue;	
			RadioButton rb = new RadioButton(getActivity());
			rb.setText(item.Telephone);
			// The button id is the TelID, so the checked listener can fetch the phone record by
			// checkedId.
			rb.setId(item.TelID);
			rg.addView(rb);
		}		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// If no record matches the id, the text field keeps its current value.
				ETelephone item = userTelephone.getItem(checkedId);
				if (item != null) {					
					accept_telephone.setText(item.Telephone);
				}
			}
		});
		alert.setOnClickListener(new Alert.OnClickListener() {			
			@Override
			public void onRightClick(Alert sender, View v) {
				sender.dismiss();
			}
			
			@Override
			public void onLeftClick(Alert sender, View v) {
				// An empty phone shows a message and a badly formed one gets an inline error and
				// focus; the dialog stays open in both cases and closes only on a valid number.
				if (TextUtils.isEmpty(accept_telephone.getText().toString())) {
					showMessage("请设置您的受理电话");
				}else if (!RegExp.IsTelephone(accept_telephone.getText()
						.toString())) {
					accept_telephone
							.setError(getString(R.string.error_telephone_fault));
					accept_telephone.requestFocus();
				}else {
					RequestParams data = new RequestParams();
					data.put("primarykey",model.TaskID);
					data.put("userid",app.getUserid());
					data.put("lawTelephone",accept_telephone.getText().toString());					
					// The phone is also given to AcceptHandler so it can become the saved default
					// after success.
					GoTo(doAcceptUri, data, new AcceptHandler(position, accept_telephone.getText().toString()));					
					sender.dismiss();
				}
			}
		});
		
		alert.show();
	}
	
	/**
	 * May leave user null when no stored record matches the current user id.
	 */
	private void ReloadUserInfo(){
		user = userinfo.getItem(app.getUserID());
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.lawyer_right_order_list,container, false);
		// Only the new path uses a ViewHolder; Init looks its views up directly.
		if(app.isNewVersion())
			holder=new ViewHolder(view);
		return view;
	}
		
	private ViewHolder holder;
	/**
	 * View wiring for the new path: title, list and adapter, item taps that open details, and
	 * SwitchPage to swap the empty and list panels.
	 */
	private class ViewHolder{
		private ActionBar actionBar;
		private ListView mListView;
		private View rl1,rl2;
		
		public ViewHolder(View v){
			rl1=v.findViewById(R.id.rl1);
			rl2=v.findViewById(R.id.rl2);
			actionBar = (ActionBar) v.findViewById(R.id.actionBar1);
			actionBar.setTitle("最新免费咨询");
			mListView = (ListView) v.findViewById(R.id.list);
			// adapter was already set up in onCreate on this path, since onCreate runs before
			// onCreateView.
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ETaskInfo item = (ETaskInfo) parent.getItemAtPosition(position);
					if(item != null){
						RequestParams data=new RequestParams();
						data.put("primarykey",item.TaskID);
						Intent intent = new Intent(context,TaskDetailsActivity.class);
						intent.putExtra("TaskID", item.TaskID);
						intent.putExtra("ApiUri",data.toUri(httpUtils.getTodo(),detailUri));
						// Request code 2 makes onActivityResult call getItems when details close.
						startActivityForResult(intent, 2);
					}					
				}
			});
		}
		
		/**
		 * true hides rl1 and shows rl2; DataBind passes list.size()>0, so 3 orders show rl2 and 0
		 * orders show rl1.
		 */
		public void SwitchPage(boolean b){
			if(b){
				rl1.setVisibility(View.GONE);
				rl2.setVisibility(View.VISIBLE);
			}else{
				rl1.setVisibility(View.VISIBLE);
				rl2.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Preferences are reloaded first so Init reads the current SessionID from user_shp.
		super.ReLoadSharedPreferences();
		// Runs on every start so the column filter follows the lawyer's saved columns.
		setColumn();
		if(!app.isNewVersion())
		Init();
	}
	
	/**
	 * Fetch for the new path; the loading indicator is dismissed on both success and failure, and
	 * a JSONException while binding is only printed.
	 */
	public void getNewTask(){
		RequestParams data=new RequestParams();
		data.put("userid", app.getUserid());
    	httpUtils.get("home_get_newfreeorders", data, new ResponseHandler(){
    		@Override
			public void onStart() {
    			
			}
    		@Override
			public void onNext(Next next) {
							
			}
			
			@Override
			public void onSuccess(Response response,String responseBody) {				
				loading.dismiss();
				try {
					DataBind(response);
				} catch (JSONException e) {
					e.printStackTrace();
				}								
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				loading.dismiss();
				error.printStackTrace();				
			}
    		
    	});
	}
	
	private void DataBind(Response response) throws JSONException{
		// Any other code leaves the list and both URIs as they were.
		if(response.getCode()==200){
			doAcceptUri=response.getApiUri("lawyer_order_freeconsult_doaccept");
			detailUri=response.getApiUri("lawyer_order_freeconsult_detail");
			JSONArray arr=new JSONArray(response.getResult());
			// The list is cleared and refilled in place, so the adapter's list object stays the
			// same.
			list.clear();
			for (int i = 0; i < arr.length(); i++) {
				ETaskInfo model = ETaskInfo.fromJson(arr.getJSONObject(i).toString());
				list.add(model);
			}
			Helper.Debug(TAG, "新订单数"+list.size());
			// holder exists here because onCreateView builds it under the same isNewVersion()
			// condition that leads to this request.
			holder.SwitchPage(list.size()>0);
			adapter.setData(list);
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onDestroy() {
		// Cancelling ends up in each task's onCancelled, which clears its field.
		if (receivingTask != null)
			receivingTask.cancel(true);
		if (getItemsTask != null)
			getItemsTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * The new path shows loading and fetches after a 500 ms delay; the old path forces a refresh
	 * through getItems. Any exception is only printed.
	 */
	public void loadData() {
		try {
			if(app.isNewVersion()){
				loading.show();
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						getNewTask();
					}
				}, 500);
			}else{
				request.isRefresh = true;
				getItems();
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refresh for the old path only; TaskID is used just in the debug log.
	 */
	public void getNewTask(int TaskID) {
		if(!app.isNewVersion()){
			Fetch.Debug(TAG, "getNewTask" + TaskID);
			request.isRefresh = true;
			getItems();
		}
	}

	/**
	 * Maps the lawyer's law column ids to column ids on the request; with no lawyer record the
	 * previous ColumnIds stay.
	 */
	public void setColumn() {
		ELawyer model = lawyer.getItem(app.getUserID());
		if (model != null) {
			request.ColumnIds = columnRelation.getIdsByLawColumnIds(model.ColumnIds);
		}
	}
	
	/**
	 * One-time setup for the old path: request defaults, adapter, click handlers, then it shows
	 * the current list and starts the first refresh.
	 */
	private void Init() {
		if(!isInited){
			isInited=true;
			final View view = getView();
			ActionBar actionBar = (ActionBar) view.findViewById(R.id.actionBar1);
			actionBar.setTitle("最新免费咨询");
			actionBar.addAction(new RefreshBar());
			// SessionID defaults to an empty string when not stored.
			request.SessionID = user_shp.getString("SessionID", "");
			request.IsHistory = -1;
			request.CurrentPage = 1;
			request.NewOrder = true;
			request.Ascending = false;
			request.PageSize = 20;
			request.IntKeyword2 = app.getUserID();
			// Bit tests on Status: bit 64 must be clear, bit 1024 set and bit 256 clear. For
			// example, 1024 passes, while 1088 (1024+64) fails.
			request.CustomCondition = " (Status|64)!=Status and (Status|1024)=Status and (Status|256)<>Status";
			// Status equals Status|2 only when bit 2 is set, so those rows sort first (CASE gives
			// 0), then newest updated first.
			request.OrderExpression = "order by (CASE Status WHEN (Status|2) THEN 0 ELSE 1 END) asc,updated desc";
	
			mListView = (ListView) view.findViewById(R.id.list);
			adapter = new TaskAdapter(context, list);
			adapter.setIsLawyer(true);
			adapter.setUserid(app.getUserID());
			adapter.setLayout(R.layout.task_item3);
			adapter.setButtonListener(new TaskAdapter.OnItemListener() {
				
				@Override
				public void onClick(ETaskInfo model,int position) {
					showAcceptDialog(model,position);
				}
			});
			mListView.setAdapter(adapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					ETaskInfo item = (ETaskInfo) parent.getItemAtPosition(position);
					if(item != null){
						context.ShowLoading(true, "");
						try {
							// The tapped item is copied into the local store if absent; any
							// failure is printed and details still open with Reload set.
							if(!task.Exists(item.TaskID)){
								task.Insert(item);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						Intent intent = new Intent(view.getContext()
								.getApplicationContext(),
								TaskDetailsActivity.class);
						intent.putExtra("TaskID", item.TaskID);
						intent.putExtra("Reload", true);
						startActivityForResult(intent, 2);
					}				
				}
			});

			// Shows whatever list holds before the first fetch returns.
			DataSetChanged();
			request.isRefresh = true;
			getItems();
		}		
	}
	
	/**
	 * Rebinds the list, which may be a new object, logs counts and hides loading. The rl1/rl2 swap
	 * is skipped when the fragment has no view.
	 */
	private void DataSetChanged() {
		
		adapter.setData(list);
		adapter.notifyDataSetChanged();
		Fetch.Debug(TAG, String.format("RecordCount：%1$d", request.RecordCount));
		Fetch.Debug(TAG, String.format("数据库记录：%1$d", list.size()));
		
		context.ShowLoading(false, "");
		View view = getView();
		if (view != null) {
			if (list.size() > 0) {
				view.findViewById(R.id.rl1).setVisibility(View.GONE);
				view.findViewById(R.id.rl2).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.rl1).setVisibility(View.VISIBLE);
				view.findViewById(R.id.rl2).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Action-bar button that forces a refresh through getItems.
	 */
	private class RefreshBar extends ActionBar.AbstractAction{
		public RefreshBar() {
			super(R.drawable.menu_refresh);
		}
		@Override
		public void performAction(View view) {
			request.isRefresh = true;
			getItems();
		}		
	}

	/**
	 * Accept flow for the old path. When fast_accepted is true it accepts at once with the saved
	 * default phone; otherwise it shows a dialog like newAcceptDialog, plus the estimated
	 * earnings.
	 */
	private void showAcceptDialog(final ETaskInfo model,final int position) {
		ReloadUserInfo();
		String _phone = "";
		if (user != null) {
			if (TextUtils.isEmpty(user.DefTelephone))
				_phone = user.CellPhone;
			else
				_phone = user.DefTelephone;
		}
		// If reading the flag throws JSONException, the exception is printed and the dialog is
		// shown instead.
		try {
			if (config.getBoolean("fast_accepted")) {
				doReceiving(model,position,_phone,-1);
				return;
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		final Alert alert = new Alert(getActivity());		
		alert.setTitile(getString(R.string.task_accept_confirm));
		alert.addView(R.layout.task_accept_dialog);
		String _body = String
				.format("业务编号：%1$s<br />业务类型：%2$s<br />服务方式：%3$s<br />",
						 model.TaskID,
						 column.getTitleByColumnID(model.ColumnID),
						 model.TaskName
						);
		// Earnings are shown only when above zero and are floored, so 99.7 shows as 99.
		float price = task.getEstEarnings(model,app.getLawyerInfo().LawFirmID);		
		if(price > 0){
			_body+=String.format(getString(R.string.law_estearnings), (int)Math.floor(price));
		}
		alert.setContent(Html.fromHtml(_body));
		final EditText accept_telephone = (EditText) alert.findViewById(R.id.editText1);
		if (user != null && accept_telephone!=null) {
			accept_telephone
					.setText(TextUtils.isEmpty(user.DefTelephone) ? user.CellPhone
							: user.DefTelephone);
		}
		List<ETelephone> tl = userTelephone.getItems(app.getUserID());		
		String[] tmp = new String[tl.size()];		
		for (int i = 0; i < tl.size(); i++) {
			tmp[i] = tl.get(i).Telephone;			
		}		
		RadioGroup rg = (RadioGroup) alert.findViewById(R.id.radioGroup1);		
		for (ETelephone item : tl) {	
			if(TextUtils.isEmpty(item.Telephone)) continue;	
			RadioButton rb = new RadioButton(getActivity());
			rb.setText(item.Telephone);
			rb.setId(item.TelID);
			rg.addView(rb);
		}		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				ETelephone item = userTelephone.getItem(checkedId);
				if (item != null) {					
					accept_telephone.setText(item.Telephone);
				}
			}
		});
		alert.setOnClickListener(new Alert.OnClickListener() {			
			@Override
			public void onRightClick(Alert sender, View v) {
				sender.dismiss();
			}
			
			@Override
			public void onLeftClick(Alert sender, View v) {
				if (TextUtils.isEmpty(accept_telephone.getText().toString())) {
					showMessage("请设置您的受理电话");
				}else if (!RegExp.IsTelephone(accept_telephone.getText()
						.toString())) {
					accept_telephone
							.setError(getString(R.string.error_telephone_fault));
					accept_telephone.requestFocus();
				}else {
					// The typed phone becomes the default that doReceiving stores and sends; -1 is
					// passed as the contact id.
					doReceiving(model,position,accept_telephone.getText().toString(),-1);
					sender.dismiss();
				}
			}
		});
		
		alert.show();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every details launch here uses code 2, so any return from details refreshes the list.
		if(requestCode == 2){
			getItems();
		}
	}
	
	/**
	 * Handles the accept response on the new path for the row at position.
	 */
	private class AcceptHandler extends ResponseHandler{
		private int position;
		
		private String telephone;
		
		/**
		 * This constructor leaves telephone null, so onSuccess skips saving a default phone.
		 */
		public AcceptHandler(int position){
			this.position=position;
		}
		
		public AcceptHandler(int position, String telephone){
			this(position);
			this.telephone=telephone;
		}

		@Override
		public void onSuccess(Response response,String responseBody) {
			if(response.getCode()==200){
				final ETaskInfo model=ETaskInfo.fromJson(response.getResult());
				task.Insert(model);
				// Saves the phone only when it is non-empty and differs from the current default,
				// for example default A and entered B; the phone is also added to the stored phone
				// list.
				if(!TextUtils.isEmpty(telephone) && (TextUtils.isEmpty(UserModel.DefTelephone) ||
				  !UserModel.DefTelephone.equals(telephone))){
					UserModel.DefTelephone = telephone;
					UserModel.Save(user_shp);
					userTelephone.Insert(app.getUserID(), UserModel.DefTelephone);//新增内联电话号
				}
				// Seeds the chat with the order description as a message from the client to this
				// lawyer, using the current time in milliseconds as MessageID.
				EChatMessage chat = new EChatMessage();
				chat.GroupID = model.TaskID;
				chat.ItemID = model.TaskID;
				chat.MessageID = System.currentTimeMillis();
				chat.Body = model.Descriptions;
				chat.MsgType = 1;
				chat.ToUserID = app.getUserID();
				chat.FromUserID = model.UserID;
				chat.FromUserName = model.RealName;
				chat.Created = TimeHelper.getDate();
				new ChatMessage(getActivity()).Add(chat);
				
				// The accepted order leaves the list by the position captured when the dialog
				// opened.
				adapter.removeItem(position);
				
				Bundle bun = new Bundle();
				bun.putInt("Method", Define.TASK_RELOAD);
				SendMessage(Define.HANDLER_TASK, bun);
				Intent intent = new Intent(getActivity(),TaskDetailsActivity.class);
				intent.putExtra("PageIndex", 1);
				// The process URI comes from this accept response, not from DataBind.
				intent.putExtra("ApiUri",response.getApiUri("lawyer_order_freeconsult_process"));
				intent.putExtra("TaskID", model.TaskID);
				startActivityForResult(intent, 2);
			}else{
				// A non-200 reply only shows the server's message.
				showTips(R.drawable.tips_success,response.getMessage());
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] responseBody, Throwable error) {
			error.printStackTrace();
		}
	}
	
	/**
	 * Does nothing while an accept runs or when user is null. It saves the phone as the user's
	 * default before the request, and ReceivingTask reads it from there.
	 */
	private void doReceiving(ETaskInfo model,int position,String DefTelephone, int ContactID) {
		if (receivingTask == null && user!=null) {
			user.DefTelephone = DefTelephone;
			userinfo.Update(user, "", "DefTelephone", "");
			context.ShowLoading(true, "");
			receivingTask = new ReceivingTask();
			// Argument order is TaskID, position, ContactID; doInBackground reads them by index.
			receivingTask.execute(new Integer[]{model.TaskID,position,ContactID});
		}
	}

	/**
	 * 正在加载的数据
	 * */
	public class GetItemsTask extends AsyncTask<Void, Void, Boolean> {
		/**
		 * Set only when getNewTask throws, with code 500.
		 */
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Replacing request carries the updated values into the task.getItems call in
				// onPostExecute.
				request = task.getNewTask(request);
			} catch (Exception e) {
				msg = new EMessage();
				msg.Message = e.getMessage();
				msg.Code = 500;
				e.printStackTrace();
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The guard is cleared first so a later getItems can start a new refresh.
			getItemsTask = null;
			if (Boolean.TRUE.equals(result)) {
				// Only on success are local rows re-read; on failure the previous list stays and
				// the message is shown.
				list = task.getItems(request);
				DataSetChanged();
			}
			if (msg != null) {
				showMessage(msg.Message);
				Fetch.Debug(TAG, msg.Message);
			}
		}

		@Override
		protected void onCancelled() {
			getItemsTask = null;
		}
	}
	
	public class ReceivingTask extends AsyncTask<Integer, Void, Boolean> {
		EMessage msg = null;
		int position=-1;
		int TaskID=0;

		@Override
		protected Boolean doInBackground(Integer... params) {
			TaskID=params[0];
			position=params[1];
			// Sends the user.DefTelephone that doReceiving has just set.
			msg = task.doReceiving(params[0], app.getUserID(),
					user.DefTelephone,params[2]);
			// The task reports success only for code 200.
			return msg.Code == 200 ? true : false;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			// The server message is shown for success and failure alike.
			receivingTask = null;
			showMessage(msg.Message);
			if (msg.Code == 200) {
				
				if (TextUtils.isEmpty(UserModel.DefTelephone)
						|| !UserModel.DefTelephone.equals(user.DefTelephone)) {
					UserModel.DefTelephone = user.DefTelephone;
					UserModel.Save(user_shp);
					userTelephone.Insert(app.getUserID(), UserModel.DefTelephone);// 内联电话号
				}
				// The NewTask table is tried first, then the default lookup; an empty model is the
				// fallback, so the update still runs with the task id.
				ETaskInfo model = task.getItemLocal(TaskID,"NewTask");
				if(model==null)
					model = task.getItemLocal(TaskID);
				
				if (model == null)
					model = new ETaskInfo();
				model.TaskID = TaskID;
				model.LawTelephone = UserModel.DefTelephone;
				// The new status comes from the reply's SubCode.
				model.Status = msg.SubCode;
				model.AcceptTime = TimeHelper.getDate();
				model.OwnerLawyerID = app.getUserID();
				task.Update(model, "",
						"LawTelephone,Status,AcceptTime,OwnerLawyerID", "");

				EChatMessage chat = new EChatMessage();
				chat.GroupID = msg.ItemID;
				chat.MessageID = System.currentTimeMillis();
				chat.Body = model.Descriptions;
				chat.MsgType = 1;
				chat.ToUserID = app.getUserID();
				chat.FromUserID = model.UserID;
				chat.FromUserName = model.RealName;
				chat.Created = TimeHelper.getDate();
				new ChatMessage(getActivity()).Add(chat);
				// Unlike AcceptHandler, the row stays in the list and only its status changes.
				adapter.getItem(position).Status=model.Status;
				adapter.notifyDataSetChanged();
				Bundle bun = new Bundle();
				bun.putInt("Method", Define.TASK_RELOAD);
				SendMessage(Define.HANDLER_TASK, bun);
				Intent intent = new Intent(getActivity(),TaskDetailsActivity.class);
				intent.putExtra("PageIndex", 1);
				intent.putExtra("TaskID", msg.ItemID);
				intent.putExtra("Reload", true);
				startActivityForResult(intent, 2);
				context.ShowLoading(false, "");
			} else {
				context.ShowLoading(false, "");
			}
		}

		@Override
		protected void onCancelled() {
			receivingTask = null;
		}
	}

	/**
	 * Pull-down refresh after 500 ms. The old path resets to page 1 and refreshes only when a user
	 * id above 0 is set; onLoadMore does nothing.
	 */
	public class RefreshListioner implements PullDownListView.OnRefreshListioner {

		@Override
		public void onLoadMore() {}

		@Override
		public void onRefresh() {			
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if(app.isNewVersion()){
						getNewTask();
					}else{
						request.isRefresh = true;
						request.CurrentPage = 1;
						if (app.getUserID() > 0) {
							getItems();
						}
					}					
				}
			}, 500);
		}
	}

	/**
	 * On the new path, or while a refresh runs, this only logs. Otherwise it shows the local rows
	 * at once, then refreshes in the background.
	 */
	private void getItems() {
		if (!app.isNewVersion() && getItemsTask == null) {
			try {
				request.TableName = "NewTask";
				// CurrentPage is reset to 0 on every call before querying.
				request.CurrentPage = 0;
				if (LawyerInfo == null)
					LawyerInfo = app.getLawyerInfo();
				// RecvType comes from the lawyer info and falls back to 30 when that is 0 or
				// missing; a null LawyerInfo gives 0 and then 30.
				request.RecvType = LawyerInfo != null ? LawyerInfo.RecvType : 0;
				if (request.RecvType == 0)
					request.RecvType = 30;
				list = task.getItems(request);
				DataSetChanged();

				context.ShowLoading(true, "");
				Fetch.Debug(TAG,
						String.format("getItems：%1$s", request.isRefresh));
				getItemsTask = new GetItemsTask();
				getItemsTask.execute(new Void[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			Fetch.Debug(TAG, "数据加载中...");
		}
	}
}
