/*
 * Exposes methods that JavaScript in a WebView can call so page scripts can show tip and toast
 * messages, close or set the result of the hosting activity, open wireless settings and start
 * other screens. The constructor stores the activity, WebView and starting URL and caches the
 * package name and application object, which the later calls use. The package name decides which
 * login or lawyer-details screen is opened. doOpenActivity and reload post their work to run later
 * rather than acting at once.
 */
package com.mellatra.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.umeng.socialize.utils.Log;
import com.mellatra.MyApplication;
import com.mellatra.activity.WebViewActivity;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;
import com.mellatra.widget.TipsToast;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteInvokeService {
	private static String TAG = RemoteInvokeService.class.getSimpleName();
	private Activity context;
	private WebView webView;
	private MyApplication app;
	private String url;
	public RemoteInvokeService(Activity activity, WebView webView,String url) {
		this.context = activity;
		this.webView = webView;
		this.url = url;
		// Cached once here; the lawyer, login and open-activity calls compare against it or target
		// it.
		packageName = context.getPackageName();
		app = (MyApplication)context.getApplication();
	}
	private String packageName;
	public String getPackageName() {
		return packageName;
	}
	/**
	 * Static, so every instance shares one toast object, created on the first showTips call and
	 * reused afterwards.
	 */
	private static TipsToast tipsToast;
	public void showTips(int iconResId, String tips){
		if (tipsToast != null ) {
			// Below API 14 the existing toast is cancelled before being shown again; on newer
			// versions it is shown again as is.
			if(Build.VERSION.SDK_INT < 14){
				tipsToast.cancel();
			}
		}else{
			tipsToast = TipsToast.makeText_2(context, tips, 1);
		}
		tipsToast.show();
		// Icon and text are set after show(), so a reused toast gets the new message and icon.
		tipsToast.setIcon(iconResId);
		tipsToast.setText(tips);
	}
	
	@JavascriptInterface
	public void showSuccess(String msg){
		Log.d("showSuccess=" + msg);
		// A null message shows nothing.
		if (msg != null) {
			showTips(R.drawable.tips_success, msg);
		}
	}
	@JavascriptInterface
	public void showError(String msg){
		
		Log.d("showError=" + msg);
		if (msg != null) {
			showTips(R.drawable.tips_error, msg);
		}
	}
	@JavascriptInterface
	public void alert(String message){
		if (message != null && context!=null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
		
	}
	@JavascriptInterface
	public void finish(){
		context.finish();
	}
	@JavascriptInterface
	public void setResult(int resultCode){
		context.setResult(resultCode);
	}
	@JavascriptInterface
	public void goNetSetting(){
		 // Request code 0, so any result comes back to the hosting activity's onActivityResult.
		 context. startActivityForResult( new Intent(Settings.ACTION_WIRELESS_SETTINGS), 0);
	}
	@JavascriptInterface
	public void doOpenUrl(Object obj,String Url){
		// Opens the URL in a new WebViewActivity on top of the current one, with caching turned
		// on.
		Intent intent = new Intent(context,WebViewActivity.class);
		intent.putExtra("Url", Url);
		intent.putExtra("UseCache", true);
		context.startActivity(intent);
	}
	@JavascriptInterface
	public void doShowLawyer(Object obj,String UserID){
		Helper.Debug(TAG, UserID);
		try {
			// A non-numeric ID makes Long.valueOf throw, which the catch below absorbs, so "abc"
			// opens nothing; "0" fails the >= 1 test and is logged as null.
			if (UserID != null && !TextUtils.isEmpty(UserID)
					&& Long.valueOf(UserID) >= 1) {
				String className = "";
				// For the first package a details activity is chosen; for the second a plugin is
				// run with the ID under "PrimaryKey" and the method returns.
				if (getPackageName().equalsIgnoreCase(
						"com.mellatra.lawyer.law")) {
					className = "com.mellatra.account.LawyerDetailsActivity";
				} else if (getPackageName().equalsIgnoreCase(
						"com.mellatra.lawyer")) {
					// This app shows lawyer details through the lawyer plugin
					Bundle bundle = new Bundle();
					bundle.putString("PrimaryKey", UserID);
					app.RunPlugins("com.mellatra.plugin.lawyer", "com.mellatra.plugin.lawyer.DetailActivity",bundle);
					return;
				}
				Helper.Debug(TAG, "className is " + className);
				// For any other package className stays empty and nothing is started.
				if (!TextUtils.isEmpty(className)) {
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.setClassName(getPackageName(), className);
					// Sent as a long, so "42" arrives as 42L.
					intent.putExtra("UserID", Long.valueOf(UserID));
					context.startActivity(intent);
				}
			}else{
				Helper.Debug(TAG, "Userid is null");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@JavascriptInterface
	public void doShowLogin(Object obj){
		Helper.Debug(TAG, "doshowlogin");
		String className = "";
		if (getPackageName().equalsIgnoreCase("com.mellatra.lawyer.law")) {
			className = "com.mellatra.lawyer.law.LogonActivity";
		} else if (getPackageName().equalsIgnoreCase("com.mellatra.lawyer")) {
			className = "com.mellatra.lawyer.LogonActivity";
		}
		Helper.Debug(TAG, "className is " + className);
		// Packages other than the two named start nothing.
		if (!TextUtils.isEmpty(className)) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(getPackageName(), className);
			context.startActivity(intent);
		}
	}
	// Starts an activity for the given action, passing the JSON object's entries as string extras
	@JavascriptInterface
	public void doOpenActivity(Object obj,final String act,final String param){
		Handler mHandler = new Handler();
		mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				Intent intent = new Intent(act);
				// Limits resolution of the action to activities in this app's own package.
				intent.setPackage(getPackageName());
				if (!TextUtils.isEmpty(param)) {
					try {
						JSONObject json = new JSONObject(param);
						Iterator<?> keys = json.keys();
						while (keys.hasNext()) {
							String key = keys.next().toString();
							// getString turns every value into text, so {"id":5} yields the extra
							// id="5"; invalid JSON skips the extras but still starts the activity.
							String val = json.getString(key);
							intent.putExtra(key, val);
						}
						
					} catch (JSONException e) {
				
					}
				}
				context.startActivity(intent);
			}
		});
		
	}
	public void doAddTask(Object obj,int TypeID){
		
	}
	@JavascriptInterface
	public void reload() {
		// Posting to the WebView runs loadUrl on its own thread, which WebView calls require.
		webView.post(new Runnable() {
			@Override
			public void run() {
				// Loads the URL given at construction, not whatever page is currently shown.
				webView.loadUrl(url);
			}
		});
	}
}
