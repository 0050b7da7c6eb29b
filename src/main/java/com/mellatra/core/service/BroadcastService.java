/*
 * Turns app events into broadcasts limited to this app's own package. Logout and share requests go
 * out under the home action with an integer method code, and new messages go out under the message
 * action. One shared instance keeps the first Context it is given, and logout also clears the
 * stored login and resets the application's user id to 0.
 */
package com.mellatra.core.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.mellatra.core.BaseApplication;
import com.mellatra.core.domain.Message;
import com.mellatra.core.util.SpUtils;

public class BroadcastService {
	private String tag = BroadcastService.class.getSimpleName();
	public static final String ACTION_BASE = "com.mellatra.BASE_RECEIVE";
	public static final String ACTION_MESSAGE = "com.mellatra.MESSAGE_RECEIVE";
	public static final String ACTION_HOME = "com.mellatra.HOME_RECEIVE";
	public static final int ACTION_PLUGIN = 1;
	public static final int _ACTION_HOME = 2;
	public static final int _ACTION_PLUGIN = 1;
	/**
	 * Values of the method extra that tell home receivers which request arrived: 1001 for logout
	 * and 1011 for share.
	 */
	public static final int METHOD_LOGOUT = 1001;
	public static final int METHOD_SHARE = 1011;
	private static BroadcastService m_instance;
	private Context context;
	private BaseApplication app;
	private SpUtils spUtils;

	public BroadcastService(Context context) {
		super();
		this.context = context;
		this.app = BaseApplication.getInstance(context);
		this.spUtils = SpUtils.getInstance(context);
	}

	public static BroadcastService getInstance(Context context) {
		if (m_instance == null) {
			synchronized (BroadcastService.class) {
				if (m_instance == null) {
					m_instance = new BroadcastService(context);
				}
			}
		}
		return m_instance;
	}

	public void doLogin() {
		Log.d(tag, "跳到登录页");
	}

	public void logout() {
		Intent intent = new Intent();
		intent.setAction(ACTION_HOME);
		// setPackage keeps the broadcast inside this app, so only its own receivers get the
		// logout.
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", METHOD_LOGOUT);
		// sendBroadcast returns without waiting for receivers, so they may run after the stored
		// login and user id below have been cleared.
		context.sendBroadcast(intent);
		spUtils.logout();
		app.setUserid(0L);
	}

	public void sendMessage(Message bean) {
		Intent intent = new Intent();
		intent.setAction(ACTION_MESSAGE);
		intent.setPackage(context.getPackageName());
		intent.putExtra("bean", bean);
		context.sendBroadcast(intent);
	}
	public void doShare(String title,String content,String url,String picurl){
		Log.d(tag, title);
		Log.d(tag, content);
		Log.d(tag, url);
		Intent intent = new Intent();
		intent.setAction(ACTION_HOME);
		intent.setPackage(context.getPackageName());
		intent.putExtra("method", METHOD_SHARE);
		intent.putExtra("title", title);
		intent.putExtra("content", content);
		intent.putExtra("url", url);
		intent.putExtra("picurl", picurl);
		context.sendBroadcast(intent);
	}

}
