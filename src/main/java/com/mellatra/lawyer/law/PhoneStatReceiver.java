package com.mellatra.lawyer.law;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.mellatra.Define;
import com.mellatra.MyApplication;
import com.mellatra.utils.Fetch;

/**
 * For an outgoing call, sends Method 3004 when dialing starts and 3005 when the call state returns
 * to idle. Both use the same TaskID bundle.
 */
public class PhoneStatReceiver extends BroadcastReceiver {
	
	private String TAG = "Phone";
	@Override
	public void onReceive(Context context, final Intent intent) {
		Fetch.Debug(TAG, "onReceive");
		final MyApplication app = (MyApplication)context.getApplicationContext();
		app.getCurrentTaskID();
		final int TaskID = 0;
		// Nothing is reported unless the task ID is 1 or more.
		if(TaskID < 1)
			return;
		final Bundle data = new Bundle();
		data.putInt("TaskID", TaskID);
		//如果是拨打电话
        final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
            String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Fetch.Debug(TAG, phoneNumber);
            Fetch.Debug(TAG, context.getPackageName());
            //保存通话信息
            data.putInt("Method", 3004);
            app.SendMessage(Define.HANDLER_TASK, data);
            //监听通话状态
    	    tm.listen(new PhoneStateListener() {
          
    		        @Override
    		        public void onCallStateChanged(int state, String incomingNumber){
    		        	Fetch.Debug(TAG, "状态:" + state);
    		        	switch(state) {
    			        	// Only IDLE is reported. Ringing and off-hook states are logged and
    			        	// ignored.
    			        	case TelephonyManager.CALL_STATE_IDLE : 
    			        			data.putInt("Method", 3005);
    			            		app.SendMessage(Define.HANDLER_TASK, data);
    			        		break;
                    }
                    super.onCallStateChanged(state, incomingNumber);
                }
        }, PhoneStateListener.LISTEN_CALL_STATE);
        
    }
	}
	
}
