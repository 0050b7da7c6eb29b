// Stand-in for the Mi Push SDK's client: keeps registration, aliases, topics and the paused state in the app's
// SharedPreferences and answers each command with a result broadcast to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class MiPushClient {
	public static final String COMMAND_REGISTER = "register", COMMAND_SET_ALIAS = "set-alias",
			COMMAND_UNSET_ALIAS = "unset-alias", COMMAND_SUBSCRIBE_TOPIC = "subscribe-topic",
			COMMAND_UNSUBSCRIBE_TOPIC = "unsubscibe-topic";
	private static final String ALIAS = "alias", TOPIC = "topic";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("mipush", Context.MODE_PRIVATE);
	}

	public static void registerPush(Context context, String appId, String appKey) {
		SharedPreferences sp = prefs(context);
		String regId = sp.getString("regId", null);
		if (regId == null) {
			regId = UUID.randomUUID().toString().replace("-", "");
			sp.edit().putString("regId", regId).commit();
		}
		sendResult(context, COMMAND_REGISTER, regId);
	}

	public static void setAlias(Context context, String alias, String category) {
		change(context, ALIAS, alias, true, COMMAND_SET_ALIAS);
	}

	public static void unsetAlias(Context context, String alias, String category) {
		change(context, ALIAS, alias, false, COMMAND_UNSET_ALIAS);
	}

	public static void subscribe(Context context, String topic, String category) {
		change(context, TOPIC, topic, true, COMMAND_SUBSCRIBE_TOPIC);
	}

	public static void unsubscribe(Context context, String topic, String category) {
		change(context, TOPIC, topic, false, COMMAND_UNSUBSCRIBE_TOPIC);
	}

	public static void pausePush(Context context, String category) {
		prefs(context).edit().putBoolean("paused", true).commit();
		Logger.log("push paused");
	}

	public static void resumePush(Context context, String category) {
		prefs(context).edit().putBoolean("paused", false).commit();
		Logger.log("push resumed");
	}

	public static boolean isPaused(Context context) {
		return prefs(context).getBoolean("paused", false);
	}

	public static void setLocalNotificationType(Context context, int type) {
		prefs(context).edit().putInt("notificationType", type).commit();
	}

	private static void change(Context context, String key, String value, boolean add, String command) {
		SharedPreferences sp = prefs(context);
		Set<String> set = new HashSet<String>(sp.getStringSet(key, new HashSet<String>()));
		if (add)
			set.add(value);
		else
			set.remove(value);
		sp.edit().putStringSet(key, set).commit();
		sendResult(context, command, value);
	}

	private static void sendResult(Context context, String command, String... arguments) {
		Logger.log(command + " " + Arrays.toString(arguments));
		Intent intent = new Intent(PushMessageReceiver.ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, command);
		intent.putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, new ArrayList<String>(Arrays.asList(arguments)));
		intent.putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L);
		context.sendBroadcast(intent);
	}
}
