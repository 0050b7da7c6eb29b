/*
 * Schedules and cancels a repeating alarm that starts a given service class with an action, using
 * one PendingIntent per class and action.
 */
package com.mellatra.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class PollingUtils {

	private static String TAG = PollingUtils.class.getSimpleName();

	public static void startPollingService(Context ct, int userid,
			int alarmTime, Class<?> cls, String action) {
		// A taskId of 0 means no taskId extra is added.
		startPollingService(ct,userid,0,alarmTime, cls, action);
	}

	public static void startPollingService(Context ct, int userid,long taskId,
			int alarmTime, Class<?> cls, String action) {
		Helper.Debug(TAG,"开启轮巡服务"+action+" "+userid+" " + taskId);
		AlarmManager manager = (AlarmManager) ct
				.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(ct, cls);
		intent.setAction(action);
		if (taskId > 0)
			intent.putExtra("taskId", taskId);
		if (userid > 0) {
			intent.putExtra("userid", userid);
		}
		PendingIntent pendingIntent = PendingIntent.getService(ct, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		// 10 ms after boot has long passed, so the first delivery happens at once; it then repeats
		// every alarmTime seconds, and alarmTime * 1000 is int arithmetic that overflows above
		// 2147483 seconds.
		long triggerAtTime = 10L;
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, triggerAtTime,
				alarmTime * 1000, pendingIntent);
	}

	public static void stopPollingService(Context ct, Class<?> cls, String action) {
		Helper.Debug(TAG,"停止轮巡服务"+action);
		AlarmManager manager = (AlarmManager) ct
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ct, cls);
		i.setAction(action);
		// Extras are not compared when PendingIntents are matched, so the same class, action and
		// request code 0 find the alarm set by either start overload.
		PendingIntent pendingIntent = PendingIntent.getService(ct, 0, i,
				PendingIntent.FLAG_UPDATE_CURRENT);
		manager.cancel(pendingIntent);
	}
}
