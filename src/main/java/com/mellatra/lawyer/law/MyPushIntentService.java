/*
 * Handles incoming push messages. Each message body is parsed as JSON into a UMessage, and its
 * after_open value decides the next step: open a given activity, hand off to new-task handling, or
 * open the main screen, followed by a notification through Fetch. New tasks are fetched on the
 * GetTaskTask background task, stored, broadcast through app.SendMessage under Define.HANDLER_TASK
 * and then shown as a notification. Chat messages addressed to the current user are stored, and
 * long texts are fetched first on GetMessageTask before AnalyzeChatMessage broadcasts and
 * notifies. onCreate must run first because it sets app, chatMessage and task, and onMessage
 * stores the context that the later async callbacks use.
 */
package com.mellatra.lawyer.law;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.umeng.common.message.Log;
import com.umeng.message.UmengBaseIntentService;
import com.umeng.message.entity.UMessage;
import com.mellatra.Define;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.lawyer.law.task.TaskDetailsActivity;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Fetch;

import java.util.Map;

import org.json.JSONObject;

public class MyPushIntentService extends UmengBaseIntentService {
	/**
	 * While this is true, onMessage returns right after the base class handling, so no parsing,
	 * task update or notification takes place.
	 */
	private boolean isclose = true;
	private static final String TAG = "MyPushIntentService";
	/**
	 * Forwards a bundle to the application under a handler key; task, chat message and friend
	 * updates are all broadcast through this path.
	 */
	public void SendMessage(long Key,Bundle bun){
		app.SendMessage(Key, bun);
	}
	private MyApplication app;
	private ChatMessage chatMessage;
	@Override
	public void onCreate() {
		super.onCreate();
	    // app, chatMessage and task must be set here before any message arrives, because
	    // onMessage, AnalyzeNewTask and both async tasks read them.
	    app = (MyApplication) getApplication();
		chatMessage = new ChatMessage(this);
		task = new Task(this);
	}
	/**
	 * Kept from the latest onMessage so that AnalyzeNewTask and the async onPostExecute callbacks
	 * can still build intents after onMessage has returned.
	 */
	private Context context;
	@Override
	protected void onMessage(Context context, Intent intent) {
		super.onMessage(context, intent);
		if(isclose) return;
		this.context = context;
		try {
			Intent _intent = null;
			boolean showNotification = true;
			String message = intent.getStringExtra("body");
			JSONObject JsonData = new JSONObject(message);
			UMessage msg = new UMessage(JsonData);
			int NoticeID = 1;
			Fetch.Debug(TAG, "message=" + message);
			Fetch.Debug(TAG, "custom=" + msg.custom);
			app.setID(-1);
			// 通知栏
			if(msg.after_open.equals("go_activity")){
				_intent = new Intent();
				_intent.setClassName(context, msg.activity);
				_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// Every extra is copied as a string, so Status and TaskID below are read back from
				// the intent and parsed; a non-numeric value throws, lands in the catch and skips
				// the notification.
				for (Map.Entry<String, String > entry : msg.extra.entrySet()) {
					_intent.putExtra(entry.getKey(), entry.getValue());
					Fetch.Debug(TAG, entry.getKey()+"="+entry.getValue());
				}
				Fetch.Debug(TAG, msg.activity);
				int _Status = 0;
				if(msg.extra.containsKey("Status")){
					_Status = Integer.parseInt(_intent.getStringExtra("Status"));
				}
				int TaskID = 0;
				if(msg.extra.containsKey("TaskID")){
					TaskID = Integer.parseInt(_intent.getStringExtra("TaskID"));
				}
				// The local task's Status is updated only when both values are positive; for
				// example Status "3" with TaskID "42" sets task 42 to status 3.
				if(TaskID>0 && _Status>0){
					ETaskInfo item = new ETaskInfo();
		  			item.TaskID = TaskID;
		  			item.Status = _Status;
		  			new Task(context).Update(item, "", "Status", "");
				}
			}else if(msg.after_open.equals("go_custom")){
				// Messages carrying MsgType return here with no notification. Method 1 goes to
				// new-task handling, and any other Method falls through to a notification with a
				// null intent.
				if(msg.extra.containsKey("MsgType")){
					return;
				}else if(msg.extra.containsKey("Method")){
					switch (Integer.valueOf(msg.extra.get("Method").toString())) {
						case 1: AnalyzeNewTask(msg,JsonData); return;
					}
				}
			}else if(msg.after_open.equals("go_app")){
				_intent = new Intent(context, MainActivity.class);
				_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
			}
			if(showNotification){
				Fetch.NotificationMessage(this,NoticeID, msg.ticker, msg.title,msg.text, _intent);
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}
    private Task task;
	/**
	 * 刷新任务列表
	 * @param msg
	 * @param json
	 */
	private void AnalyzeNewTask(UMessage msg,JSONObject json){
		// Runs only while the application reports that it is receiving. A positive TaskID starts a
		// fetch unless one is already running, so a second push that arrives during a fetch is
		// dropped; a TaskID below 1 skips the fetch and broadcasts and notifies at once.
		if(app.getReceiving()){
			int TaskID = Integer.valueOf(msg.extra.get("TaskID").toString());
			if(TaskID>0 && getTaskTask==null){
				Fetch.Debug(TAG, "获取订单信息");
				getTaskTask = new GetTaskTask(msg);
				getTaskTask.execute(TaskID);
			}
			// 发送广播
			if(TaskID<1){
				Bundle bun = new Bundle();
				bun.putInt("Method", 3001);
				bun.putInt("TaskID", TaskID);
				SendMessage(Define.HANDLER_TASK, bun);
				 // 弹出消息
				Intent _intent = new Intent(context, MainActivity.class);
				_intent.putExtra("Method", 3001);
				_intent.putExtra("TaskID", TaskID);
				Fetch.NotificationMessage(context, 1, msg.ticker, msg.title,msg.text, _intent);
			}
		}
	}
	/**
	 * Non-null while a fetch is running; onPostExecute and onCancelled clear it so that the next
	 * push can start a new fetch.
	 */
	private GetTaskTask getTaskTask;
	public class GetTaskTask extends AsyncTask<Integer, Void, Boolean> {
		ETaskInfo model = null;
		int TaskID = 0;
		private UMessage msg;
		public GetTaskTask(UMessage msg){
			this.msg = msg;
		}
		@Override
		protected Boolean doInBackground(Integer... params) {
			TaskID = params[0];
			// Runs off the main thread; the result counts as a success only when the remote lookup
			// returns a task.
			model = task.getRemoteItem(TaskID);
			return model!=null?true:false;
		}
		@Override
		protected void onPostExecute(final Boolean success) {
			// Cleared before the success check, so a failed fetch also frees the slot.
			getTaskTask = null;
			if (success) {
				// The task is stored before the broadcast and the notification, so listeners
				// handling method 3001 can read it locally.
				task.Insert("NewTask", model);
				// 发送广播
				Bundle bun = new Bundle();
				bun.putInt("Method", 3001);
				bun.putInt("TaskID", TaskID);
				SendMessage(Define.HANDLER_TASK, bun);
				// 弹出消息
				Intent _intent = new Intent(context, TaskDetailsActivity.class);
				_intent.putExtra("Method", 3001);
				_intent.putExtra("TaskID", TaskID);
				Fetch.NotificationMessage(context, 1, msg.ticker, msg.title,msg.text, _intent);
			}
		}
	
		@Override
		protected void onCancelled() {
			getTaskTask = null;
		}
	}
	/**
	 * Broadcasts the message under HANDLER_MESSAGE, then chooses the notification target by
	 * MsgType: 3 opens the dialog unless that chat is already showing, 2007 refreshes the user's
	 * lawyer record, and 1101 to 1103 handle friend requests. A positive GroupID replaces the
	 * target with that task's details page, and a friend result of 1204 replaces it again with the
	 * user details page.
	 */
	private void AnalyzeChatMessage(UMessage msg,EChatMessage chatMsg){
		try {
			Intent _intent = null;
			boolean showNotification = true;
			// The notification id defaults to the group; for chat messages it becomes the sender,
			// so each sender gets a separate notification.
			int NoticeID = chatMsg.GroupID;
			// 发送广播
			Bundle bun = new Bundle();
			bun.putInt("Method", 5101);
			bun.putLong("MessageID", chatMsg.MessageID);
			bun.putLong("FromUserID", chatMsg.FromUserID);
			bun.putLong("GroupID", chatMsg.GroupID);
			SendMessage(Define.HANDLER_MESSAGE, bun);
			int result = 0;
			int _UserID = 0;
			Fetch.Debug(TAG, "MsgType=" + chatMsg.MsgType);
			Fetch.Debug(TAG, "GroupID=" + chatMsg.GroupID);
			switch (chatMsg.MsgType) {
			case 3:
				Fetch.Debug(TAG, "聊天消息");
				Object obj = app.HashData.get("ChatTag");
				if (obj!=null) {
					// The tag joins the digits. For FromUserID 12 and GroupID 0 it is "120"; only
					// an equal ChatTag matches.
					String tag = String.valueOf(chatMsg.FromUserID) + String.valueOf(chatMsg.GroupID);
					if (tag.equals(obj.toString())) {
						showNotification = false;
					}
				} else {
					Fetch.Debug(TAG, "未找到ChatTag");
				}
				if (showNotification) {
					NoticeID = chatMsg.FromUserID;
					_intent = new Intent(context, com.mellatra.im.DialogActivity.class);
					_intent.putExtra("GroupID", chatMsg.GroupID);
					_intent.putExtra("DestUserID", chatMsg.FromUserID);
					_intent.putExtra("DestUserName", chatMsg.FromUserName);
					_intent.putExtra("ToUserID", chatMsg.ToUserID);
				}
				break;
				
			case 2007:
				new Lawyer(context).getRemoteItemThread(app.getUserID());
				_intent = new Intent(context, UserInfoActivity.class);
				break;
			case 1101:
			case 1102:
			case 1103:
				result = Friend.RequestMessage(this, chatMsg);
				// For 1101 the other user is read from UserID; for 1102 and 1103 it is read from
				// PeerUserID.
				_UserID = chatMsg.MsgType == 1101 ? chatMsg.Data.getInt("UserID")
							: chatMsg.Data.getInt("PeerUserID");
				// 跳转到聊天好友请求页面
				_intent = new Intent(context, ChatFriendNewActivity.class);
				showNotification = true;
				Bundle _data = new Bundle();
				_data.putInt("Method",Define.DATA_CHANGE);
				SendMessage(Define.HANDLER_FRIEND, _data);
				
				break;
				
			default:
				break;
			}
			if(chatMsg.GroupID>0){
				_intent = new Intent(context, TaskDetailsActivity.class);
				_intent.putExtra("PageIndex", 1);
				_intent.putExtra("TaskID", chatMsg.GroupID);
			}
			switch (result) {
			case 1204:
				showNotification = true;
				_intent = new Intent(context, ChatUserDetailsActivity.class);
				_intent.putExtra("UserID", _UserID);
				break;
			}
			Fetch.Debug(TAG,
					String.format("来自%1$s的消息",chatMsg.FromUserID));
			Fetch.Debug(TAG,
					String.format("GroupID=%1$s", chatMsg.GroupID));
			
			if (showNotification) {
				Fetch.NotificationMessage(this, NoticeID, msg.ticker, msg.title,
						msg.text, _intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Accepts only messages addressed to the current user. It stores each one, flags the group's
	 * task as having a new message, and for long text runs GetMessageTask before the analysis.
	 */
	private void AnalyzeChatMessage(UMessage msg,JSONObject JsonData){
		try {
			EChatMessage chatMsg = chatMessage.ReceiveMessage(JsonData.getJSONObject("extra").toString());
			if(chatMsg.ToUserID==app.getUserID()){
				chatMessage.Insert(chatMsg);
				if(chatMsg.GroupID>0)task.SetNewMsg(chatMsg.GroupID, 1);
				if(chatMsg.IsLongText){
					new GetMessageTask().execute(msg,chatMsg);
				}else
					AnalyzeChatMessage(msg, chatMsg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    public class GetMessageTask extends AsyncTask<Object, Void, Boolean> {
    	EChatMessage chatMsg;
    	UMessage msg;
		@Override
		protected Boolean doInBackground(Object... params) {
			msg = (UMessage)params[0];
			chatMsg = (EChatMessage)params[1];
			// The fetch runs off the main thread; onPostExecute then analyzes the same chatMsg on
			// the main thread.
			chatMessage.getRemoteItem(chatMsg.MessageID);
			return true;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			AnalyzeChatMessage(msg, chatMsg);
		}
		@Override
		protected void onCancelled() {
		}
	}
}
