/*
 * Shows one legal-service order to a lawyer and drives its lifecycle: showing details, accepting
 * the order (grabbing it), calling the client, writing work logs, and marking the order complete
 * or timed out. The hosting TaskDetailsActivity supplies the model and whether the order belongs
 * to someone else, and DataBind re-renders the screen whenever a new model arrives. Order state is
 * a bit mask in Status, and each visibility rule tests single bits of it. Background work runs in
 * AsyncTasks or HTTP callbacks, each kept in a field so only one of a kind runs at a time and
 * onDestroy can cancel it. Call progress flows from a PhoneStateListener through TaskHandler,
 * which times the call and may offer completion.
 */
package com.mellatra.lawyer.law.task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.mellatra.Define;
import com.mellatra.account.LawyerDetailsActivity;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.ChatSession;
import com.mellatra.bll.Config;
import com.mellatra.bll.LawColumn;
import com.mellatra.bll.Product;
import com.mellatra.bll.Task;
import com.mellatra.bll.TaskLog;
import com.mellatra.bll.UserTelephone;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.IntentUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.TimeUtils;
import com.mellatra.core.util.ViewUtils;
import com.mellatra.core.widget.MyListView;
import com.mellatra.lawyer.law.BaseFragment;
import com.mellatra.lawyer.law.PostDialogActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.EConfig;
import com.mellatra.model.EMessage;
import com.mellatra.model.EProduct;
import com.mellatra.model.ETaskInfo;
import com.mellatra.model.ETelephone;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.RegExp;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.Alert;
import com.mellatra.widget.TimeTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskInfo_Base extends BaseFragment implements View.OnClickListener
{
	private static String TAG = "TaskDetails";
	private Date CallBegin;
	private Date CallEnd;
	/**
	 * Order id read from the launching intent's "TaskID" extra, 0 when absent. Every server call,
	 * the log query and TaskHandler's message filter key on it.
	 */
	private int TaskID;
	private TaskDetailsActivity activity;
	private Adapter adapter;
	private Alert alert;
	private EConfig config;
	private boolean fast_accepted;
	private GetItemTask getItemTask;
	private ViewHolder holder;
	private LawColumn lawColumn;
	private ETaskInfo model;
	private Product product;
	private ReceivingTask receivingTask;
	private Task task;
	private EUserInfo user;
	private UserTelephone userTelephone;
	/**
	 * Set only after the user confirms a call in CallClient and cleared in onCallEnd. The phone
	 * listener ignores all state changes while it is false, so calls unrelated to this order are
	 * not timed.
	 */
	private boolean IsCalling = false;
	/**
	 * Registered with the app under HANDLER_TASK in onStart and removed in onDestroy. It receives
	 * both the local call-state messages and the app-wide broadcasts sent through SendMessage.
	 */
	private TaskHandler taskHandler = new TaskHandler(this);
	/**
	 * Makes the fast-accept path in DataBind fire at most once per fragment instance, even though
	 * DataBind runs again after every model refresh.
	 */
	private boolean _isAutoAccepted = false;
	private PhoneStateListener phoneStateListener;
	
	/**
	 * Handles the accept response on the newer API path chosen in showAcceptDialog. On code 200
	 * the returned order is stored locally and handed to the activity. The default phone is then
	 * persisted, the order description is seeded as the first chat message, and a reload is
	 * broadcast; any other code only shows the server message.
	 */
	public ResponseHandler acceptHandler = new ResponseHandler() {
		@Override
		public void onSuccess(Response response, String responseBody) {
			
			if(response.getCode() == 200){
				ETaskInfo model = ETaskInfo.fromJson(response.getResult());
				
				task.Insert(model);
				activity.setModel(model);
				
				//处理手机信息
				if(TextUtils.isEmpty(UserModel.DefTelephone) || !UserModel.DefTelephone.equals(user.DefTelephone)){
					UserModel.DefTelephone = user.DefTelephone;
					UserModel.Save(user_shp);
					userTelephone.Insert(app.getUserID(), UserModel.DefTelephone);
				}
				
				//保存聊天内容
				EChatMessage chat = new EChatMessage();
				// Group and item ids both take the order id, so the client's description appears
				// as an incoming message from the order's user in that order's conversation. The
				// current time in milliseconds serves as the message id.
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
				//发出广播
				Bundle bun = new Bundle();
				// TASK_RELOAD goes to every handler registered under HANDLER_TASK, including this
				// fragment's own TaskHandler. That handler ignores it unless the bundle also
				// carries a matching TaskID.
				bun.putInt("Method", Define.TASK_RELOAD);
				SendMessage(Define.HANDLER_TASK, bun);
			}else{
				showTips(R.drawable.tips_success, response.getMessage());
			}
		}
	};
	
	private SetCompleteTask setCompleteTask = null;
	private SetTimeoutTask setTimeoutTask = null;
	
	/**
	 * The countdown view only hides itself when its timer finishes; the per-tick callback does
	 * nothing.
	 */
	private TimeTextView.TickerInterface ticker = new TimeTextView.TickerInterface() {
		
		@Override
		public void onTicker(TimeTextView sender) {
			
		}
		
		@Override
		public void onFinish(TimeTextView sender) {
			sender.setVisibility(View.GONE);
		}
	};
	
	/**
	 * Registers the handler and marks this order as the one currently on screen, so app-wide
	 * messages can reach it. onDestroy undoes both.
	 */
	@Override
	public void onStart() {
		super.onStart();
		app.setHandler(Define.HANDLER_TASK, getId(), taskHandler);
		app.setCurrentTaskID(TaskID);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Fetch.Debug(TAG, "onCreate");
		adapter = new Adapter(getActivity());
		product = Product.getInstance(getActivity());
		// The order id must be read before the chat session is marked read and before the phone
		// listener's bundle is built, because both use it.
		TaskID = getActivity().getIntent().getIntExtra("TaskID", 0);
		task = Task.getInstance(getActivity());
		userTelephone = new UserTelephone(getActivity());
		config = Config.getInstance(getActivity()).getItem("law_config_v2");
		// 设置当前对话为已读
		ChatSession session = new ChatSession(getActivity());
		// Marks the conversation for this order as read as soon as the details screen opens. The
		// session is looked up by user id, 0 and order id.
		session.setRead(session.getSessionID(app.getUserID(), 0, TaskID));
		lawColumn = new LawColumn(getActivity());
		// The cast assumes this fragment is hosted only by TaskDetailsActivity; most methods call
		// into it for the model, status text and navigation.
		activity = (TaskDetailsActivity) getActivity();
		
		// One bundle is created here and reused for every call-state message. It already carries
		// TaskID, so TaskHandler's TaskID filter lets these messages through.
		final Bundle data = new Bundle();
		data.putInt("TaskID", TaskID);
		
		// Fast accept needs both the intent extra and the "fast_accepted" flag in law_config_v2.
		// If the config is absent or reading it throws, the intent value is kept.
		fast_accepted = IntentUtils.getBoolean(activity.getIntent(), "fast_accepted", false);
		
		try {
			if (config != null && !config.getBoolean("fast_accepted"))
			{
				fast_accepted = false;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// 监听电话状态
		TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is kept in a field because onDestroy must pass the same instance back with
		// LISTEN_NONE to stop receiving call-state events.
		tm.listen(phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Off-hook becomes method 3004 (call started) and idle becomes 3005 (call ended).
				// Ringing and other states are ignored. The messages go through taskHandler rather
				// than acting directly.
				if (IsCalling)
				{
					Fetch.Debug(TAG, "状态:" + state + ";号码：" + incomingNumber);
					switch (state)
					{
					case TelephonyManager.CALL_STATE_IDLE:
						data.putInt("Method", 3005);
						Message msg = new Message();
						msg.setData(data);
						taskHandler.sendMessage(msg);
						break;
					case TelephonyManager.CALL_STATE_OFFHOOK:
						data.putInt("Method", 3004);
						Message msg2 = new Message();
						msg2.setData(data);
						taskHandler.sendMessage(msg2);
						break;
					default:
						break;
					}
					super.onCallStateChanged(state, incomingNumber);
				}
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
		// May be null; later code checks it before reading the default or cell phone, and
		// doReceiving creates a minimal user when it is missing.
		user = getUserInfo(app.getUserID());
	
		// The loading indicator shown here is hidden by ReceivingTask.onPostExecute once the
		// automatic accept triggered from DataBind returns.
		if(fast_accepted){
			showLoading("正在为您抢单，请稍候...");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// onCreate has already run by now, so the adapter exists when ViewHolder's constructor
		// attaches it to the log list.
		View view = inflater.inflate(R.layout.lawyer_task_details, container,
				false);
		holder = new ViewHolder(view);
		holder.ll_descriptions = view.findViewById(R.id.ll_descriptions);
		holder.vTitle = (TextView) view.findViewById(R.id.title);
		holder.vStatus = (TextView) view.findViewById(R.id.status);
		holder.vDescriptions = (TextView) view.findViewById(R.id.descriptions);
		holder.tip = (TextView) view.findViewById(R.id.tip);
		holder.vTelephone = (TextView) view.findViewById(R.id.telephone);
		holder.vClientName = (TextView) view.findViewById(R.id.client_name);
		holder.vAcceptTime = (TextView) view.findViewById(R.id.accept_time);
		holder.vInclude1 = view.findViewById(R.id.include1);
		holder.vColumnName = (TextView) view.findViewById(R.id.columnName);
		holder.vTimeout = (TimeTextView) view.findViewById(R.id.timeout);
		holder.vTimeout.setTicker(ticker);
		holder.button1 = (Button) view.findViewById(R.id.button1);
		holder.button2 = (Button) view.findViewById(R.id.button2);
		holder.button3 = (Button) view.findViewById(R.id.button3);
		holder.task_now_work = (Button) view.findViewById(R.id.task_now_work);
		holder.vIcon = (ImageView) view.findViewById(R.id.icon);
		holder.accept_lawyer = (TextView) view.findViewById(R.id.accept_lawyer);
		holder.ll_lawyer = view.findViewById(R.id.ll_lawyer);
		holder.tv_EstEarnings = (TextView) view.findViewById(R.id.tv_EstEarnings);
		holder.tv_LYEarnings = (TextView) view.findViewById(R.id.tv_LYEarnings);
		// Opens the accepting lawyer's profile, but only once a model is bound and it names an
		// owner lawyer id above 0.
		holder.accept_lawyer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(model!=null){
					if(model.OwnerLawyerID>0){
						Intent intent = new Intent(getActivity(), LawyerDetailsActivity.class);
						intent.putExtra("UserID", model.OwnerLawyerID);
						startActivity(intent);
					}
				}
			}
		});
		holder.ll_phone_call = view.findViewById(R.id.ll_phone_call);
		holder.ll_phone_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(model!=null){
					CallClient(holder.vTelephone.getText().toString());
				}
			}
		});
		// Assumes DataBind has already set model; the button is hidden until DataBind decides the
		// order is in progress and belongs to this lawyer.
		holder.task_now_work.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, TaskDialogActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("TaskID", model.TaskID);
				startActivity(intent);
			}
		});
		
		holder.button1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Request code 7002 is matched in onActivityResult, where the returned note is
				// written to this order's work log.
				Intent intent = new Intent(getActivity(),PostDialogActivity.class);
				intent.putExtra("title", "提交工作记录");
				startActivityForResult(intent, 7002);
			}
		});
		
		holder.button3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAcceptDialog();
			}
		});
		return view;
	}
	//获取工作记录
	public void getLogs(){
		// Asks the task API for this order's work logs in ascending order, first page, with rows
		// set to 0. The parsed reply replaces the adapter contents.
		RequestParams data = new RequestParams();
		data.put("taskid",TaskID);
		data.put("method", "getlogs");
		data.put("order", "asc");
		data.put("rows", 0);
		data.put("page", 1);
		GoTo(com.mellatra.Config.getApiUrl()+"task",data,new ResponseHandler() {
			
			public void onSuccess(Response response, String responseBody) {
				try
				{
					// The raw response body is parsed into LogItems. Any parse failure is printed
					// and the current list is left unchanged.
					DataBind(JsonUtils.fromJson(responseBody, LogItems.class));
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
			
		});
	}
	
	private void DataBind(LogItems items){
		// Both the adapter's clear and addAll run on the list, so a reply without "rows" would
		// fail inside setData.
		adapter.setData(items.rows);
	}

	// PostDialogActivity returns the work note (4005, "Content"); it is written to the order's log
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 7002 && resultCode == 4005 && data != null) {
			final TaskLog taskLog = new TaskLog(getActivity());
			// Writing the log is a blocking call, so it runs off the main thread. On success the
			// whole log list is fetched again rather than appending the new entry.
			new AsyncTask<Void, Void, EMessage>() {
				@Override
				protected EMessage doInBackground(Void... params) {
					return taskLog.doWriteLog(TaskID, app.getUserID(), data.getStringExtra("Content"));
				}

				@Override
				protected void onPostExecute(EMessage msg) {
					// A null result is treated as a network failure. The message is shown only
					// while the fragment is still attached, since getString and showMessage need
					// the activity.
					if (msg != null && msg.Code == 200) {
						getLogs();
					} else if (getActivity() != null) {
						showMessage(msg == null ? getString(R.string.network_connection_failure) : msg.Message);
					}
				}
			}.execute();
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Binds whatever model the activity already holds; a null model is ignored by DataBind.
		// The log request is posted 100 ms later on the main looper.
		DataBind(activity.getModel(),false);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				getLogs();
			}
		}, 100);
		
	}
	public void DataBind(ETaskInfo model, boolean newData)
	{
		Fetch.Debug(TAG, "绑定数据");
		// Returns early both when no model is available yet and when the fragment has been
		// detached, since nearly every step below touches views or resources.
		if (model == null || getActivity() == null)
			return;

		this.model = model;
		// Forcing Status to 1280 (bits 0x100 and 0x400) makes the bit-0x4 auto-action branch below
		// skip, because that branch requires bit 0x100 to be clear.
		if (activity.isShowTimeout)
		{
			model.Status = 1280;
		}
		
		String tip = activity.getStatusText();
		if (TextUtils.isEmpty(tip))
		{
			holder.tip.setVisibility(View.GONE);
		} else  {
			holder.tip.setText(tip);
			holder.tip.setVisibility(View.VISIBLE);
		}
		holder.task_now_work.setVisibility(View.GONE);
		//优先显示Telephone，其次CellPhone
		String phone;
		// If both numbers are empty the empty Telephone value is kept, so CallClient later rejects
		// it.
		if(TextUtils.isEmpty(model.Telephone)){
			if(TextUtils.isEmpty(model.CellPhone)){
				phone = model.Telephone;
			}else{
				phone = model.CellPhone;
			}
		}else{
			phone = model.Telephone;
		}
		holder.vTelephone.setText(phone);
		// Each test of the form (Status | b) == Status checks that bit b is set. For Status 6
		// (binary 110), (6 | 2) == 6 is true and (6 | 8) == 14 differs, so bit 0x2 is set and bit
		// 0x8 is not.
		if ((model.Status | 2) == model.Status)
		{
			holder.button3.setVisibility(View.VISIBLE);// 显示接受按钮
			holder.button2.setVisibility(View.GONE);
			holder.button1.setVisibility(View.GONE);
		} else
		{
			holder.button3.setVisibility(View.GONE);
			
		}
		// The auto action runs only for the lawyer's own order with bit 0x4 set and bits 0x2 and
		// 0x100 clear. The prompt depends on TaskType: 1 offers online chat, 2 tells the lawyer to
		// wait for the client's call, and 3 offers to call the client directly.
		if (!activity.isNotme()
				&& (model.Status | 4) == model.Status
				&& (model.Status | 2) != model.Status
				&& (model.Status | 0x100) != model.Status)
		{
			// autoAction
			switch (model.TaskType)
			{
			case 1: //voiceChat
				// The single alert field keeps a repeat DataBind from stacking a second prompt
				// over one that is still showing.
				if(alert==null || !alert.isShowing()){
					alert = Alert.create(getActivity(), getString(R.string.text_prompt),
							"当前任务需要与客户在线交流，现在是否去交流？", false,
							new Alert.OnClickListener() {
								@Override
								public void onLeftClick(Alert sender, View v)
								{
									activity.navigate(1);
									sender.dismiss();
								}
								
								@Override
								public void onRightClick(Alert sender, View v)
								{
									sender.dismiss();
								}
							});
					alert.show();
				}
				break;
			case 2:
				if(alert==null || !alert.isShowing()){
					String _phone = "";
					// The phone named in the prompt is the one given when accepting, then the
					// user's default phone, or an empty string when neither is known.
					if(TextUtils.isEmpty(model.LawTelephone)){
						_phone = user == null?"":user.DefTelephone;
					}else{
						_phone = model.LawTelephone;
					}
					String _body = String.format("请等待客户与您联系；\n请保持电话%1$s畅通!", _phone);
					alert = Alert.create(getActivity(), getString(R.string.text_prompt), _body, false,
							new Alert.OnClickListener() {
								@Override
								public void onLeftClick(Alert sender, View v)
								{
									activity.SetProcessing();
									activity.navigate(1);
									sender.dismiss();
								}
								
								@Override
								public void onRightClick(Alert sender, View v)
								{
									sender.dismiss();
								}
							});
					alert.setOneButton(true);
					alert.show();
				}
				break;
			case 3: 
				// The custom body replaces the default calling text. CallClient still returns
				// immediately if phone is empty or another alert is visible.
				CallClient(phone,"",String.format(getString(R.string.task_accept_callback),phone));
				break;
			default:
				break;
			}
		}else if ((model.Status | 8) == model.Status)
		{
			holder.tip.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					SetComplete2(false);
				}
			});
		}else{
			//非电话拨打状态，隐藏拨打界面~
			holder.vTimeout.setVisibility(View.GONE);
		}
		holder.vTitle.setText(model.TaskName);
		holder.vStatus.setText(Fetch.statusText(model.Status));
		holder.vDescriptions.setText(model.Descriptions);
		if (TextUtils.isEmpty(model.Descriptions))
		{
			holder.ll_descriptions.setVisibility(View.GONE);
		} else
		{
			holder.ll_descriptions.setVisibility(View.VISIBLE);
		}
		// The local copy holds the status after any timeout override above, so every check below
		// uses the displayed status.
		int _status = model.Status;
		holder.vClientName.setText(String.format("%1$s(%2$s)", 
				model.RealName,
				userinfo.getUserID(model.UserID)));
		String ColumnName = lawColumn.getTitleByColumnID(model.ColumnID);
		holder.vColumnName.setText(ColumnName);
		// The accept-time section appears only when bits 0x2 and 0x40 are both clear. Inside it,
		// bits 0x4 or 0x8 reveal the work button for the lawyer's own order, and bit 0x8 also
		// hides button2.
		if ((_status | 2) != _status
				&& (_status | 0x40) != _status)
		{
			holder.vInclude1.setVisibility(View.VISIBLE);
			holder.vAcceptTime.setText(TimeHelper.toString(model.AcceptTime,
					"yyyy-MM-dd HH:mm"));
			if ((_status | 4) == _status
					|| (_status | 8) == _status)
			{
				if ((_status | 8) == _status)
				{
					holder.button2.setVisibility(View.GONE);
				}
				if (!activity.isNotme())
				{
					holder.task_now_work.setVisibility(View.VISIBLE);
				}
			} else
			{
				holder.button2.setVisibility(View.GONE);
				holder.task_now_work.setVisibility(View.GONE);
			}
		} else if ((_status | 0x10) != _status && (_status | 0x20) != _status)
		{
			// Reached only when bit 0x2 or bit 0x40 is set; the section stays visible only if bit
			// 0x10 or 0x20 is also set, in which case button1 is shown.
			holder.vInclude1.setVisibility(View.GONE);
		} else
		{
			holder.button1.setVisibility(View.VISIBLE);
		}
		// With a product the icon comes from the product's column via DataBind(EProduct).
		// Otherwise company orders (orderType 5) get a fixed icon.
		if(model.ProductID>0){
			DataBind(product.getItem(model.ProductID));
		}else{
			if (model.orderType == 5) {
				holder.vIcon.setImageResource(R.drawable.icon_st_company);
			} else {
				// The drawable is resolved by name from TaskType; for TaskType 3 this looks up
				// "icon_st_3".
				holder.vIcon.setImageResource(getResources().getIdentifier("icon_st_" + model.TaskType, "drawable", activity.getPackageName()));
			}
		}

		// When another lawyer owns the order, that lawyer's name and id are shown and the call
		// entry and work button are hidden. The tip text is also replaced.
		if(activity.isNotme()){
			holder.ll_lawyer.setVisibility(View.VISIBLE);
			holder.accept_lawyer.setText(String.format("%1$s(%2$s)", 
					model.FullName,
					userinfo.getUserID(model.OwnerLawyerID)));
			holder.ll_phone_call.setVisibility(View.GONE);
			holder.tip.setText("当前订单已被其他律师受理.");
			holder.tip.setVisibility(View.VISIBLE);
			holder.task_now_work.setVisibility(View.GONE);
		}else{
			holder.ll_lawyer.setVisibility(View.GONE);
			holder.ll_phone_call.setVisibility(View.VISIBLE);
		}
		
		//显示企业信息(orderType为5)
		if(model.orderType == 5){
			// Company orders swap the first detail block for the second one, which shows the
			// company name and introduction. Accept time and phone rows appear only under the same
			// 0x2 and 0x40 rule used above.
			holder.vInclude1.setVisibility(View.GONE);
			holder.include2.setVisibility(View.VISIBLE);
			Helper.Debug(TAG, "显示企业信息");
			holder.ll_corp_intro.setVisibility(View.VISIBLE);
			holder.ll_corp_name.setVisibility(View.VISIBLE);
			holder.tv_corp_intro.setText(model.Details);
			holder.tv_corp_name.setText(model.CompanyName);
			if ((_status | 2) != _status
					&& (_status | 0x40) != _status){
				holder.ll_accept_time.setVisibility(View.VISIBLE);
				holder.ll_telephone.setVisibility(View.VISIBLE);
			}
		}
		
		// ViewHolder.DataBind fills the rows in the second detail block and the rating from the
		// same model.
		holder.DataBind(model);
		//如果快速抢单状态，直接执行抢单操作
		if ((model.Status | 2) == model.Status && fast_accepted)
		{
			// Fast accept fires only for an order that still has bit 0x2 set, only when user info
			// exists, and only once per fragment. It uses the default phone, or the cell phone
			// when no default is set.
			if(user!=null && !_isAutoAccepted){
				_isAutoAccepted = true;
				doReceiving(model,TextUtils.isEmpty(user.DefTelephone) ? user.CellPhone : user.DefTelephone,-1);
			}
		}
	}
	
	/**
	 * A null product means it is missing from the local store, so it is fetched from the server
	 * when the order names one. A found product hides the column name and takes its icon from the
	 * product's ColumnID.
	 */
	public void DataBind(EProduct model)
	{
		if (model == null)
		{
			if(this.model.ProductID>0){
				GetProductItem(this.model.ProductID);
			}
		} else
		{
			holder.vColumnName.setVisibility(View.GONE);
			// getIdentifier returns 0 when no drawable has that name, which is why the icon is
			// only replaced for a positive id.
			int resId = getResources().getIdentifier("icon_st_" + model.ColumnID,
					"drawable", getActivity().getPackageName());
			if (resId > 0)
				holder.vIcon.setImageResource(resId);
		}
	}
	
	/**
	 * Fetches product details over HTTP. It is called when the local product store has no entry
	 * for the order's ProductID.
	 */
	public void GetProductItem(int productid){
		com.loopj.android.http.RequestParams params = new com.loopj.android.http.RequestParams();
		params.put("productid", productid);
		HttpHelper.invoke("product",
				"getinfo",
				true,"",
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String res = new String(responseBody);
						System.out.println(res);
						try
						{
							JSONObject json = new JSONObject(res);
							if (json != null)
							{
								EProduct model = new EProduct(json);
								// The product is cached with the listed columns before rebinding.
								// Because the model passed on is non-null, DataBind does not start
								// another fetch.
								product.Insert(model,
										"Price,ColumnID,Kind,ProductName,ProductID,Status,Intro,Details,UserID");
								DataBind(model);
							}
						} catch (JSONException e)
						{
							e.printStackTrace();
						}

					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						
					}
				});
	}
	
	/** 显示抢单对话框 **/
	private void showAcceptDialog(){
		// Builds the accept confirmation: a summary of order id, column title and service name,
		// plus the estimated earnings line when that view is visible. A phone field and a choice
		// of the lawyer's saved phones complete the dialog.
		Alert alert = new Alert(getActivity());
		alert.setTitile(getString(R.string.task_accept_confirm));
		alert.addView(R.layout.task_accept_dialog);
		String _body = String.format("业务编号：%1$s<br />业务类型：%2$s<br />服务方式：%3$s<br />",
				model.TaskID,
				lawColumn.getTitleByColumnID(model.ColumnID),
				model.TaskName);
		// The earnings text is appended to the HTML body, so any markup in it is rendered by
		// Html.fromHtml.
		if(holder.tv_EstEarnings.getVisibility() == View.VISIBLE){
			_body += holder.tv_EstEarnings.getText().toString();
		}
		alert.setContent(Html.fromHtml(_body));
		final EditText accept_telephone = (EditText)alert.findViewById(R.id.editText1);
		if (user != null && accept_telephone != null)
		{
			// Pre-fills the accept phone with the default phone, falling back to the cell phone.
			accept_telephone.setText(TextUtils.isEmpty(user.DefTelephone) ? user.CellPhone
					: user.DefTelephone);
		}
		List<ETelephone> tl = userTelephone.getItems(app.getUserID());
		String[] tmp = new String[tl.size()];
		for (int i = 0; i < tl.size(); i++)
		{
			tmp[i] = tl.get(i).Telephone;
		}
		
		// Each saved phone becomes a radio button whose view id is its TelID. The change listener
		// uses checkedId to look the phone up again, and entries with an empty number are skipped.
		RadioGroup rg = (RadioGroup) alert.findViewById(R.id.radioGroup1);
		for (ETelephone item : tl)
		{
			if (!TextUtils.isEmpty(item.Telephone))
			{
				RadioButton rb = new RadioButton(getActivity());
				rb.setText(item.Telephone);
				rb.setId(item.TelID);
				rg.addView(rb);
			}
		}
		
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				ETelephone item = userTelephone.getItem(checkedId);
				if (item != null)
				{
					accept_telephone.setText(item.Telephone);
				}
			}
		});
		alert.setOnClickListener(new Alert.OnClickListener()
		{
			@Override
			public void onRightClick(Alert sender, View v)
			{
				sender.dismiss();
			}
			
			@Override
			public void onLeftClick(Alert sender, View v)
			{
				// An empty phone only shows a message and a malformed one marks the field with an
				// error. In both cases the dialog stays open; it is dismissed only after the
				// accept request is sent.
				if (TextUtils.isEmpty(accept_telephone.getText().toString()))
				{
					showMessage("请设置您的受理电话");
				} else if (!RegExp.IsTelephone(accept_telephone.getText().toString()))
				{
					accept_telephone.setError(getString(R.string.error_telephone_fault));
					accept_telephone.requestFocus();
				} else
				{
					// The newer API accepts through lawyer_order_freeconsult_doaccept and handles
					// the reply in acceptHandler. Otherwise the older ReceivingTask path is used
					// with contact id -1.
					if(app.isNewVersion()){
						RequestParams data = new RequestParams();
						data.put("primarykey", model.TaskID);
						data.put("userid", app.getUserid());
						data.put("lawTelephone", accept_telephone.getText().toString());
						if (user != null)
							user.DefTelephone = accept_telephone.getText().toString();
						GoTo(activity.homeResponse.getApiUri("lawyer_order_freeconsult_doaccept"), data, acceptHandler);
						
					}else{
						doReceiving(model, accept_telephone.getText().toString(),-1);
					}
					
					sender.dismiss();
				}
			}
		});
		alert.show();
	}
	
	// 执行抢单操作
	private void doReceiving(ETaskInfo model, String DefTelephone, int ContactID)
	{
		// Single-flight guard: while a ReceivingTask is pending, repeated taps or a repeated
		// fast-accept are ignored. The chosen phone is saved to the local user record before the
		// request starts.
		if (receivingTask == null)
		{
			if (user == null)
			{
				user = new EUserInfo();
				user.UserID = app.getUserID();
			}
			user.DefTelephone = DefTelephone;
			userinfo.Update(user, "", "DefTelephone", "");
			receivingTask = new ReceivingTask();
			receivingTask.execute(model.TaskID,ContactID);
		}
	}
	
	/**
	 * Reloads the order from the local task store off the main thread. Any exception counts as a
	 * failure and only logs a debug line.
	 */
	private class GetItemTask extends AsyncTask<Void, Void, Boolean>
	{
		ETaskInfo data = null;
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				data = task.getItem(TaskID);
				return true;
			} catch (Exception e)
			{
				Fetch.Debug(TAG,e.getMessage());
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean result)
		{
			activity.ShowLoading(false);
			getItemTask = null;
			if (result && data != null)
			{
				// A status that differs from the displayed one means the order changed elsewhere,
				// so a reload is broadcast before rebinding with the fresh data.
				if(model!=null && data.Status != model.Status){
					Bundle bun = new Bundle();
					bun.putInt("Method", Define.TASK_RELOAD);
					SendMessage(Define.HANDLER_TASK, bun);
				}
				DataBind(data, true);
				Fetch.Debug(TAG, "重新加载数据");
			} else
			{
				Fetch.Debug(TAG, "获取失败");
			}
		}
		
		@Override
		protected void onCancelled()
		{
			getItemTask = null;
		}
	}
	/**
	 * Target shape for parsing the work-log JSON; rows holds the entries handed to Adapter.
	 */
	class LogItems{
		private List<ELog> rows;
	}
	class ELog{
		private String Body;
		private Date Created;
	}
	/**
	 * List adapter for the work log. It keeps its own list, so setData can replace the contents
	 * without keeping the caller's list.
	 */
	class Adapter extends BaseAdapter{

		private List<ELog> list = new ArrayList<ELog>();
		private Context context;
		public  Adapter(Context context) {
			this.context = context;
		}
		/**
		 * Clears before adding, so each getLogs reply fully replaces the previous entries instead
		 * of appending to them.
		 */
		public void setData(List<ELog> list){
			this.list.clear();
			this.list.addAll(list);
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public ELog getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			ELog item = getItem(position);
			// A new row creates an ItemHolder that stores itself as the view's tag. Recycled rows
			// fetch that holder from the tag and rebind it.
			if(view == null){
				view = LayoutInflater.from(context).inflate(R.layout.log_item,null);
				new ItemHolder(view).DataBind(item);
			}else{
				((ItemHolder) view.getTag()).DataBind(item);
			}
		
			return view;
		}
		/**
		 * The type field of each row is always hidden. Each row shows the log time as month-day
		 * and hours, minutes, seconds, and renders the body as HTML.
		 */
		class ItemHolder{
			private TextView log_time,log_type,log_title;
			public ItemHolder(View v) {
				log_time = ViewUtils.findViewById(v, R.id.log_time);
				log_type = ViewUtils.findViewById(v, R.id.log_type);
				log_type.setVisibility(View.GONE);
				log_title = ViewUtils.findViewById(v, R.id.log_title);
				v.setTag(this);
			}
			public void DataBind(ELog item){
				log_time.setText(TimeUtils.toString(item.Created, "MM-dd HH:mm:ss"));
				log_title.setText(Html.fromHtml(item.Body));
			}
		}
	}
	/**
	 * Accepts the order through the older API with the order id and a contact id. On success it
	 * saves the default phone and fills in the acceptance fields of the local model. It then asks
	 * the activity to refresh from the server.
	 */
	public class ReceivingTask extends AsyncTask<Integer, Void, Boolean>
	{
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Integer... params)
		{
			// An empty phone is sent when the chosen phone equals the stored default, so the
			// server is asked to change the lawyer's phone only when it really changed.
			msg = task.doReceiving(params[0], app.getUserID(),
					TextUtils.equals(user.DefTelephone, UserModel.DefTelephone) ? ""
							: user.DefTelephone,params[1]);
			return msg.Code == 200 ? true : false;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// The field is cleared first so doReceiving can start a new attempt. Loading is hidden
			// and the server message is shown whatever the result.
			receivingTask = null;
			hideLoading();
			showMessage(msg.Message);
			if(msg.Code == 200){
				
				// Persists the newly used phone as the default only when it differs from the
				// stored one, updating the user row, preferences and saved-phone list.
				if (TextUtils.isEmpty(UserModel.DefTelephone) || !UserModel.DefTelephone.equals(user.DefTelephone))
				{
					userinfo.Update(user, "", "DefTelephone", "");
					UserModel.DefTelephone = user.DefTelephone;
					UserModel.Save(user_shp);
					userTelephone.Insert(app.getUserID(), UserModel.DefTelephone);
				}
				// 准备抢单成功数据
				model.LawTelephone = UserModel.DefTelephone;
				// The model is stamped with the lawyer's phone, acceptance time and owner before
				// the local row is updated.
				model.AcceptTime = TimeHelper.getDate();
				model.OwnerLawyerID = app.getUserID();
				task.Update(model, "",
						"LawTelephone,Status,AcceptTime,OwnerLawyerID", "");
				// The server's SubCode becomes the new status bits, and the accept button is
				// hidden at once without waiting for the remote refresh.
				model.Status = msg.SubCode;
				model.AcceptTime = TimeHelper.getDate();
				holder.button3.setVisibility(View.GONE);
				activity.setModel(model);
				// 刷新远程数据
				activity.GetRemoteItem();
			}
		}
		
		@Override
		protected void onCancelled()
		{
			receivingTask = null;
		}
	}
	
	/**
	 * Cancels every pending AsyncTask that has a field, stops the phone listener, and unregisters
	 * the handler. It also clears the current order id set in onStart.
	 */
	@Override
	public void onDestroy()
	{
		Fetch.Debug(TAG, "onDestroy");
		if (getItemTask != null)
		{
			getItemTask.cancel(true);
		}
		if (setCompleteTask != null)
		{
			setCompleteTask.cancel(true);
		}
		if (receivingTask != null)
		{
			receivingTask.cancel(true);
		}
		if (phoneStateListener != null)
		{
			((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
					.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		// Removing the handler here stops later broadcasts from reaching a destroyed fragment.
		app.removeHandler(Define.HANDLER_TASK, getId());
		app.setCurrentTaskID(0);
		super.onDestroy();
	}
	
	// 设置任务状态为完成
	private void SetComplete(boolean isTimeout)
	{
		// Single-flight guard like doReceiving: a second request while one is pending is dropped.
		if (setCompleteTask == null)
		{
			activity.ShowLoading(true);
			setCompleteTask = new SetCompleteTask();
			setCompleteTask.execute(isTimeout);
		}
	}
	
	/**
	 * Marks the order complete on the server; the boolean argument is passed on as the timeout
	 * flag. Exceptions become a code-500 message, so onPostExecute always has a message to read.
	 */
	private class SetCompleteTask extends AsyncTask<Boolean, Void, Boolean>
	{
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Boolean... params)
		{
			try
			{
				msg = task.SetComplete(TaskID, app.getUserID(), 0, params[0]);
				return true;
			} catch (Exception e)
			{
				msg = new EMessage();
				msg.Code = 500;
				msg.Message = e.getMessage();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean result)
		{
			setCompleteTask = null;
			activity.ShowLoading(false);
			if(msg.Code == 200){
				try
				{
					// A positive SubCode is the new status. It is written to the local store and
					// to the activity's model so both show the same state.
					if(msg.SubCode>0){
						task.SetStatus(TaskID, msg.SubCode, -1.0F);
						model = activity.getModel();
						if(model!=null){
							model.Status = msg.SubCode;
							activity.setModel(model);
						}
					}
					//发出广播
					Bundle bun = new Bundle();
					bun.putInt("Method", Define.TASK_RELOAD_LOCAL);
					bun.putInt("TaskID", TaskID);
					SendMessage(Define.HANDLER_TASK, bun);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			// The completion alert is shown whether or not the server accepted the request.
			activity.CompleteTaskAlert();
		}
		
		@Override
		protected void onCancelled()
		{
			setCompleteTask = null;
		}
	}
	/**
	 * Same single-flight pattern as SetComplete, using its own field so a timeout and a completion
	 * can run side by side.
	 */
	public void SetTimeout()
	{
		if (setTimeoutTask == null)
		{
			activity.ShowLoading(true);
			setTimeoutTask = new SetTimeoutTask();
			setTimeoutTask.execute();
		}
	}
	
	/**
	 * Reports a timeout to the server. On code 200 it hides button2 and broadcasts a reload for
	 * this order; failures only clear the loading state.
	 */
	private class SetTimeoutTask extends AsyncTask<Void, Void, Boolean>
	{
		EMessage msg = null;

		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				msg = task.SetTimeout(TaskID, app.getUserID());
				return true;
			} catch (Exception e)
			{
				msg = new EMessage();
				msg.Code = 500;
				msg.Message = e.getMessage();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean result)
		{
			setTimeoutTask = null;
			activity.ShowLoading(false);
			if (msg.Code == 200)
			{
				holder.button2.setVisibility(View.GONE);
				//发出广播
				Bundle bun = new Bundle();
				bun.putInt("Method", Define.TASK_RELOAD);
				bun.putInt("TaskID", TaskID);
				SendMessage(Define.HANDLER_TASK, bun);
			}
		}
		
		@Override
		protected void onCancelled()
		{
			setTimeoutTask = null;
		}
	}
	
	/**
	 * Rejects numbers that match neither the mobile nor the landline pattern, for example an empty
	 * or masked number, with a tip instead of a dialog.
	 */
	private void CallClient(final String phone){
		if(RegExp.isMobileNO(phone) || RegExp.IsTelephone(phone)){
			CallClient(phone,"","");
		}else{
			showTips(R.drawable.tips_success,"对方电话号码被隐藏无法直接拨打.");
		}
	}
	
	private void CallClient(final String phone, String title, String body)
	{
		// An empty phone or an open alert stops here, so only one confirmation dialog is shown at
		// a time.
		if (TextUtils.isEmpty(phone) || alert != null && alert.isShowing())
			return;
		if (TextUtils.isEmpty(title))
		{
			title = getString(R.string.making_calls_title);
		}
		if (TextUtils.isEmpty(body))
		{
			body = String
					.format(getString(R.string.making_calls), phone);
		}
		alert = Alert.create(getActivity(), title, body, false,
				new Alert.OnClickListener()
				{
					@Override
					public void onLeftClick(Alert sender, View v)
					{
						sender.dismiss();
						// ACTION_CALL places the call directly rather than opening the dialer.
						// IsCalling and CallBegin are set right after, so the phone listener
						// starts timing this call.
						Intent phoneIntent = new Intent(
								"android.intent.action.CALL", Uri.parse("tel:"
										+ phone));
						phoneIntent.putExtra("TaskID", TaskID);
						startActivity(phoneIntent);
						IsCalling = true;
						CallBegin = TimeHelper.getDate();// 通话开始时间
						// Ordering bit 0x4 is reported as being processed when the call starts.
						// The report runs on a plain thread because the call blocks.
						if((model.Status | 4) == model.Status){
							new Thread(){
								public void run() {
									task.SetProcessing(TaskID, 0, app.getUserID());
								}
							}.start();
						}
					}
					@Override
					public void onRightClick(Alert sender, View v)
					{
						sender.dismiss();
					}
				});
		alert.show();
	}
	
	/**
	 * Called from TaskHandler when the phone returns to idle after a call made from this screen.
	 * It measures the call length and resets the call state.
	 */
	private void onCallEnd(){
		CallEnd = TimeHelper.getDate();
		IsCalling = false;
		// Whole seconds from the two timestamps; a call from 10:00:00 to 10:03:05 gives 185.
		// CallBegin must already be set by CallClient or method 3004.
		long second = (CallEnd.getTime() - CallBegin.getTime()) / 1000;
		CallEnd = null;
		CallBegin = null;
		Fetch.Debug(TAG, "通话时长：" + second + "秒");
		if((model.Status | 4) == model.Status
				|| (model.Status | 8) == model.Status)
		{
			// Only calls of 180 seconds or more, on orders with bit 0x4 or 0x8 set, lead to the
			// completion prompt; shorter calls are only logged.
			if(second>=180){
				String body = String.format("您当前已经与客户电话沟通时长 %1$s 秒，是否确认已完成当前业务？", second);
				alert = Alert.create(getActivity(), "确认完成", body, false,
						new Alert.OnClickListener() {
							@Override
							public void onRightClick(Alert dialog, View v)
							{
								dialog.dismiss();
							}
							@Override
							public void onLeftClick(Alert dialog, View v)
							{
								SetComplete(false);
								dialog.dismiss();
							}
						});
				alert.show();
			}
		}
	}
	
	// 弹出窗口确认当前工作是否完成
	public void SetComplete2(final boolean isTimeout)
	{
		// Returns when a completion is already running or an alert is visible. The prompt is
		// offered only for the lawyer's own order with bit 0x8 set.
		if (setCompleteTask != null || alert != null && alert.isShowing())
			return;
		if ((model.Status | 8) == model.Status
				&& !activity.isNotme())
		{
			String body = "已通知客户确认结束交互，客户未确认之前您还可以继续处理订单!";
			alert = Alert.create(getActivity(), "确认完成", Html.fromHtml(body), false,
					new Alert.OnClickListener() {
						@Override
						public void onLeftClick(Alert dialog, View v) {
							dialog.dismiss();
							activity.ShowLoading(true);
							// This path starts the task directly rather than through SetComplete,
							// after showing the same loading state.
							setCompleteTask = new SetCompleteTask();
							setCompleteTask.execute(isTimeout);
						}
						@Override
						public void onRightClick(Alert dialog, View v) {
							dialog.dismiss();
						}
					});
			alert.setLeftButtonText("确认已完成");
			alert.setRightButtonText("继续处理");
			alert.show();
		}
	}
	
	/**
	 * Holds view references for the detail layout. Views from the first block are assigned in
	 * onCreateView; the constructor finds the rating, company, area and second-block views.
	 */
	private class ViewHolder{
		private Button button1;
		private Button button2;
		private Button button3;
		private Button task_now_work;
		private ImageView vIcon;
		private TextView vAcceptTime;
		private TextView vClientName;
		private TextView vColumnName;
		private TextView vDescriptions;
		private TextView vStatus;
		private TextView vTelephone;
		private TimeTextView vTimeout;
		private TextView vTitle;
		private TextView tip;
		private View vInclude1;
		private View ll_descriptions;
		private TextView accept_lawyer;
		private TextView tv_EstEarnings;
		private TextView tv_LYEarnings;
		private View ll_lawyer;
		private View ll_phone_call;
		private View ll_area_name;
		private View ll_rating;
		private RatingBar ratingBar1;
		private TextView tv_rating;
		
		private  View include2;
		private View ll_corp_intro;
		private View ll_corp_name;
		private TextView tv_corp_intro;
		private TextView tv_corp_name;
		
		private View ll_accept_time;
		private View ll_telephone;
		private TextView tv_telephone;
		private TextView tv_accept_time;
		private TextView tv_accept_lawyer;
		private View ll_phone_call2;
		private View ll_lawyer2;
		private TextView tv_area_name;
		private TextView tv_area_name2;
		private MyListView myListView1;
		
		public ViewHolder(View v) {
			ll_area_name = ViewUtils.findViewById(v, R.id.ll_area_name);
			
			ll_rating = ViewUtils.findViewById(v, R.id.ll_rating);
			ll_rating.setVisibility(View.GONE);
			ratingBar1 = (RatingBar)ViewUtils.findViewById(v, R.id.ratingBar1);
			tv_rating = (TextView)ViewUtils.findViewById(v, R.id.tv_rating);
			
			include2 = v.findViewById(R.id.include2);
			ll_corp_intro = v.findViewById(R.id.ll_corp_intro);
			ll_corp_name = v.findViewById(R.id.ll_corp_name);
			// The fragment itself is the click listener for these three rows, handled in onClick.
			ll_corp_name.setOnClickListener(TaskInfo_Base.this);
			tv_corp_intro = (TextView)v.findViewById(R.id.tv_corp_intro);
			tv_corp_name = (TextView)v.findViewById(R.id.tv_corp_name);
			ll_accept_time = v.findViewById(R.id.ll_accept_time);
			ll_telephone = v.findViewById(R.id.ll_telephone);
			tv_telephone = ViewUtils.findViewById(v, R.id.tv_telephone);
			tv_accept_time = ViewUtils.findViewById(v, R.id.tv_accept_time);
			tv_accept_lawyer = ViewUtils.findViewById(v, R.id.tv_accept_lawyer);
			ll_phone_call2 = ViewUtils.findViewById(v, R.id.ll_phone_call2);
			ll_phone_call2.setOnClickListener(TaskInfo_Base.this);
			ll_lawyer2 = ViewUtils.findViewById(v, R.id.ll_lawyer2);
			ll_lawyer2.setOnClickListener(TaskInfo_Base.this);
			tv_area_name = ViewUtils.findViewById(v, R.id.tv_area_name);
			tv_area_name2 = ViewUtils.findViewById(v, R.id.tv_area_name2);
			
			myListView1 = ViewUtils.findViewById(v, R.id.myListView1);
			// Attaches the log adapter, which is why the adapter must be built in onCreate before
			// this holder is created.
			myListView1.setAdapter(adapter);
			
		}
		/**
		 * Fills the second detail block using the same phone preference as the outer DataBind.
		 */
		public void DataBind(ETaskInfo model){
			//优先显示Telephone，其次CellPhone
			String phone;
			if(TextUtils.isEmpty(model.Telephone)){
				if(TextUtils.isEmpty(model.CellPhone)){
					phone = model.Telephone;
				}else{
					phone = model.CellPhone;
				}
			}else{
				phone = model.Telephone;
			}
			tv_telephone.setText(phone);
			tv_accept_time.setText(TimeHelper.toString(model.AcceptTime, "yyyy-MM-dd HH:mm"));
			tv_accept_lawyer.setText(String.format("%1$s(%2$s)", 
					model.FullName,
					userinfo.getUserID(model.OwnerLawyerID)));
			int _status = model.Status;
			// The accept time and the call row appear only once bits 0x2 and 0x40 are clear. The
			// call row also requires the lawyer's own order and a non-empty phone.
			if ((_status| 2) != _status
					&& (_status | 0x40) != _status){
				tv_accept_time.setVisibility(View.VISIBLE);
				//只有自己受理的订单才显示拨打
				if(!activity.isNotme() && !TextUtils.isEmpty(phone)){
					ll_phone_call2.setVisibility(View.VISIBLE);
				}
			}
			// Bit 0x2000 reveals the read-only rating; the star value is set only when it is above
			// 0, and the remark row hides when there is no remark.
			if((_status | 0x2000) == _status){
				ll_rating.setVisibility(View.VISIBLE);
				if(model.Rating>0){
					ratingBar1.setRating(model.Rating);
				}
				ratingBar1.setIsIndicator(true);
				
				if(TextUtils.isEmpty(model.RatingRemark)){
					tv_rating.setVisibility(View.GONE);
				}else{
					tv_rating.setVisibility(View.VISIBLE);
					tv_rating.setText(model.RatingRemark);
				}
			}
			// For another lawyer's order the owner row is shown and the rating is hidden again,
			// even if bit 0x2000 showed it above.
			if(activity.isNotme()){
				ll_lawyer2.setVisibility(View.VISIBLE);
				ll_rating.setVisibility(View.GONE);
			}
			tv_area_name.setText(model.CompanyRegionName);
			tv_area_name2.setText(model.CompanyRegionName);
			if(!TextUtils.isEmpty(model.CompanyRegionName)){
				ll_area_name.setVisibility(View.VISIBLE);
			}else{
				ll_area_name.setVisibility(View.GONE);
			}
			
			Log.d(TAG,JsonUtils.toJson(model));
			
		}
	}

	/**
	 * Shared click handler for views that register the fragment: call rows start the call flow,
	 * lawyer rows open the owner's profile, and the company row opens the company detail screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_phone_call:
		case R.id.ll_phone_call2:
			if(model!=null){
				CallClient(holder.vTelephone.getText().toString());
			}
			break;
		case R.id.ll_lawyer:
		case R.id.ll_lawyer2:
			if(model!=null){
				if(model.OwnerLawyerID>0){
					Intent intent = new Intent(getActivity(), LawyerDetailsActivity.class);
					intent.putExtra("UserID", model.OwnerLawyerID);
					startActivity(intent);
				}
			}
			break;
		case R.id.ll_corp_name:
			Bundle data = new Bundle();
			// The company detail screen loads from an account-info URL built from the API base and
			// the order's user id. The URL is passed to a plugin activity as "entry".
			data.putString("entry",com.mellatra.Config.getApiUrl()+"Account?method=GetInfo&userid="+model.UserID);
			app.RunPlugins("com.mellatra.plugin.client", "com.mellatra.plugin.client.EnterpriseDetailActivity", data);
			break;
		default:
			break;
		}
	}

	/**
	 * Holds the fragment weakly so a queued message does not keep a destroyed fragment in memory.
	 */
	static class TaskHandler extends Handler
	{
		WeakReference<TaskInfo_Base> mActivity;
		
		TaskHandler(TaskInfo_Base activity)
		{
			mActivity = new WeakReference<TaskInfo_Base>(activity);
		}
		
		@Override
		public void handleMessage(Message msg)
		{
			TaskInfo_Base activity = mActivity.get();
			Bundle bun = msg.getData();
			// Messages without a Method, or for a different order id, are dropped, so broadcasts
			// meant for other orders do nothing here.
			if (bun.get("Method") == null
					|| bun.getInt("TaskID") != activity.TaskID) return;
			
			int Method = bun.getInt("Method");
			switch (Method)
			{
			case 3004: //正在通话
				// Off-hook restarts the call timer, so the measured length runs from connection
				// rather than from the moment the call was requested.
				activity.CallBegin = TimeHelper.getDate();
				activity.CallEnd = null;
				Fetch.Debug(TAG, "正在拨打电话");
				break;
			case 3005: //通话结束
				Fetch.Debug(TAG, "通话结束");
				activity.onCallEnd();
				break;
			default:
				break;
			}
		}
	}

}
