/*
 * Shows one task (an order) chosen by the TaskID intent extra, inside an indicator activity with a
 * single TaskInfo_Base tab. On create it shows the locally stored copy at once, then refreshes
 * from the server through httpUtils (new version) or a HttpHelper post. Each result is saved with
 * task.Insert and pushed to the fragment through setModel, which is the one place the displayed
 * model changes. A TaskHandler registered with the application lets other code ask for a local
 * reload while the screen exists. It also gives the fragment helpers for status text, estimated
 * earnings, calling the client and marking the task as processing.
 */
package com.mellatra.lawyer.law.task;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.markupartist.android.widget.ActionBar;
import com.mellatra.Define;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Config;
import com.mellatra.bll.LawColumn;
import com.mellatra.bll.Lawfirm;
import com.mellatra.bll.Product;
import com.mellatra.bll.Task;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.lawyer.law.MainActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.EMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.IntentUtils;
import com.mellatra.widget.Alert;
import com.mellatra.widget.IndicatorFragmentActivity;
import com.mellatra.widget.LoadingDialog;
import com.mellatra.widget.TabInfo;
import com.mellatra.widget.TipsToast;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskDetailsActivity extends IndicatorFragmentActivity {
	private static String TAG = "TaskDetails";
	private MyApplication app;
	private Task task;
	private ChatMessage chatMessage;
	private TaskHandler taskHandler = new TaskHandler(this);
	private ActionBar actionBar;
	private TipsToast toast;
	private ETaskInfo model;
	private Alert alert;
	private String ApiUri;
	public int TaskID;
	private LoadingDialog loading;
	private int PageIndex = 0;
	private boolean notme;
	private boolean isclosed = false;
	public boolean isShowTimeout;
	public Product product;
	private LawColumn lawcolumn;
	
	/**
	 * True only for a non-null message whose GroupID equals this screen's TaskID; null gives
	 * false.
	 */
	public boolean checkMyMsg(EChatMessage model){
		if(model==null)return false;
		if(model.GroupID==this.TaskID)return true;
		return false;
	}
	private int ismsgs=0;
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		loading = new LoadingDialog(this, getString(R.string.loading));
		task = Task.getInstance(this);
		chatMessage = ChatMessage.getInstance(this);
		ismsgs=1;
		Intent intent = getIntent();
		ApiUri = IntentUtils.getString(intent, "ApiUri");
		TaskID = intent.getIntExtra("TaskID", 0);
		isShowTimeout = intent.getBooleanExtra("ShowTimeout", false);
		// PageIndex is resolved in three steps. The int extra is read first with -1 as the
		// default; if it is still negative, the extras bundle is read; anything still negative
		// becomes 0.
		PageIndex = intent.getIntExtra("PageIndex", -1);
		Bundle data = intent.getExtras();
		if (data != null && PageIndex < 0) {
			PageIndex = data.getInt("PageIndex");
		}
		if (PageIndex < 0)
			PageIndex = 0;
		// TaskID may arrive as a string extra. When the int extra is missing or below 1, the
		// string is parsed and written back as an int extra, so later reads of the intent get the
		// number.
		if(TaskID<1){
			String tid = intent.getStringExtra("TaskID");
			if(!TextUtils.isEmpty(tid)){
				TaskID=Integer.valueOf(tid);
				intent.putExtra("TaskID", TaskID);
			}
		}
		Fetch.Debug(TAG, "TaskID: " + TaskID);
		// The cached copy is read before any network call so the screen can show data at once. It
		// is bound at the setModel call below, after super.onCreate.
		model = task.getItemLocal(TaskID);
		app = (MyApplication) getApplication();
		super.onCreate(savedInstanceState);
		
		actionBar = (ActionBar) findViewById(R.id.actionBar1);
		actionBar.setTitle("订单详情");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeAction(new BackAction());
		
		lawcolumn=new LawColumn(this);
		product = new Product(this);
		toast = TipsToast.makeText_2(this, "", 1);
		// Registered under HANDLER_TASK with key 3002L; onDestroy removes the same pair.
		app.setHandler(Define.HANDLER_TASK, 3002L, taskHandler);
		if (model != null)
			setModel(model);
		// The new-version path loads through InitApi using ApiUri and shows no loading dialog. The
		// other path shows the dialog, which GetRemoteItem dismisses on success or failure.
		if(app.isNewVersion()){
			InitApi();
		}else{
			loading.show();
			GetRemoteItem();
		}
	}
	public Response homeResponse;
	/**
	 * Only a response code of 200 is stored and bound; any other code leaves the current model as
	 * it is. homeResponse keeps the last successful response.
	 */
	private void InitApi() {
		this.httpUtils.get("Task", ApiUri,null,true, new ResponseHandler() {
			@Override
			public void onSuccess(Response response, String responseBody) {
				if(response.getCode()==200){
					homeResponse = response;
					ETaskInfo model = ETaskInfo.fromJson(response.getResult());
					task.Insert(model);
					setModel(model);
				}
			}
		});
	}
	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// HashData's TaskTag holds this TaskID only while the screen is resumed, and is put back
		// in onResume.
		app.HashData.remove("TaskTag");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A user id below 1 means no one is logged in: the home handler is told to log out and
		// this screen closes.
		if (app.getUserid() < 1) {
			app.SendMessage(Define.HANDLER_HOME, Define.MSG_LOGOUT);
			finish();
			return;
		}else{
			app.HashData.put("TaskTag", TaskID);
		}
	}

	@Override
	protected void onDestroy() {
		// Set first so CompleteTaskAlert stops opening dialogs once destruction has begun.
		// TASK_RELOAD is sent after this activity's own handler has been removed.
		isclosed=true;
		Task task=new Task(this);
		task.SetNewMsg(TaskID, 0);
		app.removeHandler(Define.HANDLER_TASK, 3002L);
		app.SendMessage(Define.HANDLER_TASK, Define.TASK_RELOAD);
		if (alert != null && alert.isShowing())
			alert.dismiss();
		if (loading != null && loading.isShowing())
			loading.dismiss();
		if (toast != null)
			toast.cancel();
		super.onDestroy();
	}
	public String getColumnName(int ColumnID){
		return lawcolumn.getTitleByColumnID(ColumnID);
	}
	@Override
	protected void onCreated() {
		
	}

	@Override
	protected int supplyTabs(List<TabInfo> tabs) {
		// Only one tab is added; setModel depends on it being at index 0 of mTabs.
		tabs.add(new TabInfo(0, this.getString(R.string.task_detail_tabs_title_orderdetail), TaskInfo_Base.class));
		return 0;
	}

	public void ShowLoading(boolean Visible) {
		if (Visible)
			loading.show();
		else
			loading.dismiss();
	}

	/**
	 * The weak reference keeps a queued message from holding a finished activity. A message is
	 * dropped if the activity is gone, the bundle has no Method, or its TaskID differs; only
	 * TASK_RELOAD_LOCAL is acted on.
	 */
	static class TaskHandler extends Handler {
		WeakReference<TaskDetailsActivity> mActivity;

		TaskHandler(TaskDetailsActivity activity) {
			mActivity = new WeakReference<TaskDetailsActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			TaskDetailsActivity activity = mActivity.get();
			Bundle bundle = msg.getData();
			Fetch.Debug(TAG, "收到消息");
			if (activity == null || bundle.get("Method") == null)
				return;
			if (bundle.getInt("TaskID") == activity.TaskID) {
				int Method = bundle.getInt("Method");
				Fetch.Debug(TAG, "方法 " + Method);
				switch (Method) {
				case Define.TASK_RELOAD_LOCAL:
					activity.LoadItem();
					break;
				}
			}
		}

	}

	public void LoadItem() {
		Fetch.Debug(TAG, "加载本地数据");
		ETaskInfo model = task.getItemLocal(TaskID);
		setModel(model);
	}

	/**
	 * On failure the screen stays open with an error toast. On success with Code 0, new chat
	 * messages are stored and the whole body is parsed as ETaskInfo, saved and bound. A parse
	 * error becomes a Code 500 message. Any non-zero code shows its text and closes the screen;
	 * 404 also deletes the local row and sets result 10701.
	 */
	public void GetRemoteItem() {
		RequestParams params = new RequestParams();
		params.put("TaskID", TaskID);
		params.put("Method", "GetItem");
		params.put("ismsgs", 0);
		Fetch.Debug(TAG, "正在获取远程数据");
		HttpHelper.post("Task", true, "", params, new AsyncHttpResponseHandler() {
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBytes, Throwable error) {
				loading.dismiss();
				toast.setText(getString(R.string.network_connection_failure));
				toast.setIcon(R.drawable.tips_error);
				toast.show();
			}

			@SuppressLint("NewApi")
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBytes) {
				loading.dismiss();
				ismsgs = 0;
				if (responseBytes != null) {
					EMessage msg=null;
					String res = new String(responseBytes);
					Fetch.Debug(TAG, res);
					try {
						JSONObject json=new JSONObject(res);
						if(json!=null){
						    msg = new EMessage(json);
						    if(msg.Code==0){
						    	try {
									// This inner catch means a missing or malformed taskmsgs array
									// does not stop the task itself from loading.
									JSONArray arr = (JSONArray)json.get("taskmsgs");
									Helper.Debug("TaskDetails_msg", "taskmsgs.length:" + arr.length());
									for (int i = 0; i < arr.length(); i++) {
										
										JSONObject taskobj = arr.getJSONObject(i);
										EChatMessage chartmsg = new EChatMessage(taskobj);
										// Only messages with MessageID of at least 1 that are not
										// already stored are added, so repeated loads add no
										// duplicates.
										if(chartmsg!=null && chartmsg.MessageID >=1){
											if(!chatMessage.Exists(chartmsg.MessageID)){
												chatMessage.Add(chartmsg);
											}
										}
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
						    	
						    	ETaskInfo model = JsonUtils.fromJson(res, ETaskInfo.class);
						    	Helper.Debug(TAG, "orderType="+ model.orderType);
								task.Insert(model);
								Helper.Debug(TAG, "orderType="+ model.orderType);
								setModel(model);
								Helper.Debug(TAG, "orderType="+ model.orderType);
						    }
						}
					} catch (JSONException e) {
						e.printStackTrace();
						msg=new EMessage();
						msg.Code=500;
						msg.Message="获取失败";
					}
					if (msg!=null && msg.Code != 0) {
						if (msg.Code == 404) {
							task.DeleteItem("", "TaskID="+ TaskID);
							setResult(10701);
						}
						toast.setText(msg.Message);
						toast.setIcon(R.drawable.tips_error);
						toast.show();
						finish();
						return;
					}
				}
			}
		});
	}

	// Status is a bit set; each check tests whether a flag is present.
	public String getStatusText() {
		String result = "";
		// The first matching flag wins, in the order 8, 0x10, 0x20. For example, Status 24 has
		// both 8 and 16 set, and 24|8 == 24, so the first text is returned. With none of these
		// flags the result is an empty string.
		if (((model.Status | 8) == model.Status)) {
			result = "处理完此订单，请点击这里进行结束交互.";
		} else if ((model.Status | 0x10) == model.Status) {
			result = "您已发起确认完成，客户未确认前您可继续处理.";
		} else if ((model.Status | 0x20) == model.Status) {
			result = "订单处理完成,用户已确认.";
		}
		return result;
	}

	public ETaskInfo getModel() {
		return model;
	}

	public void setModel(ETaskInfo model) {
		// Calls before the tabs exist are ignored. The ?: covers the whole OR, so notme is false
		// when Status has flag 2 or the owner is the current user, and true otherwise. For
		// example, Status 2 gives false.
		if(model==null || mTabs==null)return;
		this.model = model;
		setNotme((model.Status | 2) == model.Status
				|| model.OwnerLawyerID == app.getUserID()?false:true);
		try {
			// The fragment is bound only if it is attached. Otherwise the data stays in
			// this.model, where the fragment can read it through getModel.
			TaskInfo_Base base=(TaskInfo_Base)mTabs.get(0).createFragment();
			if (base!=null && base.isAdded()){
				base.DataBind(model, false);
			}else{
				Helper.Debug(TAG, "is not added");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	public void CompleteTaskAlert() {
		// Opens only when no alert is visible and the activity is not closing.
		if((alert==null||!alert.isShowing())&&!isclosed){
		alert=Alert.create(this, "温馨提示", "已通知客户确认完成,客户未确认之前您还可以继续处理订单.",false);
		alert.setLeftButtonText("确定");
		alert.setLeftButtonOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		alert.show();
		}
	}
	
	public void CallClient(final String phone,String title,String body) {
		// Needs a non-empty phone and no visible alert. An empty title or body falls back to
		// string resources, with the phone number formatted into the body before HTML rendering.
		if (!TextUtils.isEmpty(phone)&&(alert==null||!alert.isShowing())) {
			alert = Alert.create(this,
					TextUtils.isEmpty(title)?getString(R.string.making_calls_title):title,
					Html.fromHtml(TextUtils.isEmpty(body)?String.format(getString(R.string.making_calls), phone):body)
					,false,new Alert.OnClickListener(){
				@Override
				public void onLeftClick(Alert sender, View v) {
					sender.dismiss();
					if (v.getId() == R.id.left_button) {
						Intent phoneIntent = new Intent(
								"android.intent.action.CALL", Uri.parse("tel:"
										+ phone));
						phoneIntent.putExtra("TaskID", TaskID);
						startActivity(phoneIntent);
						// SetProcessing is called only when the current Status already has flag 4.
						int Status = (model.Status | 4);
						if (Status == model.Status)
							SetProcessing();
					}
				}
				
				@Override
				public void onRightClick(Alert sender, View v) {
					sender.dismiss();
				}
			});
		}
	}

	/**
	 * Earnings are two chained percentages of Price. For example, with Price 500 and a config
	 * Proportion of 30, the firm share is 150. If the firm setting Proportion[2] is 80 for
	 * TaskType 2, the lawyer gets 150/100*80 = 120. A null model or a Price below 1 gives 0.
	 */
	public float getEstEarnings(ETaskInfo model) {
		float result;
		if (model == null || model.Price < 1) {
			result = 0;
		} else {
			int Proportion=40;
			JSONObject json = Config.getInstance(this).getJSONObject("task_config");
			try {
				// A missing key keeps 40; a value getInt cannot convert throws and is caught,
				// which also keeps 40.
				if(!json.isNull("Proportion"))
				    Proportion = json.getInt("Proportion");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Fetch.Debug(TAG, "单价" + model.Price);
			Fetch.Debug(TAG, "平台给律所比例" + Proportion);
			float LFEarnings = (model.Price / 100F) * Proportion;
			// Reset before the firm lookup, so the second percentage starts from 100.
			Proportion = 100;
			Fetch.Debug(TAG, "律所收益" + LFEarnings);
			Lawfirm lf = Lawfirm.getInstance(this);
			// When the firm record is found, its per-task-type setting replaces Proportion. A
			// missing or unparseable setting becomes 100, so the lawyer gets the whole firm share.
			// When no firm record is found, the lawyer also gets the whole firm share: 1000 gives
			// 400.
			ELawfirm elf = lf.getItem(app.getLawyerInfo().LawFirmID);
			if (elf != null) {
				Map<String, String> data = HttpHelper.toNameValues(elf.Setting);
				if (data.containsKey("Proportion[" + model.TaskType + "]")) {
					String tmp = data.get("Proportion[" + model.TaskType + "]");
					try {
						Proportion = Integer.parseInt(tmp);
					} catch (NumberFormatException e) {
						e.printStackTrace();
						Proportion = 100;
					}
				} else {
					Proportion = 100;
				}
			}
			Fetch.Debug(TAG, "律所给律师比例" + Proportion);
			result=(LFEarnings / 100F) * Proportion;
		}
		return result;
	}

	/**
	 * Posts taskid and lawyerid to task/set_processing; failures are ignored. Status changes only
	 * on Code 200 with a positive SubCode that lacks flag 4. SubCode 8 gives 8|4=12, which is not
	 * 8, so Status becomes 8, is saved and rebound. SubCode 6 gives 6|4=6, so nothing changes.
	 */
	public void SetProcessing() {
		RequestParams params = new RequestParams();
		params.put("taskid", TaskID);
		params.put("lawyerid", app.getUserID());
		HttpHelper.invoke("task", "set_processing", true, "", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBytes) {
						String body = new String(responseBytes);
						Fetch.Debug(TAG, body);
						try {
							EMessage msg = new EMessage(new JSONObject(body));
							if (msg.Code == 200) {
								if (msg.SubCode > 0
										&& (msg.SubCode | 4) != msg.SubCode) {
									model.Status = msg.SubCode;
									task.Update(model, "", "Status", "");
									setModel(model);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBytes, Throwable error) {
					}
				});
	}

	public boolean isNotme() {
		return notme;
	}

	public void setNotme(boolean notme) {
		this.notme = notme;
	}
	
	
	
	/**
	 * When app.LauncherExists is false, MainActivity is started with CLEAR_TOP|NEW_TASK and a
	 * NoLaunch extra before this screen finishes. The screen finishes in either case.
	 */
	public class BackAction extends ActionBar.AbstractAction {

		public BackAction() {
			super(R.drawable.arrow_left);
		}

		@Override
		public void performAction(View view) {
			if (!app.LauncherExists()) {
				Log.d(TAG, "启动主页");
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("NoLaunch", true);
				intent.setClass(TaskDetailsActivity.this, MainActivity.class);
				startActivity(intent);
			}
			finish();
		}
	}
}
