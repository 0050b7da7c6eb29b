/*
 * Base for the package's activities. onCreate caches the application object, the UserInfo
 * singleton and two SharedPreferences. Subclasses get helpers to send bundles to handlers
 * registered with the application, open URLs in WebViewActivity, show single-choice dialogs, log
 * out and call APIs looked up by key.
 */
package com.mellatra.lawyer.law;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.bll.ApiCache;
import com.mellatra.bll.UserInfo;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.ResponseHandler;
import com.mellatra.model.EApiCache;

public class BaseActivity extends com.mellatra.core.activity.BaseActivity {

	/**
	 * Built from BaseActivity's class name, so subclasses log under this tag unless they reassign
	 * it.
	 */
	protected String TAG = BaseActivity.class.getName();

	public UserInfo userinfo;
	public MyApplication app;
	public SharedPreferences user_shp, default_shp;
	public DisplayImageOptions HeadOptions = Config.getHeadOption();
	public DisplayImageOptions ImageOptions = Config.getImageOption();

	/**
	 * Creates a new Message for each registered handler, because one Message cannot sit in two
	 * queues. Each is delivered after 100 ms.
	 */
	public void SendMessage(long key, Bundle data) {
		for (Handler handler : app.getHandler(key)) {
			Message msg = new Message();
			msg.setData(data);
			handler.sendMessageDelayed(msg, 100);
		}
	}

	public void doOpenUrl(String Url) {
		doOpenUrl(Url, true);
	}
	public void doOpenUrl(String Url, Boolean UseCache) {
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", UseCache);
		// NEW_TASK lets the web view start in its own task.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	private void InitSetting() {
		ReLoadSharedPreferences();
	}

	public void ReLoadSharedPreferences() {
		user_shp = getSharedPreferences("UserInfo", MODE_PRIVATE);
		default_shp = PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Clears the application session before opening LogonActivity, and finishes this activity so
	 * Back does not return to it.
	 */
	public void Logout() {
		app.Logout(1006);
		Intent intent = new Intent(this, LogonActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app = (MyApplication) getApplication();
		userinfo = UserInfo.getInstance(this);
		// Preferences load after app and userinfo are set, so subclasses see all fields ready once
		// super.onCreate returns.
		InitSetting();
	}

	public void doSelectItems(String title, String[] items, int selectIndex,
			DialogInterface.OnClickListener ClickListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setSingleChoiceItems(items, selectIndex, ClickListener);
		builder.show();
	}

	/**
	 * When the key has no cached API entry, the handler, if any, gets onFailure with 404 and no
	 * request is made. Otherwise the cached uri and method are passed to the inherited GoTo.
	 */
	public void GoToByKey(String key, RequestParams data,
			ResponseHandler hander) {
		EApiCache api = ApiCache.getInstance(this).getItem(key);
		if (api == null) {
			if(hander != null)
				hander.onFailure(404, null, null, new Exception("未找到API缓存"));
		} else {
			GoTo(api.getUri(), data, api.getMethod(), hander);
		}
	}
}
