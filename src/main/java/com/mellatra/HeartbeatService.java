/*
 * Android service that, on each start, sends an online ping on a new thread and logs the server
 * reply. The ping is sent only when the application reports a user id above zero.
 */
package com.mellatra;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

public class HeartbeatService extends Service{

	private static String TAG=HeartbeatService.class.getSimpleName();
	private MyApplication app;
	
	@Override
	public IBinder onBind(Intent intent) {
		Helper.Debug(TAG, "onBind");
		return null;
	}
	@Override
	public void onCreate() {
		Helper.Debug(TAG, "onCreate");
		// app must be set here before onStart's thread reads it.
		app=(MyApplication)getApplication();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		Helper.Debug(TAG, "onStart");
		try {
			// Each start creates its own thread, so several starts can send several pings.
			WorkThread wt=new WorkThread();
			wt.start();
		} catch (Exception e) {
			Helper.Debug(TAG, e.getMessage());
			e.printStackTrace();
		}
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Helper.Debug(TAG, "onDestroy");
	}
	class WorkThread extends Thread{		
		@Override
		public void run() {
			if(app.getUserid()>0L){
				String url=Config.getApiUrl() +"Account?method=setonline&userid="+
			app.getUserid()+"&packageName="+app.getPackageName();
				Helper.Debug(TAG, "正在发送心跳包");
				Helper.Debug(TAG, url);
				// The reply is only logged. Nothing else uses it.
				String json=HttpHelper.GetString(url);
				Helper.Debug(TAG, json);
			}else{
				Helper.Debug(TAG, "用户未登录");
			}			
		}
	}
}
