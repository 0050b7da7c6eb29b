/*
 * Handles MiPush pushes for the app: onReceiveMessage parses each pushed JSON body into an
 * EChatMessage, fetches the full record on a background thread, then routes it by DataType to
 * system, task, friend or chat handlers. Each handler stores data where needed and picks how to
 * surface it. A notified message starts the target screen directly; otherwise a TopToast banner
 * with a vibration is shown. Each handler then posts a Bundle or model to one of the MyApplication
 * handlers. The context, app, chatMessage and task fields are filled on receipt and shared by
 * every handler and inner task. onCommandResult logs SDK command outcomes and retries a failed
 * alias set with a delay.
 */
package com.mellatra.lawyer.law;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;

import com.mellatra.Define;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.account.MyInfoActivity;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.bll.UserInfo;
import com.mellatra.bll.UserOrg;
import com.mellatra.im.DialogActivity;
import com.mellatra.lawshop.ConsultDialogActivity;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.lawyer.law.task.TaskDialogActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Fetch;
import com.mellatra.widget.TopToast;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageReceiver extends PushMessageReceiver {
	private static final String TAG = MessageReceiver.class.getSimpleName();
	/**
	 * These four fields are assigned at the top of each onReceiveMessage call and read later by
	 * the Analyze methods and the inner AsyncTasks; onCommandResult fills app and context itself
	 * when they are still null.
	 */
	private Context context;
	private ChatMessage chatMessage;
	private MyApplication app;
	private Task task;
	private GetTaskTask getTaskTask;
	/**
	 * Counts delayed alias retries; reSetAlias stops scheduling once it exceeds 5, and a
	 * successful set-alias result resets it to 0.
	 */
	private int reSetAliasNum=0;
	/**
	 * Entry point for each push; runs on the thread the SDK calls it on, so the network lookup is
	 * handed to GetMessageTask rather than done here.
	 */
	@Override
	public void onReceiveMessage(Context context, MiPushMessage message) {
		this.context = context;
		chatMessage = ChatMessage.getInstance(context);
		task = Task.getInstance(context);
		this.app = (MyApplication) context.getApplicationContext();
		Log.v(TAG, "onReceiveMessage is called. " + message.toString());
		Log.v(TAG, message.getContent());
		// If the content is not valid JSON the exception is printed, model stays null and the
		// message is dropped at the null check below.
		EChatMessage model = null;
		try {
			model = new EChatMessage(new JSONObject(message.getContent()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (model != null) {
			// 当时消息的时候判断是否超长
			model.IsLongText = true;
			// The flag is set just before this test, so each parsed message goes through
			// GetMessageTask first.
			if (model.IsLongText) {
				new GetMessageTask().execute(message, model);
			} else {
				AnalyzeMessage(message, model);
			}
		}
	}

	/**
	 * Replaces the pushed message with the server copy looked up by MessageID, then analyzes it
	 * back on the main thread.
	 */
	class GetMessageTask extends AsyncTask<Object, Void, Boolean> {
		EChatMessage chatMsg;
		MiPushMessage message;

		@Override
		protected Boolean doInBackground(Object... params) {
			try {
				message = (MiPushMessage) params[0];
				chatMsg = (EChatMessage) params[1];
				EChatMessage tmp = chatMessage.getRemoteItem(chatMsg.MessageID);
				// A null lookup keeps the pushed model; an exception here also leaves whatever
				// chatMsg held, so analysis still proceeds.
				chatMsg = tmp != null ? tmp : chatMsg;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Always returns true, so onPostExecute runs AnalyzeMessage whatever happened in the
			// lookup.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			AnalyzeMessage(message, chatMsg);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}
	}

	private void AnalyzeMessage(MiPushMessage message, EChatMessage model) {
		// DataType chooses the handler: 4 system, 1 task, 3 friend, 2 or 5 chat; any other value
		// is ignored.
		switch (model.DataType) {
		case 4:
			// 系统消息单独处理
			AnalyzeSystemMessage(message, model);
			break;
		case 1:
			AnalyzeTaskMessage(message, model);
			break;
		case 3:
			// 检查消息的合法性
			if (app.getUserID() == model.ToUserID) {
				AnalyzeFriendMessage(message, model);
			}
			break;
		// Chat messages, like friend messages, are handled only when addressed to the logged-in
		// user.
		case 2:
		case 5:
			if (app.getUserID() == model.ToUserID) {
				AnalyzeChatMessage(message, model);
			}
			break;
		}
	}

	/**
	 * MsgType selects the action; types not listed here are ignored.
	 */
	private void AnalyzeSystemMessage(MiPushMessage message, EChatMessage model) {
		Fetch.Debug(TAG, "处理系统消息");
		switch (model.MsgType) {
		// For 1007 the main screen is brought up with NoLaunch, then the user is logged out and
		// the home handler is told via MSG_LOGOUT.
		case 1007:
			if (message.isNotified()) {
				Intent intent1 = new Intent(Intent.ACTION_MAIN);// "android.intent.action.MAIN"
				intent1.addCategory(Intent.CATEGORY_LAUNCHER);
				intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent1.putExtra("NoLaunch", true);
				intent1.setClass(context, MainActivity.class);
				context.startActivity(intent1);
			}
			// Logout runs before the home handler is messaged, so the handler sees the logged-out
			// state.
			app.Logout(0);
			Bundle bun1 = new Bundle();
			bun1.putInt("Method", Define.MSG_LOGOUT);
			bun1.putLong("MessageID", model.MessageID);
			app.SendMessage(Define.HANDLER_HOME, bun1);
			break;
		// 1009 only forwards the message id to the home handler.
		case 1009:
			Bundle bun2 = new Bundle();
			bun2.putInt("Method", 1009);
			bun2.putLong("MessageID", model.MessageID);
			app.SendMessage(Define.HANDLER_HOME, bun2);
			break;
		case 1102:
		case 1103:

			// 1102 and 1103 apply only to the logged-in user; the organization record is refreshed
			// on its own thread before any screen or banner is shown.
			if (model.ToUserID == app.getUserID()) {
				// 获取新负责律所的其他信息
				UserOrg.getInstance(context).getRemoteItemThread(
						app.getUserid());
				// Notified messages open the organization screen; otherwise a banner appears only
				// when HashData holds no "UserInfo" entry.
				if (message.isNotified()) {

					Intent intent3 = new Intent(Intent.ACTION_MAIN);
					intent3.addCategory(Intent.CATEGORY_LAUNCHER);
					intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent3.setClassName(context.getPackageName(),
							"com.mellatra.org.MyOrgActivity");
					context.startActivity(intent3);
				} else if (app.HashData.get("UserInfo") == null) {
					Intent intentTop = new Intent(Intent.ACTION_MAIN);
					intentTop.addCategory(Intent.CATEGORY_LAUNCHER);
					intentTop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intentTop.putExtra("Message", model.Body);
					intentTop.putExtra("Title", model.FromUserName);
					intentTop.putExtra("Icon", R.drawable.ic_launcher);
					intentTop.setClass(context, TopToast.class);
					intentTop.putExtra("className",
							"com.mellatra.org.MyOrgActivity");
					context.startActivity(intentTop);
					doVibrate();
				}
			}

			break;
		// 2007 starts a remote profile refresh; the screen or banner follows from
		// GetRemoteUserInfoTask.
		case 2007:
			getRemoteUserInfo(message, model);

			break;
		case 2201:
			if (message.isNotified()) {

				Intent intent5 = new Intent(Intent.ACTION_MAIN);
				intent5.addCategory(Intent.CATEGORY_LAUNCHER);
				intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent5.putExtra("MsgID", model.MessageID);
				intent5.putExtra("Method",
						2201);
				intent5.putExtra("NoLaunch", true);
				intent5.setClass(context, MainActivity.class);
				context.startActivity(intent5);
			} else {
				doVibrate();
			}
			// The home handler is messaged for 2201 whether or not the message was notified; the
			// notified path starts MainActivity and skips the vibration.
			Bundle bun3 = new Bundle();
			bun3.putInt("Method",
					2201);
			bun3.putLong("MsgID", model.MessageID);
			// The id is put under both MsgID and MessageID, so a reader of either key gets it.
			bun3.putLong("MessageID", model.MessageID);
			app.SendMessage(Define.HANDLER_HOME, bun3);

			break;
		}
	}

    /**
     * Fetches the current user's lawyer record in the background and, if found, opens or announces
     * the profile screen and signals USERINFO_CHANGE.
     */
    class GetRemoteUserInfoTask extends AsyncTask<Void, Void, Boolean> {
    	MiPushMessage message;
    	EChatMessage model ;
    	public GetRemoteUserInfoTask(MiPushMessage message,EChatMessage model){
    		this.message=message;
    		this.model = model;
    	}
        @Override
        protected Boolean doInBackground(Void... params) {
        	boolean isOrient = false;
        	try
        	{
        		Lawyer lobj = Lawyer.getInstance(context);
        		// Success means only that the remote lookup returned a record; an exception counts
        		// as failure and nothing is shown.
        		if (lobj.getRemoteItem(app.getUserID()) != null) {
        			isOrient = true;
        		}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
            return isOrient;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
        	// Clearing the field lets getRemoteUserInfo start a new request.
        	getRemoteUserInfoTask= null;
        	if (success) {
        		if (message.isNotified()) {
					Intent intent4 = new Intent(Intent.ACTION_MAIN);
					intent4.addCategory(Intent.CATEGORY_LAUNCHER);
					intent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent4.putExtra("NoLaunch", true);
					intent4.setClass(context, MyInfoActivity.class);
					context.startActivity(intent4);
					// In the notified case USERINFO_CHANGE is sent once right away below and again
					// 2000 ms later from this Handler.
					new Handler().postDelayed(new Runnable() {

						@Override
						public void run() {
							app.SendMessage(Define.HANDLER_HOME,
									Define.USERINFO_CHANGE); 
						}
					}, 2000);
				} else {

					if (app.HashData.get("UserInfo") == null) {
						Intent intentTop = new Intent(Intent.ACTION_MAIN);
						intentTop.addCategory(Intent.CATEGORY_LAUNCHER);
						intentTop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						intentTop.putExtra("Message", model.Body);
						intentTop.putExtra("Title", model.FromUserName);
						intentTop.putExtra("Icon", R.drawable.ic_launcher);
						intentTop.setClass(context, TopToast.class);
						intentTop.putExtra("className",
								MyInfoActivity.class.getName());
						context.startActivity(intentTop);
					}
				}
				// Both the notified and banner paths vibrate and send USERINFO_CHANGE immediately.
				doVibrate();
				app.SendMessage(Define.HANDLER_HOME,
						Define.USERINFO_CHANGE);
        	} 
        }

        @Override
        protected void onCancelled() {
            // Cancellation also releases the single-request guard.
            getRemoteUserInfoTask = null; 
        }
    }
    
    GetRemoteUserInfoTask getRemoteUserInfoTask = null;
    
	
    /**
     * Runs at most one refresh at a time; a 2007 that arrives while one is in flight is dropped,
     * not queued.
     */
    public void getRemoteUserInfo(MiPushMessage message,EChatMessage model) {
        if (getRemoteUserInfoTask != null) {
            return;
        }
        getRemoteUserInfoTask = new GetRemoteUserInfoTask(message,model);
        getRemoteUserInfoTask.execute();
    }

	/**
	 * The message is stored before any type check, so every friend message is kept even when
	 * nothing is shown.
	 */
	private void AnalyzeFriendMessage(MiPushMessage message, EChatMessage model) {
		chatMessage.Insert(model);
		int _UserID = 0;
		try {
			switch (model.MsgType) {
			case 1101:
			case 1102:
			case 1103:
				// For 1101 to 1103 the request is processed only when Data is present; a missing
				// id key throws JSONException, which ends the method after Friend.RequestMessage
				// has already run.
				if (model.Data != null) {
					Friend.RequestMessage(context, model);
					// 解析消息发起人的ID
					if (model.MsgType == 1101) {
						// 1101 carries the requester under UserID; 1102 and 1103 carry it under
						// PeerUserID.
						_UserID = model.Data.getInt("UserID");
					} else {
						_UserID = model.Data.getInt("PeerUserID");
					}
					if (message.isNotified()) {
						Intent intent3 = new Intent(Intent.ACTION_MAIN);
						intent3.addCategory(Intent.CATEGORY_LAUNCHER);
						intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						intent3.putExtra("UserID", _UserID);
						intent3.setClass(context, ChatFriendNewActivity.class);
						context.startActivity(intent3);
					} else if (app.HashData.get("NewFriend") == null) {
						Intent intentTop = new Intent(Intent.ACTION_MAIN);
						intentTop.addCategory(Intent.CATEGORY_LAUNCHER);
						intentTop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						intentTop.putExtra("Message", model.Body);
						intentTop.putExtra("Title", model.FromUserName);
						intentTop.putExtra("Icon", R.drawable.ic_launcher);
						intentTop.setClass(context, TopToast.class);
						intentTop.putExtra("className",
								ChatFriendNewActivity.class.getName());
						context.startActivity(intentTop);
						doVibrate();
					}
					// The friend list is told to refresh in every path of this branch.
					app.SendMessage(Define.HANDLER_FRIEND,
							Define.DATA_CHANGE);
				}
				break;
			// 1104 shows a banner whenever the message is not notified, with no HashData check.
			case 1104:
		        if (message.isNotified()) {
					Intent intent4 = new Intent(Intent.ACTION_MAIN);
					intent4.addCategory(Intent.CATEGORY_LAUNCHER);
					intent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent4.putExtra("MsgID", model.MessageID);
					intent4.putExtra("Method", model.MsgType);
					intent4.putExtra("NoLaunch", true);
					intent4.setClass(context, MainActivity.class);
					context.startActivity(intent4);
				} else {
					Intent intent2 = new Intent(Intent.ACTION_MAIN);
					intent2.addCategory(Intent.CATEGORY_LAUNCHER);
					intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent2.putExtra("Message", model.Body);
					intent2.putExtra("Title", model.Title);
					intent2.putExtra("Icon", R.drawable.ic_launcher);
					intent2.setClass(context, TopToast.class);
					intent2.putExtra("className",
							"com.mellatra.plugin.gift.ReceiveActivity");
					intent2.putExtra("plugin", "com.mellatra.plugin.client");
					// For user 42 the entry becomes the API base URL followed by
					// "gift?method=getitems&TargetID=42".
					final String str2 = "?method=getitems&TargetID="
							+ app.getUserID();
					intent2.putExtra("entry", Config.getApiUrl() + "gift"+str2);
					intent2.putExtra("avatarUri", com.mellatra.Config.getAvatarUri());
					context.startActivity(intent2);
					doVibrate();
				}
		        // The home handler is told about 1104 in both paths.
		        Bundle bun10 = new Bundle();
				bun10.putInt("Method", model.MsgType);
				bun10.putLong("MsgID", model.MessageID);
				bun10.putLong("MessageID", model.MessageID);
				app.SendMessage(Define.HANDLER_HOME, bun10);
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * MsgType picks the branch: 3001 or 3002 new order, 1202 status change, and otherwise a task
	 * chat message for the current user.
	 */
	private void AnalyzeTaskMessage(MiPushMessage message, EChatMessage model) {
		Fetch.Debug(TAG, "进入任务处理模块");
		if (model.MsgType == 3001
				|| model.MsgType == 3002) {
			Fetch.Debug(TAG, "开始处理新单消息" + app.getReceiving());
			// For new orders ItemID is the task id used in every intent and Bundle below.
			int TaskID = model.ItemID;
			// fast_accepted is set on both the direct intent and the banner Bundle.
			if (message.isNotified()) {
				Intent intent2 = new Intent(Intent.ACTION_MAIN);
				intent2.addCategory(Intent.CATEGORY_LAUNCHER);
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.putExtra("TaskID", TaskID);
				intent2.putExtra("NoLaunch", true);
				intent2.putExtra("fast_accepted", true);
				intent2.setClass(context, TaskDetailsActivity.class);
				context.startActivity(intent2);
				Fetch.Debug(TAG, "启动主界面");
				// 准备接单
			} else {
				// When another app is in front no banner is shown and there is no vibration.
				if (isTopActivity(context)) {
					Object obj = app.HashData.get("TaskTag");
					// The match is an exact test on the decimal TaskID. For example, TaskID
					// 1234 is treated as already shown when TaskTag is "1234", and no
					// toast appears.
					if (obj == null
							|| !String.format("%1$s", TaskID)
									.equals(obj.toString())) {
						Intent intentTop = new Intent(Intent.ACTION_MAIN);
						intentTop.addCategory(Intent.CATEGORY_LAUNCHER);
						intentTop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						intentTop.putExtra("Title", "新订单提醒 " + model.Title);
						intentTop.putExtra("Message", model.Body);
						intentTop.putExtra("Icon", R.drawable.ic_launcher);
						intentTop.setClass(context, TopToast.class);
						intentTop.putExtra("className",
								TaskDetailsActivity.class.getName());
						Bundle bun1 = new Bundle();
						bun1.putInt("TaskID", TaskID);
						bun1.putBoolean("fast_accepted", true);
						intentTop.putExtras(bun1);
						context.startActivity(intentTop);
						doVibrate();
					}
				}
			}
			// TaskID 0 sends method 3001 for either type; TaskID 15 sends it only for 3001, so a
			// 3002 with TaskID 15 sends nothing to the task handler.
			if (TaskID < 1) {
				Bundle bun = new Bundle();
				bun.putInt("Method", 3001);
				bun.putInt("TaskID", TaskID);
				app.SendMessage(Define.HANDLER_TASK, bun);
			} else {
				if (model.MsgType == 3001) {
					Bundle bun = new Bundle();
					bun.putInt("Method", 3001);
					bun.putInt("TaskID", TaskID);
					app.SendMessage(Define.HANDLER_TASK, bun);
				}
			}
		} else if (model.MsgType == 1202) {
			// A 1202 needs Data with an integer Status; if reading it throws, Status stays -1 and
			// no update is made.
			Fetch.Debug(TAG, "更新任务状态");
			int Status = -1;
			try {
				Status = model.Data.getInt("Status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Both a positive ItemID and a read Status are required, e.g. ItemID 8 with Status 2
			// updates task 8.
			if (model.ItemID > 0 && Status != -1) {
				ETaskInfo eobj = new ETaskInfo();
				eobj.TaskID = model.ItemID;
				eobj.Status = Status;
				// Only the Status column is written locally, then the task handler reloads from
				// local data with the id under both TaskID and ItemID.
				task.Update(eobj, "", "Status", "");
				Bundle bundle = new Bundle();
				bundle.putInt("Method", Define.TASK_RELOAD_LOCAL);
				bundle.putInt("TaskID", eobj.TaskID);
				bundle.putInt("ItemID", eobj.TaskID);
				app.SendMessage(Define.HANDLER_TASK, bundle);
				Fetch.Debug(TAG, "通知更新任务状态 " + eobj.TaskID + "_" + Status);
			}
		} else if (model.ToUserID == app.getUserID()) {
			// Task chat messages are stored first and always forwarded to the message handler at
			// the end.
			chatMessage.Insert(model);
			if (message.isNotified()) {
				Intent intent3 = new Intent(Intent.ACTION_MAIN);
				intent3.addCategory(Intent.CATEGORY_LAUNCHER);
				intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				// The opened dialog and the new-message flag are both keyed by GroupID.
				intent3.putExtra("TaskID", model.GroupID);
				intent3.putExtra("PageIndex", 1);
				intent3.setClass(context, TaskDialogActivity.class);
				context.startActivity(intent3);
				task.SetNewMsg(model.GroupID, 1);
			} else {
				if (isTopActivity(context)) {
					Object obj = app.HashData.get("TaskTag");
					// The banner is suppressed when TaskTag equals the message's ItemID.
					if (obj == null
							|| !String
									.format("%1$s", model.ItemID)
									.equals(obj.toString())) {
						Intent intentTop = new Intent(Intent.ACTION_MAIN);
						intentTop.addCategory(Intent.CATEGORY_LAUNCHER);
						intentTop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_NEW_TASK);
						intentTop.putExtra("Message", model.Body);
						intentTop.putExtra("Title", model.FromUserName);
						intentTop.putExtra("Icon",
								com.mellatra.Config.getUserFaceUrl(model.FromUserID));
						intentTop.setClass(context, TopToast.class);
						intentTop.putExtra("className",
								TaskDialogActivity.class.getName());
						Bundle bundle = new Bundle();
						bundle.putInt("TaskID", model.GroupID);
						bundle.putInt("PageIndex", 1);
						intentTop.putExtras(bundle);
						context.startActivity(intentTop);
						doVibrate();
						task.SetNewMsg(model.GroupID, 1);
						app.SendMessage(Define.HANDLER_TASK,
								Define.TASK_RELOAD_LOCAL);
					}
				}
			}
			// This forward happens whether or not a screen or banner was shown.
			app.SendMessage(Define.HANDLER_MESSAGE, model);
		}
	}
    /**
     * Loads a task by id from the server and then marks it, stores it and shows it; execute must
     * be given the task id as its Integer argument.
     */
    public class GetTaskTask extends AsyncTask<Integer, Void, Boolean> {
    	private MiPushMessage message;
    	ETaskInfo model=null;
    	int TaskID=0;
        /**
         * Only the push message is kept; the task itself comes from the remote lookup.
         */
        public GetTaskTask(MiPushMessage message,EChatMessage msg) {
            this.message = message;
        }

    	@Override
		protected Boolean doInBackground(Integer... params) {
			// A null remote result makes success false and onPostExecute does nothing beyond
			// clearing the field.
			TaskID = params[0];
			model = task.getRemoteItem(TaskID);
			return model != null ? true : false;
		}

        @Override
        protected void onPostExecute(final Boolean success) {
        	getTaskTask = null;
            if (success) {
            	boolean isOrient = false;
            	// A task owned by the logged-in lawyer gets its new-message flag set; any other
            	// task is inserted under "NewTask".
            	if (model.OwnerLawyerID == app.getUserID()) {
            		isOrient = true;
            	} 
    			if(isOrient){
    				task.SetNewMsg(model.TaskID, 1);
    			}else{
    				task.Insert("NewTask", model);
    			}
            	// Notified messages open MainActivity with the task id and send 3001 to the task
            	// handler.
            	if (message.isNotified()) {
					Intent intent4 = new Intent(Intent.ACTION_MAIN);
					intent4.addCategory(Intent.CATEGORY_LAUNCHER);
					intent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intent4.putExtra("TaskID", TaskID);
					intent4.putExtra("NoLaunch", true);
					intent4.setClass(context, MainActivity.class);
					context.startActivity(intent4);
					Fetch.Debug(TAG, "启动主界面");
					app.SendMessage(Define.HANDLER_TASK, 3001);
				} else {
					if (isTopActivity(context)) {
						// In the foreground an owned task triggers TASK_RELOAD and any other
						// triggers 3001, before the TaskTag check decides on a banner.
						if (isOrient) {
							app.SendMessage(Define.HANDLER_TASK, Define.TASK_RELOAD);
						} else {
							app.SendMessage(Define.HANDLER_TASK, 3001);
						}
						Object obj = app.HashData.get("TaskTag");
						if (obj == null
								|| !String.format("%1$s", TaskID).equals(obj.toString())) {
							Intent intentTop = new Intent(Intent.ACTION_MAIN);
							intentTop.addCategory(Intent.CATEGORY_LAUNCHER);
							intentTop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_NEW_TASK);
							intentTop.putExtra("Title", "新订单提醒    " + model.TaskName);
							intentTop.putExtra("Message", model.Descriptions);
							intentTop.putExtra("Icon", R.drawable.ic_launcher);
							intentTop.setClass(context, TopToast.class);
							intentTop.putExtra("className",
									TaskDetailsActivity.class.getName());
							Bundle bun = new Bundle();
							bun.putInt("TaskID", TaskID);
							intentTop.putExtras(bun);
							context.startActivity(intentTop);
							doVibrate();
						}
					}
				}
            }
        }

        @Override
        protected void onCancelled() {
        	getTaskTask = null;
        }
    }
	/**
	 * Stores the chat message, picks the dialog screen, opens it or shows a banner, then forwards
	 * the model.
	 */
	private void AnalyzeChatMessage(MiPushMessage message, EChatMessage model) {
		chatMessage.Insert(model);
		Class<?> cls = DialogActivity.class;
		// DataType 5 opens the consultation dialog; 2 uses the plain dialog.
		if (model.DataType == 5) {
			cls = ConsultDialogActivity.class;
		}
		// The direct intent and the banner Bundle carry the same five keys so either route opens
		// the same conversation.
		if (message.isNotified()) {
			Intent intent2 = new Intent(Intent.ACTION_MAIN);
			intent2.addCategory(Intent.CATEGORY_LAUNCHER);
			intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			intent2.putExtra("DestUserID", model.FromUserID);
			intent2.putExtra("DestUserName", model.FromUserName);
			intent2.putExtra("GroupID", model.GroupID);
			intent2.putExtra("ItemID", model.ItemID);
			intent2.putExtra("DataType", model.DataType);
			intent2.setClass(context, cls);
			context.startActivity(intent2);
		} else {
			if (isTopActivity(context)) {
				Object obj = app.HashData.get("ChatTag");
				// The four ids are joined with no separator. For example, FromUserID 12, GroupID
				// 0, DataType 2 and ItemID 7 give "12027", which is then compared with
				// ChatTag.
				if (obj == null
						|| !String
								.format("%1$s%2$s%3$s%4$s", model.FromUserID,
										model.GroupID, model.DataType,
										model.ItemID).equals(obj.toString())) {
					Intent intentTop = new Intent(Intent.ACTION_MAIN);
					intentTop.addCategory(Intent.CATEGORY_LAUNCHER);
					intentTop.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
							| Intent.FLAG_ACTIVITY_NEW_TASK);
					intentTop.putExtra("Message", model.Body);
					intentTop.putExtra("Title", model.FromUserName);
					intentTop.putExtra("Icon", com.mellatra.Config.getUserFaceUrl(model.FromUserID));
					intentTop.setClass(context, TopToast.class);
					intentTop.putExtra("className", cls.getName());
					Bundle bun = new Bundle();
					bun.putInt("DestUserID", model.FromUserID);
					bun.putString("DestUserName", model.FromUserName);
					bun.putInt("GroupID", model.GroupID);
					bun.putInt("DataType", model.DataType);
					bun.putInt("ItemID", model.ItemID);
					intentTop.putExtras(bun);
					context.startActivity(intentTop);
					doVibrate();
				}
			}
		}
		// The message handler is told in every path, including when the app is in the background.
		app.SendMessage(Define.HANDLER_MESSAGE, model);
	}

	/**
	 * Retries setting the alias 5000 ms later; the Runnable reads the context field, which
	 * onCommandResult fills before calling here.
	 */
	private void reSetAlias(final String userid){
	   // A null alias is not retried; counter values 0 to 5 still schedule a retry, 6 and above do
	   // not.
	   if(userid==null||reSetAliasNum>5)return;
	   Log.d(TAG, "重新设置别名"+userid);
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				MiPushClient.setAlias(context, userid, null);
				// The counter rises when the delayed call runs, not when it is scheduled, so
				// failures arriving within the 5 s window can each schedule one.
				reSetAliasNum = reSetAliasNum+1;
			}
		}, 5000);
	}
	
	/**
	 * Each SDK command result is turned into a log line; register and alias results also update
	 * app state.
	 */
	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		Log.v(TAG, "onCommandResult is called. " + message.toString());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// Missing arguments yield null rather than an index error.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);
		String log;
		if ("register".equals(command)) {
			if (message.getResultCode() == 0L) {
				// This instance may not have received a push yet, so app is taken from the context
				// here.
				if (app == null)
					app = (MyApplication) context.getApplicationContext();
				try {
					app.setRegid(cmdArg1);
					Log.d(TAG, "开始注册用户资料");
					// The registration id goes to the server through one of two calls, chosen by
					// isNewVersion, one given getUserid and the other getUserID; exceptions are
					// only logged.
					if (app.isNewVersion()) {
						UserInfo.SendInfoToServer(context, app.getUserid(),
								cmdArg1);
					} else {
						UserInfo.SendInfoThread(context, app.getUserID(),
								cmdArg1);
					}
				} catch (Exception e) {
					Log.d(TAG, String.valueOf(e.getMessage()));
					e.printStackTrace();
				}
				log = "注册成功";
			} else {
				log = "注册失败";
			}
		} else if ("set-alias".equals(command)) {
			if (message.getResultCode() == 0L) {
				log = "别名设置成功 " + cmdArg1;
				// A success resets the retry counter so later failures get the full retry
				// allowance again.
				reSetAliasNum = 0;
			} else {
				log = "别名设置失败 " + message.getReason();
				// reSetAlias's delayed Runnable needs the context field, which is null if no push
				// has arrived yet.
				if (this.context == null)
					this.context = context;
				reSetAlias(cmdArg1);
			}
		} else if ("unset-alias".equals(command)) {
			if (app == null)
				app = (MyApplication) context.getApplicationContext();
			// Logout(1006) runs before the result code is checked, so it happens on success and
			// failure alike.
			app.Logout(1006);
			if (message.getResultCode() == 0L) {
				log = "别名注消成功 " + cmdArg1;
			} else {
				log = "别名注消失败 " + message.getReason();
			}
		} else if ("subscribe-topic".equals(command)) {
			if (message.getResultCode() == 0L) {
				log = "标签设置成功 " + cmdArg1;
			} else {
				log = "标签设置失败 " + message.getReason();
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (message.getResultCode() == 0L) {
				log = "标签注消成功 " + cmdArg1;
			} else {
				log = "标签注消失败 " + message.getReason();
			}
		} else if ("accept-time".equals(command)) {
			if (message.getResultCode() == 0L) {
				log = "设置接收时间成功 " + cmdArg1 + " " + cmdArg2;
			} else {
				log = "设置接收时间失败 " + message.getReason();
			}
		} else if ("set-account".equals(command)) {
			// These two use string resources, with the alias or reason as the format argument.
			log = (message.getResultCode() == 0L) ? context
					.getString(R.string.set_account_success, cmdArg1) : context
					.getString(R.string.set_account_fail, message.getReason());
		} else if ("unset-account".equals(command)) {
			log = (message.getResultCode() == 0L) ? context
					.getString(R.string.unset_account_success, cmdArg1)
					: context.getString(R.string.unset_account_fail,
							message.getReason());
		} else {
			// Unlisted commands log only the SDK's reason text.
			log = message.getReason();
		}
		Log.d(TAG, log);
	}

	@SuppressLint("SimpleDateFormat")
	public static String getSimpleDate() {
		// hh is the 12-hour clock with no AM/PM marker, so 15:05:09 formats as 03:05:09.
		SimpleDateFormat format = new SimpleDateFormat("MM-dd hh:mm:ss");
		return format.format(new Date());
	}

	protected static boolean isTopActivity(Context context) {
		String packageName = context.getPackageName();
		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the topmost running task is requested, and its top activity's package is compared
		// with this app's.
		List<ActivityManager.RunningTaskInfo> tasksInfo = mActivityManager.getRunningTasks(1);
		// An empty task list counts as not in front.
		if (tasksInfo.size() > 0) {
			if (packageName.equals(tasksInfo.get(0).topActivity
					.getPackageName()))
				return true;
		}
		return false;
	}

	/**
	 * Replaced on each doVibrate call.
	 */
	private Vibrator vibrator;

	/**
	 * Uses the context field, so it works only after onReceiveMessage has set it.
	 */
	public void doVibrate() {
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		long[] pattern = { 100, 400, 100, 400 }; // 停止 开启 停止 开启
		vibrator.vibrate(pattern, -1); // 不重复
	}

}
