// Stand-in for the WeChat SDK's factory: there is no WeChat app to talk to, so registering always succeeds.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return true;
			}
		};
	}
}
