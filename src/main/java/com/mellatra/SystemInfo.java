/*
 * Lazily created singleton that holds the TelephonyManager and returns the device id from it.
 */
package com.mellatra;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SystemInfo {
	private static SystemInfo m_Instance;
	public static SystemInfo getInstance(Context context){
		// The first caller's context is kept. Later calls reuse it whatever context they pass.
		if(m_Instance==null){
			m_Instance=new SystemInfo(context);
		}
		return m_Instance;
	}
	private Context context;
	private TelephonyManager tm;
	public SystemInfo(Context context) {
		this.context=context;
		tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	public String getIMEI(){
		// Returns whatever getDeviceId gives.
		return tm.getDeviceId();
	}
}
