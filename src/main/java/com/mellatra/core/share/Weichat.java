package com.mellatra.core.share;

import android.content.Context;
import android.util.Log;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Wraps WeChat sharing (to a friend, or to the moments circle) through the WeChat SDK, which
 * offers no send call here: the share is registered and logged only.
 */
public class Weichat {
	private static Weichat m_instance;
	private static String tag = Weichat.class.getSimpleName();
	private String appId;
	private String appSecret;
	private Context context;
	private IWXAPI api;

	public static Weichat getInstance(Context context) {
		if (m_instance == null) {
			synchronized (Weichat.class) {
				if (m_instance == null) {
					m_instance = new Weichat(context);
				}
			}
		}
		return m_instance;
	}

	public Weichat(Context context) {
		this.context = context;
	}

	private void init() {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, appId);
			api.registerApp(appId);
		}
	}

	public void doShare(Share model) {
		init();
		Log.d(tag, "share " + model.getTitle() + " " + model.getUrl());
	}

	public void doShareCircle(Share model) {
		init();
		Log.d(tag, "share to circle " + model.getTitle() + " " + model.getUrl());
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}
}
