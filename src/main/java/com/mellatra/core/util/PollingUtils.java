/*
 * Starts and stops a service on a repeating AlarmManager timer. Stopping rebuilds an intent from a
 * class and an action and cancels the matching PendingIntent, so the start intent must carry the
 * same component and action.
 */
package com.mellatra.core.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

/**
 * 轮询的工具类：
 * 
 * 使用AlarmManager，设置定时器，周期性地启动某一个服务
 * 
 */
public class PollingUtils {

	private static String TAG = PollingUtils.class.getSimpleName();

	// 开启轮询服务
	public static void startPollingService(Context context, Intent intent, int second) {
		Log.d(TAG, "开启轮巡服务" + intent.getAction());
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Uses request code 0 with FLAG_UPDATE_CURRENT, so an intent equal to one already
		// registered reuses that PendingIntent with updated extras. The new alarm then replaces
		// the old schedule instead of adding a second one.
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerAtTime = SystemClock.elapsedRealtime();
		Log.d(TAG, "triggerAtTime is " + triggerAtTime);

		// The first trigger is 100 ms after boot, which has already passed, so the service fires
		// at once. The interval is second × 1000 ms, so 60 gives 60000, and ELAPSED_REALTIME
		// alarms do not wake a sleeping device.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, 100, second * 1000, pendingIntent);
	}

	// 停止轮询服务
	public static void stopPollingService(Context context, Class<?> cls) {
		// The action defaults to the class's full name, which matches an intent whose action was
		// set the same way.
		stopPollingService(context, cls, cls.getName());
	}

	public static void stopPollingService(Context context, Class<?> cls, String action) {
		Log.d(TAG, "停止轮巡服务" + action);
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, cls);
		intent.setAction(action);
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		manager.cancel(pendingIntent);
	}
}
