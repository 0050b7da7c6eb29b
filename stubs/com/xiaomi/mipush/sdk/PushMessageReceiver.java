// Stand-in for the Mi Push SDK's receiver base: turns a delivered Intent into a command result or a message.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Delivery is a broadcast with ACTION to the app's package (the manifest declares the subclass with that action).
 * With EXTRA_COMMAND it is a command result (EXTRA_ARGUMENTS a String ArrayList, EXTRA_RESULT_CODE a long,
 * EXTRA_REASON); otherwise a message (EXTRA_CONTENT, EXTRA_NOTIFIED), dropped while push is paused.
 */
public abstract class PushMessageReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.xiaomi.mipush.RECEIVE_MESSAGE";
	public static final String EXTRA_COMMAND = "command", EXTRA_ARGUMENTS = "arguments", EXTRA_RESULT_CODE = "resultCode",
			EXTRA_REASON = "reason", EXTRA_CONTENT = "content", EXTRA_NOTIFIED = "notified";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.hasExtra(EXTRA_COMMAND)) {
			ArrayList<String> arguments = intent.getStringArrayListExtra(EXTRA_ARGUMENTS);
			onCommandResult(context, new MiPushCommandMessage(intent.getStringExtra(EXTRA_COMMAND), arguments,
					intent.getLongExtra(EXTRA_RESULT_CODE, 0L), intent.getStringExtra(EXTRA_REASON)));
		} else if (!MiPushClient.isPaused(context)) {
			onReceiveMessage(context, new MiPushMessage(intent.getStringExtra(EXTRA_CONTENT),
					intent.getBooleanExtra(EXTRA_NOTIFIED, false)));
		}
	}

	public void onReceiveMessage(Context context, MiPushMessage message) {
	}

	public void onCommandResult(Context context, MiPushCommandMessage message) {
	}
}
