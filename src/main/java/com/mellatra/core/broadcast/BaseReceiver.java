/*
 * Routes broadcasts by the integer extra "_action", which defaults to 0 when missing. Only
 * BroadcastService._ACTION_PLUGIN is handled, by passing it to PluginHandler.onReceive. Any other
 * value is ignored.
 */
package com.mellatra.core.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellatra.core.service.BroadcastService;

public class BaseReceiver extends BroadcastReceiver {

	private final String tag=BaseReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(tag, "收到广播消息");
		
		int _action=intent.getIntExtra("_action", 0);
		switch (_action) {
		case BroadcastService._ACTION_PLUGIN: // plugin action
			PluginHandler.onReceive(context, intent);
			break;

		default:
			break;
		} 
	}
}
