/*
 * Hosts the logged-in home screen: a sliding menu with a left menu fragment, a right
 * secondary-menu fragment, and a content frame whose pages are switched through a tab adapter.
 * onCreate sends anyone without a stored positive UserID to LogonActivity and finishes. Otherwise
 * it builds the menus and pages, registers a broadcast receiver and removes stale home fragments.
 * Once resumed, three handlers are registered with the application under fixed keys. Other
 * components then post Messages whose Bundle "Method" value picks an action: switching pages,
 * opening web or task screens, showing a notice, logging out or checking for updates. Message
 * polling runs from onResume to onPause.
 */
package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMSocialService;
import com.mellatra.Config;
import com.mellatra.Define;
import com.mellatra.HeartbeatService;
import com.mellatra.MyApplication;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.adapter.SlidingMenuFragmentTabAdapter;
import com.mellatra.adapter.SlidingMenuFragmentTabAdapter.EFragment;
import com.mellatra.bll.AppInfo;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;
import com.mellatra.core.util.ShareUtils;
import com.mellatra.im.PollingService;
import com.mellatra.lawyer.law.home.FragmentEntOrder;
import com.mellatra.lawyer.law.home.FragmentMain;
import com.mellatra.lawyer.law.home.FragmentRight;
import com.mellatra.lawyer.law.home.FragmentTaskFreeDashboard;
import com.mellatra.lawyer.law.home.FragmentTaskList;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.model.EAppInfo;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.Helper;
import com.mellatra.utils.PollingUtils;
import com.mellatra.utils.UpdateManager;
import com.mellatra.widget.Alert;
import com.mellatra.widget.LoadingDialog;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends SlidingFragmentActivity implements
		View.OnClickListener,SlidingMenu.OnOpenedListener {
	private String TAG = MainActivity.class.getSimpleName();




	/**
	 * Null until initSlidingMenu runs, so it stays null on the path where onCreate goes straight
	 * to logon.
	 */
	public SlidingMenu menu;
	public LeftSlidingMenuFragment leftFrag;
	
	/**
	 * Page list handed to the tab adapter; each EFragment pairs a page id with its fragment, and
	 * pages are switched by either that id or the list index.
	 */
	public List<EFragment> fragments = new ArrayList<EFragment>();
	private SlidingMenuFragmentTabAdapter FragmentTab;
	
	private FragmentRight fragmentRight;

	private Alert alert;
	private LoadingDialog loading;

	private MyApplication app;
	private SharedPreferences user_shp;

	public Response homeResponse;
	/**
	 * Registered with the application in onResume and removed in onDestroy; it holds the activity
	 * through a WeakReference, so a queued message does not keep a destroyed activity reachable.
	 */
	private HomeHandler homeHandler = new HomeHandler(this);
	private ChatHandler chatHandler = new ChatHandler(this);
	/**
	 * Two message shapes are handled. With no "Method" entry in the data Bundle, msg.what picks a
	 * menu action. Otherwise "Method" holds one int or an int array, and each value goes to
	 * AnalyzeMessage with the same Bundle, so every method in an array reads the same extras.
	 */
	@SuppressLint("HandlerLeak")
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Bundle bun = msg.getData();

			if (bun.get("Method") == null) {
				switch (msg.what) {
				case 0x3e9:
					break;
				case 0x3ea:
				// Both codes return to the content view; menu is null-checked because it is only
				// set once the home screen has been built.
				case 0x3ec:
					if (menu != null)
						menu.showContent();

					break;
				case 0x3eb:
					menu.showSecondaryMenu();
					break;

				}

			} else if (bun.get("Method") instanceof Integer) {
				int Method = bun.getInt("Method");
				// A single value of zero or less is ignored, while values taken from an array are
				// dispatched without this check.
				if (Method > 0)
					AnalyzeMessage(Method, bun);
			} else if (bun.get("Method") instanceof int[]) {
				int[] _array = bun.getIntArray("Method");

				if(_array!=null){
					for (int Method : _array) {
						AnalyzeMessage(Method, bun);
					}
				}


			}
		}

	};
	/**
	 * Dispatches one method code, reading its arguments from the shared Bundle; codes not listed
	 * fall through and do nothing.
	 */
	private void AnalyzeMessage(int Method,Bundle bun)
	{
		Fetch.Debug("Main", "收到消息" + Method);
		switch (Method)
		{
			case 1001:

				menu.showMenu(true);
				break;
			case Define.METHOD_SWITCH_FRAGMENT:

				Fetch.Debug(TAG, "METHOD_SWITCH_FRAGMENT");
				// id wins over index: id=5, index=0 switches to the page registered with id 5,
				// while id=0 falls back to switching by index.
				int index = bun.getInt("index");
				int id = bun.getInt("id");
				if (id> 0)
					FragmentTab.SwitchFragmentByID(id);
				else
					FragmentTab.SwitchFragmentByIndex(index);
				menu.showContent();
				break;
			case 2004:

				Intent intent = new Intent(getBaseContext(),
						WebViewActivity.class);
				intent.putExtra("Url", bun.getString("Url"));
				// UseCache is true when the sender did not put that key, because getBoolean alone
				// would give false for a missing key.
				intent.putExtra("UseCache",
						bun.get("UseCache") != null ? bun
								.getBoolean("UseCache") : true);
				startActivity(intent);

				break;
			case 2005:
				finish();

				break;
			case 2006:
				leftFrag.ResumeMenuPlace();
				menu.showContent();
				break;
		case 3002:
			// Task details open only for a positive TaskID; Reload is false when absent.
			if(bun.getInt("TaskID")>0){
				Intent tasksIntent = new Intent(getBaseContext(),TaskDetailsActivity.class);
				tasksIntent.putExtra("PageIndex", bun.getInt("PageIndex"));
				tasksIntent.putExtra("TaskID", bun.getInt("TaskID"));
				tasksIntent.putExtra("Reload",bun.getBoolean("Reload", false));
				tasksIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(tasksIntent);
			}
			
			break;
		case Define.TASK_RELOAD:
			reloadTask();
			
			break;
		}
	}
	private void reloadTask(){
	}
	/**
	 * Shows a stored chat message as a dialog. It returns silently when the id is not found or
	 * another alert is already on screen. The message's Data JSON supplies the button texts and
	 * the controller and method names that are sent back through CallBackThread with "yes" or
	 * "no".
	 */
	private void ShowNotice(long MsgID) {
		
		Fetch.Debug(TAG, "显示通知");

		final ChatMessage _chatmsg = ChatMessage.getInstance(this);
		final EChatMessage model = _chatmsg.getItem(MsgID);
		
		if (model == null)
			return;
		final String _yes_text,_no_text;
		if (alert != null && alert.isShowing()) {
			return;
		}
		
		try {
			_yes_text = JsonUtils.getString(model.Data, "yes_text");
			_no_text = JsonUtils.getString(model.Data, "no_text");
			final String actionName = JsonUtils.getValue(model.Data, "controller", "message");
			final String method = JsonUtils.getValue(model.Data, "method", "callback");

			final boolean _yes_call,_no_call;
			
			if (model.Data != null){
				
				// JSONObject.isNull is true for a missing key as well as a JSON null, so an absent
				// flag counts as false.
				_yes_call = model.Data.isNull("yes_call") ? false : model.Data.getBoolean("yes_call");
				_no_call = model.Data.isNull("no_call") ? false : model.Data.getBoolean("no_call");
				
			}else
			{
				_yes_call = false;
				_no_call = false;
			}
				

			alert = Alert.create(this, model.Title, "", false);
			alert.setContent(Html.fromHtml(model.Body));
			
			// Two buttons with callbacks appear only when both flags are true. For example,
			// yes_call=true with no_call=false gives a single button that only dismisses the
			// dialog and sends nothing back.
			if (_yes_call&&_no_call) {
				// An empty or missing yes_text falls back to a built-in label.
				alert.setLeftButtonText(TextUtils.isEmpty(_yes_text) ? "确定"
						: _yes_text);
				alert.setLeftButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
						_chatmsg.CallBackThread(actionName, method,
								app.getUserID(), MsgID, "yes");
					}
				});
				alert.setRightButtonText(TextUtils.isEmpty(_no_text) ? "取消"
						: _no_text);
				alert.setRightButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();
						_chatmsg.CallBackThread(actionName, method,
								app.getUserID(), MsgID, "no");
					}
				});
			} else {

				alert.setLeftButtonText(TextUtils.isEmpty(_yes_text) ? "我知道了"
						: _yes_text);

				alert.setLeftButtonOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						alert.dismiss();

					}

				});
			}

			alert.show();

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Handles a forced logout; it does nothing while another alert is showing.
	 */
	private void ShowLogout(long MessageID) {
		
		if (alert != null && alert.isShowing()) {
			return;
		}
		
		final EChatMessage msg = ChatMessage.getInstance(this).getItem(
				MessageID);

		// With no stored message or an empty body there is nothing to show, so the user goes
		// straight to LogonActivity and this activity finishes.
		if(msg == null||TextUtils.isEmpty(msg.Body)){
			
			Helper.Debug(TAG, "没有消息直接退出" + MessageID);
			Intent intent = new Intent(this, LogonActivity.class);
			intent.putExtra("callback", 1);
			
			startActivityForResult(intent, 1005);
			
			finish();
			return;
		}
		
		// Stored user data, UserID included, is cleared before the dialog appears. Whichever
		// button is chosen, the next start of this activity therefore goes to logon.
		user_shp.edit().clear().commit();

		alert = Alert.create(this, "下线通知", "", true);
		alert.setContent(Html.fromHtml(msg.Body));
		alert.setLeftButtonText("退出");
		alert.setLeftButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
				finish();

			}
		});

		alert.setRightButtonText("重新登录");
		alert.setRightButtonOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				alert.dismiss();
				Intent intent = new Intent(MainActivity.this, LogonActivity.class);
				intent.putExtra("callback", 1);
				
				// LogonActivity gets callback=1, and this activity finishes right after starting
				// it.
				startActivityForResult(intent, 1005);
				finish();
			}
		});
		
		// Non-cancelable, so one of the two buttons must be chosen.
		alert.setCancelable(false);

		alert.show();
	}
	
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		loading = new LoadingDialog(this);
		loading.setlayoutId(R.layout.tips_loading_small);

		
		
		MobclickAgent.setDebugMode(false);
	    MobclickAgent.openActivityDurationTrack(false);
	    MobclickAgent.updateOnlineConfig(this);
	    
		user_shp = getSharedPreferences("UserInfo",
				Context.MODE_PRIVATE);

		app = (MyApplication) getApplication();

		// UserID is 0 when nothing is stored; that value goes to the application and the heartbeat
		// service before the login check below.
		app.setUserID(user_shp.getInt("UserID", 0));
		// The heartbeat is started with an interval argument of 600 whether or not a user is
		// logged in.
		PollingUtils.startPollingService(this,
				app.getUserID(), 600, HeartbeatService.class,
				HeartbeatService.class.getName());
		// A UserID of 0 or less means no logged-in user. Logon opens and this activity finishes
		// without building the menus or registering the receiver.
		if (user_shp.getInt("UserID", 0)<=0) {

			Intent intent = new Intent(this, LogonActivity.class);
			startActivity(intent);

			ShowWelcome();
			finish();
		} else {
			
			
			Init();
			ShowWelcome();
			

			// Because a broadcast permission is passed, only senders holding the permission from
			// Manifest reach mBroadcastReceiver.
			IntentFilter myIntentFilter = new IntentFilter();
			myIntentFilter.addAction("com.mellatra.HOME_RECEIVE");
			registerReceiver(mBroadcastReceiver, myIntentFilter,
					Manifest.permission.MIPUSH_RECEIVE, null);
			
			// A launch intent carrying Method 2201 shows the notice for its MsgID at once.
			int _Method = getIntent().getIntExtra("Method", 0);
			switch (_Method) {
			case 2201:
				ShowNotice(getIntent().getLongExtra("MsgID", 0));
				break;
			}
			// drop home fragments left over from a previous instance
			if(getSupportFragmentManager().getFragments()!=null)
			{
				try{
					// Each matching fragment is removed in its own committed transaction; an
					// exception during the loop is printed and stops the remaining removals.
					for (Fragment f : getSupportFragmentManager().getFragments()) {
						if (f instanceof FragmentMain || 
								f instanceof FragmentRight ||
								f instanceof FragmentTaskFreeDashboard ||
								f instanceof FragmentEntOrder ||
								f instanceof FragmentTaskList) {
							FragmentTransaction ft =  getSupportFragmentManager().beginTransaction();
							ft.remove(f);
							ft.commit();
						}
					}
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				
	
			}
		}
	}
	/**
	 * Acts only on the "method" extra 1011, building a share panel from the title, content and url
	 * extras and opening it over this activity; other values are only logged.
	 */
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {


		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			int method = intent.getIntExtra("method", 0);
			Log.d(TAG, action + "=" + method);
			switch(method) {
				case 1011:
					String title = intent.getStringExtra("title");
					String txt = intent.getStringExtra("content");
					String url = intent.getStringExtra("url");
					UMSocialService mController = ShareUtils.getUMSocialService(MainActivity.this, title,txt,url,0);

					mController.openShare(MainActivity.this, false);
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(mBroadcastReceiver);
		} catch (IllegalArgumentException e) {
			// not registered when the user was sent to logon in onCreate
		}
		if (loading != null && loading.isShowing())
			loading.dismiss();
		if (alert != null && alert.isShowing())
			alert.dismiss();
		// The handler keys are cleared after super.onDestroy. app is assigned in onCreate before
		// the login check, so it is set even on the logon path.
		super.onDestroy();
		app.removeHandler(Define.HANDLER_TASK, 1);
		app.removeHandler(Define.HANDLER_HOME, 1);
		app.removeHandler(Define.HANDLER_MESSAGE, 1);

	}

	

	@Override
	public void onPause() {

		super.onPause();

		MobclickAgent.onPause(this);
		
		// Stops only the message polling started in onResume; the heartbeat service started in
		// onCreate is not stopped here.
		PollingUtils.stopPollingService(this,
				PollingService.class, PollingService.class.getName());
		
	}

	@Override
	public void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);
		
		
		Helper.Debug("Main", "启动轮循");
		// Message polling is started with an interval argument of 20, restarting on every resume.
		PollingUtils.startPollingService(this,
				app.getUserID(), 20, PollingService.class,
				PollingService.class.getName());

		// Each handler is registered with the argument 1, and onDestroy removes the same key and
		// argument pairs.
		app.setHandler(Define.HANDLER_TASK, 1, handler);
		app.setHandler(Define.HANDLER_HOME, 1, homeHandler);
		app.setHandler(Define.HANDLER_MESSAGE, 1, chatHandler);


	}


	/**
	 * Builds both menus before setting the content layout, then runs the version check with
	 * message id 0.
	 */
	private void Init() {
		
		initSlidingMenu();
		setContentView(R.layout.lawyer_main);


		showUpdate(0);
	}
	/**
	 * Registers six pages: ids 1 to 5 plus Define.PAGE_ABOUT. Pages 2 to 4 are web views whose URL
	 * is the client base URL plus a path, set in their onCreate so the URL is applied each time
	 * the fragment is created.
	 */
	private void initSlidingMenu()
	{
		final String url = Config.getClientUrl();
		fragments.add(new EFragment(1, new FragmentMain()));
		fragments.add(new EFragment(2,new FragmentWebView(){
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				SetUrl(url + "guide");
			}
		}));
		fragments.add(new EFragment(3,new FragmentWebView(){
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				SetUrl(url + "serviceterms");
			}
		}));
		fragments.add(new EFragment(4,new FragmentWebView(){
			@Override
			public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);
				SetUrl(url + "contactus");
			}
		}));
		fragments.add(new EFragment(5,new FragmentSetting()));
		fragments.add(new EFragment(Define.PAGE_ABOUT,new FragmentAbout()));
		
		// The adapter puts the selected page into R.id.content_frame.
		FragmentTab = new SlidingMenuFragmentTabAdapter(this, fragments,R.id.content_frame);
		setBehindContentView(R.layout.main_left_layout);

		FragmentTransaction lft = getSupportFragmentManager().beginTransaction();
		leftFrag = new LeftSlidingMenuFragment();
		lft.replace(R.id.main_left_fragment, leftFrag);
		lft.commit();

		menu = getSlidingMenu();
		// LEFT_RIGHT turns on both the left menu and the secondary right menu configured below.
		menu.setMode(SlidingMenu.LEFT_RIGHT);
		menu.setBehindOffsetRes(R.dimen.lawyer_left_menu_width);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setFadeEnabled(true);
		// The menu behind scrolls at a third of the distance the content above moves.
		menu.setBehindScrollScale(0.333f);
		menu.setSecondaryMenu(R.layout.main_right_layout);
		menu.setRightBehindWidthRes(R.dimen.lawyer_right_menu_width);
		FragmentTransaction rft = getSupportFragmentManager().beginTransaction();
		fragmentRight = new FragmentRight();
		rft.replace(R.id.main_right_fragment, fragmentRight);
		rft.commit();
		
		// onOpened uses this to reload the right fragment whenever the right menu opens.
		menu.setOnOpenedListener(this);
		
		
	}

	/**
	 * Does nothing before initSlidingMenu has created fragmentRight.
	 */
	public void switchRightPage(int id){
		if(fragmentRight != null){
			fragmentRight.navigate(id);
		}
	}
	private void ShowWelcome() {

	}

	public void showUpdate(long MessageID) {
		EAppInfo appinfo = AppInfo.getInstance(this).getItem();
		String InstallChannel = app.getMetaData("InstallChannel");
		int versionCode = Fetch.getPackageInfo(this).versionCode;
		
		// An installed versionCode at or below DeprecatedVer shows the deprecation prompt. For
		// example, versionCode 12 with DeprecatedVer 12 is deprecated, while 13 goes on to the
		// normal update check, which is skipped when the InstallChannel metadata contains the
		// tested marker.
		if (versionCode <= appinfo.DeprecatedVer) {
			Helper.Debug(TAG, "版本过期");
			UpdateManager.getInstance(this).showDeprecated(appinfo, app.getUpdateInfo());
		} else if (!InstallChannel.contains("XiaoMi")) {
			Helper.Debug(TAG, "检查更新");
			UpdateManager.getInstance(this).checkUpdate(app.getUpdateInfo(),
					false, false);
		}
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * Uses menu, so it works only after initSlidingMenu has run.
	 */
	public void setSlideDirection(int touchAllowedDirection) {
		menu.setTouchAllowedDirection(touchAllowedDirection);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	        super.onSaveInstanceState(outState);
	    }
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        Fetch.Debug(TAG, "恢复状态");
    }
	
	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		Log.d(TAG, "onAttachFragment = " + fragment.getClass().getSimpleName());
	}


	long waitTime = 2000;
	long touchTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (menu.isMenuShowing())
				menu.showContent();
			else {
				// a second back press within waitTime sends the app to the background
				long currentTime = System.currentTimeMillis();
				// With waitTime 2000, presses at 10000 and 11500 ms send the task back. Presses at
				// 10000 and 12000 ms only show the toast again and restart the window.
				if ((currentTime - touchTime) >= waitTime) {
					Toast.makeText(this, "再按一次返回桌面", Toast.LENGTH_SHORT).show();
					touchTime = currentTime;
				} else {
					moveTaskToBack(true);
				}
			}



			// Back is never passed to super.onKeyDown, so the default back handling does not run
			// from this method.
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows or hides the loading dialog. A null or empty message keeps the current text, a show
	 * while already visible does nothing, and any exception is printed.
	 */
	public void ShowLoading(boolean show, String message) {
		try {
			if (show) {
				if (!TextUtils.isEmpty(message))
					loading.setText(message);
				
				if(!loading.isShowing())
				loading.show();

			} else {
				if (loading != null) {
					if (loading.isShowing())
						loading.dismiss();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	

	static class ChatHandler extends Handler {
		WeakReference<MainActivity> mActivity;

		ChatHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			Bundle bun = msg.getData();

			if (bun.get("Method") != null) {
				int Method = bun.getInt("Method");

			}
		}
	}
	
	static class HomeHandler extends Handler {
		WeakReference<MainActivity> mActivity;

		HomeHandler(MainActivity activity) {
			mActivity = new WeakReference<MainActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			// Once the activity has been collected, the message is dropped.
			MainActivity activity = mActivity.get();
			if (activity == null)
				return;

			Bundle bun = msg.getData();

			if (bun.get("Method") != null) {
				int Method = bun.getInt("Method");
				// MessageID is 0 when the sender omits it.
				long MessageID = bun.getLong("MessageID", 0);
				Helper.Debug("MainActivity", "收到消息" + Method);
				switch (Method) {
				
				case 2201:
					activity.ShowNotice(MessageID);
					break;

				// Goes to logon without clearing stored user data, unlike the dialog branch of
				// ShowLogout.
				case 1006:
					Intent intent = new Intent(activity, LogonActivity.class);
					
					activity.startActivity(intent);
					activity.finish();
					break;
				case Define.MSG_LOGOUT:
					activity.ShowLogout(MessageID);
					break;
				case 1009:
					activity.showUpdate(MessageID);
					break;
				case 2005:
					activity.finish();
					break;
				}
			}
		}
	}



	/**
	 * Target type for parsing the getinfo response in LoadRemoteUserInfo; each part is checked for
	 * null there before use.
	 */
	class AllInfo {
		private ELawyer Lawyer;
		private EUserInfo UserInfo;
		private ELawfirm LawFirm;

		public ELawyer getLawyer() {
			return Lawyer;
		}

		public void setLawyer(ELawyer lawyer) {
			Lawyer = lawyer;
		}

		public EUserInfo getUserInfo() {
			return UserInfo;
		}

		public void setUserInfo(EUserInfo userInfo) {
			UserInfo = userInfo;
		}

		public ELawfirm getLawFirm() {
			return LawFirm;
		}

		public void setLawFirm(ELawfirm lawFirm) {
			LawFirm = lawFirm;
		}


	}

	/**
	 * Posts userid and method=getinfo to the lawyer API. On success it stores the returned lawyer
	 * and user records locally and the lawyer in the application. It then forwards the response to
	 * the caller's handler even when parsing threw.
	 */
	public void LoadRemoteUserInfo(final ResponseHandler handler) {

		RequestParams data = new RequestParams();
		data.put("userid", app.getUserID());
		data.put("method", "getinfo");
		HttpUtils.getInstance(this).post("", Config.getApi("lawyer"),
				data, true, new ResponseHandler() {

					@Override
					public void onSuccess(Response response,
							String responseBody) {
						try {
							AllInfo data = JsonUtils.fromJson(responseBody,
									AllInfo.class);
							if (data.getLawyer() != null) {

								Lawyer.getInstance(MainActivity.this).Insert(
										data.getLawyer());
								app.setLawyerInfo(data.getLawyer());
							}
							if (data.getUserInfo() != null) {
								UserInfo.getInstance(MainActivity.this).Insert(
										data.getUserInfo());
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.onSuccess(response, responseBody);
					}
				});
	}
	@Override
	public void onOpened() {
		Log.d(TAG, "Opened" + menu.getCurrentItem());
		
		// In SlidingMenu, current item 2 is the secondary (right) menu; only its opening reloads
		// the right fragment at its current position.
		if(menu.getCurrentItem() == 2){
			fragmentRight.reload(fragmentRight.getPosition());
		}
	}


}
