/*
 * On any broadcast, builds an IWXAPI client through WXAPIFactory and registers the app id string
 * with it; the intent's contents are not read.
 */
package com.mellatra.core.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeixinRegister extends BroadcastReceiver {

	private String tag=WeixinRegister.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(tag, "收到广播消息");
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp("YOUR_WEIXIN_APP_ID");
	}
}
