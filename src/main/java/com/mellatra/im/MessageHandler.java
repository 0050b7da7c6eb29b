/*
 * Routes each incoming chat message by its data type to task, chat or consultation, friend request
 * and system processing. Most paths forward the message to app handlers registered under Define
 * keys through app.SendMessage. Task and chat messages can also open a TopToast popup that leads
 * to a detail or dialog screen, and they vibrate the device. A tag stored in app.HashData by
 * whichever screen is showing that conversation stops the popup. Refreshing remote user info runs
 * as at most one background task at a time.
 */
package com.mellatra.im;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;

import com.mellatra.Config;
import com.mellatra.Define;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.bll.Friend;
import com.mellatra.bll.Lawyer;
import com.mellatra.bll.Task;
import com.mellatra.model.EChatMessage;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.TimeHelper;
import com.mellatra.widget.TopToast;

import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class MessageHandler {

	private static final String TAG = MessageHandler.class.getSimpleName();

	private MyApplication app;
	private Context context;
	private Task task;
	private ChatMessage chatMessage;
	private Vibrator vibrator;
	

	public MessageHandler(Context context) {
		this.context = context;
		app = (MyApplication) context.getApplicationContext();
		task = Task.getInstance(context);

	}

	/**
	 * Compares the package of the top activity in the most recent task with this app's package;
	 * returns false when no task is reported.
	 */
	protected static boolean isTopActivity(Context context) {
		String packageName = context.getPackageName();
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager
				.getRunningTasks(1);
		return (tasksInfo.size() > 0)
				&& packageName.equals(tasksInfo.get(0).topActivity
						.getPackageName());
	}

	public void doVibrate() {
		vibrator = (Vibrator) context
				.getSystemService(Context.VIBRATOR_SERVICE);

		// The pattern waits 100 ms, vibrates 400, waits 100 and vibrates 400; the -1 index means
		// it plays once without repeating.
		long[] pattern = { 100, 400, 100, 400 };

		vibrator.vibrate(pattern, -1);
	}

	// 分析数据
	public void AnalyzeMessage(EChatMessage model) {

		// Chat, consultation and friend messages are processed only when they are addressed to the
		// current user, while task and system messages always go through, and task messages check
		// the recipient themselves.
		switch (model.DataType) {
		case 1:// 任务
			AnalyzeTaskMessage(model);
			break;
		case 2:// IM聊天
		case 5:// 法务咨询
			if (app.getUserID() == model.ToUserID) {
				AnalyzeChatMessage(model);
			}
			break;
		case 3:// 好友请求
			if (app.getUserID() == model.ToUserID) {
				AnalyzeFriendMessage(model);
			}
			break;
		case 4:// 系统
			AnalyzeSystemMessage(model);
			break;
		default:
			break;
		}

	}

	public void AnalyzeSystemMessage(EChatMessage model) {
		Helper.Debug(TAG, "处理系统消息");
		// Type 1007 asks the home handler to log out and 2007 refreshes the user info; any other
		// type is ignored.
		switch (model.MsgType) {
		case 1007:
			app.SendMessage(Define.HANDLER_HOME, Define.MSG_LOGOUT);
			break;
		case 2007:
			getRemoteUserInfo(model);
			break;
		}

	}

	public void AnalyzeTaskMessage(EChatMessage model) {
		Helper.Debug(TAG, "进入任务处理模块");
		if (model.MsgType == 1202) {
			Helper.Debug(TAG, "更新任务状态");
			// The defaults stand in for missing keys; a Status left at -1 skips the update
			// completely.
			int Status = -1;
			int MsgType = 0;
			Date at = null;
			int OwnerLawyerID = 0;
			String LawTelephone = "";
			String LawyerName = "";
			try {
				MsgType = model.Data.isNull("MsgType") ? 0 : model.Data
						.getInt("MsgType");
				Status = model.Data.isNull("Status") ? -1 : model.Data
						.getInt("Status");
				at = model.Data.isNull("AcceptTime") ? null : TimeHelper
						.strToDate(model.Data.getString("AcceptTime"));
				OwnerLawyerID = model.Data.isNull("OwnerLawyerID") ? 0 : model.Data
						.getInt("OwnerLawyerID");
				LawTelephone = model.Data.isNull("LawTelephone") ? "" : model.Data
						.getString("LawTelephone");
				LawyerName=model.Data.isNull("LawyerName") ? "" : model.Data
						.getString("LawyerName");

			} catch (JSONException e) {
				e.printStackTrace();
			}

			if (model.ItemID > 0 && Status != -1) {
				
				
				ETaskInfo item = new ETaskInfo();
				item.TaskID = model.ItemID;
				item.Status = Status;
				// A comma-separated list of the columns that task.Update writes.
				String _Fields="Status";
				
				// For MsgType 3007 with OwnerLawyerID 15 the list becomes
				// "Status,OwnerLawyerID,AcceptTime,LawTelephone,FullName", and a missing
				// AcceptTime falls back to TimeHelper.getDate().
				if (MsgType==3007 && OwnerLawyerID>0) {
					if (at==null) {
						at=TimeHelper.getDate();
					}
					item.AcceptTime=at;
					item.OwnerLawyerID=OwnerLawyerID;
					item.LawTelephone=LawTelephone;
					item.FullName=LawyerName;
					_Fields+=",OwnerLawyerID,AcceptTime,LawTelephone,FullName";
				}

				task.Update(item,"", _Fields, "");
				Bundle data = new Bundle();
				// The task handler gets the TaskID so it can reload that task from local data.
				data.putInt("Method", Define.TASK_RELOAD_LOCAL);
				data.putInt("TaskID", item.TaskID);
				app.SendMessage(Define.HANDLER_TASK, data);
				Helper.Debug(TAG,
						"通知更新任务状态 " + item.TaskID + "_" + Status);
			}

		} else if (model.ToUserID == app.getUserID()) {
			// The tag is compared case-insensitively with GroupID as text, so a tag of "42" hides
			// the popup for GroupID 42; unlike chat, this path does not check whether the app is
			// in the foreground.
			Object obj = app.HashData.get("TaskTag");
			if (obj == null
					|| !String.format("%1$s", model.GroupID).equalsIgnoreCase(
							obj.toString())) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("Message", model.Body);
				intent.putExtra("Title", model.FromUserName);
				intent.putExtra("Icon", Config.getUserFaceUrl(model.FromUserID));
				intent.setClass(context, TopToast.class);
				intent.putExtra("className",
						"com.mellatra.lawyer.task.TaskDetailsActivity");
				Bundle data = new Bundle();
				data.putInt("TaskID", model.GroupID);
				data.putInt("PageIndex", 1);
				intent.putExtras(data);
				context.startActivity(intent);
				doVibrate();

				// Marks the task as having a new message and tells the task handler to reload, but
				// only when the popup was shown.
				task.SetNewMsg(model.GroupID, 1);
				app.SendMessage(Define.HANDLER_TASK, Define.TASK_RELOAD_LOCAL);
			}

			Helper.Debug(TAG, "发消息");
			// Forwarded to the message handler even when the popup was suppressed.
			app.SendMessage(Define.HANDLER_MESSAGE, model);
		}
	}

	public void AnalyzeChatMessage(EChatMessage model) {
		// 如果是在顶层显示消息
		if (isTopActivity(context)) {
			Object obj = app.HashData.get("ChatTag");
			// The four ids are joined with no separator. For example, 12, 3, 2, 0 gives "12320",
			// and only a tag equal to that whole string suppresses the popup.
			if (obj == null
					|| !String.format("%1$s%2$s%3$s%4$s", model.FromUserID,
							model.GroupID, model.DataType, model.ItemID)
							.equals(obj.toString())) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("Message", model.Body);
				intent.putExtra("Title", model.FromUserName);
				intent.putExtra("Icon", Config.getUserFaceUrl(model.FromUserID));
				intent.setClass(context, TopToast.class);
				intent.putExtra("className", DialogActivity.class.getName());
				// These extras let the popup open DialogActivity with the sender as the
				// destination user.
				Bundle data = new Bundle();
				data.putInt("DestUserID", model.FromUserID);
				data.putString("DestUserName", model.FromUserName);
				data.putInt("GroupID", model.GroupID);
				data.putInt("DataType", model.DataType);
				data.putInt("ItemID", model.ItemID);
				intent.putExtras(data);
				context.startActivity(intent);
				doVibrate();
			}

		}
		// Runs whether or not the popup was shown or the app is in the foreground.
		app.SendMessage(Define.HANDLER_MESSAGE, model);
	}

	public void AnalyzeFriendMessage(EChatMessage model) {
		switch (model.MsgType) {
		// Types 1101 to 1103 are stored through Friend.RequestMessage and the friend handler is
		// told the data changed; other types are dropped.
		case 1101:
		case 1102:
		case 1103:
			Friend.RequestMessage(context, model);
			app.SendMessage(Define.HANDLER_FRIEND, Define.DATA_CHANGE);
			break;
		}
	}

	/**
	 * While a task is running, further refresh requests are ignored; the field is reset when the
	 * task finishes or is cancelled.
	 */
	GetRemoteUserInfoTask getRemoteUserInfoTask = null;

	public void getRemoteUserInfo(EChatMessage model) {
		if (getRemoteUserInfoTask == null) {
			getRemoteUserInfoTask = new GetRemoteUserInfoTask(model);
			getRemoteUserInfoTask.execute();
		}
	}

	class GetRemoteUserInfoTask extends AsyncTask<Void, Void, Boolean> {

		EChatMessage model;

		public GetRemoteUserInfoTask(EChatMessage model) {
			this.model = model;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean result;

			try {
				// Succeeds when the remote lookup for the current user returns something; any
				// exception counts as failure.
				result = (Lawyer.getInstance(context).getRemoteItem(
						app.getUserID()) != null) ? true : false;
			} catch (Exception e) {
				e.printStackTrace();
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			getRemoteUserInfoTask = null;

			if (result) {
				// The home handler is notified only after a successful refresh.
				app.SendMessage(Define.HANDLER_HOME, Define.USERINFO_CHANGE);
			}
		}

		@Override
		protected void onCancelled() {
			getRemoteUserInfoTask = null;
		}
	}
}
