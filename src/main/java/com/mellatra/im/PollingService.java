package com.mellatra.im;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.mellatra.MyApplication;
import com.mellatra.bll.ChatMessage;
import com.mellatra.utils.Helper;

public class PollingService extends Service {
    
    private static String TAG = PollingService.class.getSimpleName();
    private ChatMessage chatMessage;
    private MyApplication app;
    private int userid;//用户Id
    private long taskId;//任务单Id
    
    @Override
    public IBinder onBind(Intent intent) {
        Helper.Debug(TAG, "onBind");
        return null;
    }
    
    @Override
    public void onCreate() {
        Helper.Debug(TAG, "onCreate");
        app = (MyApplication) getApplication();
        chatMessage = ChatMessage.getInstance(this);
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        Helper.Debug(TAG, "onStart");
        if (intent != null) {
            taskId = intent.getLongExtra("taskId", 0);
            userid = intent.getIntExtra("userid", 0);
        }
        new PollingThread().start();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        Helper.Debug(TAG, "onDestroy");
    }
    
    class PollingThread extends Thread {
        
        @Override
        public void run() {
            int uid = app.getUserID();
            if (uid < 1) {
            	SharedPreferences sp = PollingService.this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
                uid = sp.getInt("UserID", 0);
            }
            if(uid<1){
            	uid=PollingService.this.userid;
            }
                Helper.Debug("PollingService", "正在获取未读消息"+uid);
            chatMessage.getNewMessageThread(uid, taskId);
        }
    }
    
}
