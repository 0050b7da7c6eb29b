/*
 * Gets the new-message broadcast, loads the stored message by its id, and forwards it to app
 * handlers chosen by its DataType. The app and ChatMessage references are looked up once and
 * cached on first use.
 */
package com.mellatra.im;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellatra.Define;
import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.model.EChatMessage;
import com.mellatra.utils.Helper;

public class MessageReceiver extends BroadcastReceiver {

	private String TAG = MessageReceiver.class.getSimpleName();
	private MyApplication app;
	private ChatMessage chatMessage;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Helper.Debug(TAG, "收到广播消息");
		if (action.equalsIgnoreCase("com.mellatra.getNewMessage")) {

			if (app == null)
				app = (MyApplication) context.getApplicationContext();
			if (chatMessage == null)
				chatMessage = ChatMessage.getInstance(context);

			// A missing MessageID defaults to 0, and a failed lookup ends processing without
			// forwarding anything.
			long MessageID = intent.getLongExtra("MessageID", 0);
			EChatMessage model = chatMessage.getItem(MessageID);

			if (model == null)
				return;
			
			// Handlers that take a bundle receive the message type as Method plus the MessageID.
			Bundle bun = new Bundle();
			bun.putInt("Method", model.MsgType);
			bun.putLong("MessageID", model.MessageID);
			if (model.DataType == 1) {
				app.SendMessage(Define.HANDLER_MESSAGE, model);
				// For example, ItemID 7 with ToUserID equal to the current user and FromUserID 3
				// also goes to home, but FromUserID 0 sends the bundle to the task handler
				// instead.
				if (model.ItemID > 0 && model.ToUserID == app.getUserID()
						&& model.FromUserID > 0) {
					app.SendMessage(Define.HANDLER_HOME, model);
				} else {
					app.SendMessage(Define.HANDLER_TASK, bun);
				}
			} else if (model.DataType == 2 || model.DataType == 5) {
				app.SendMessage(Define.HANDLER_MESSAGE, model);
			} else if (model.DataType == 3) {
				app.SendMessage(Define.HANDLER_FRIEND, bun);
			} else {
				// Data type 4 and any unlisted type go to the home handler.
				app.SendMessage(Define.HANDLER_HOME, bun);
			}

		}
	}

}
