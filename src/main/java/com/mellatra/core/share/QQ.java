/*
 * Sends a link share to QQ through the Tencent SDK, keeping one instance per context. getInstance
 * compares contexts by reference and builds a new instance when they differ. The app id must be
 * set before the first doShare, because init creates the SDK client lazily with that id and reuses
 * it afterwards. doShare copies the title, description, target URL and image URL into a bundle and
 * passes it to the SDK with the context cast to Activity.
 */
package com.mellatra.core.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.tauth.Tencent;
import com.umeng.socialize.utils.Log;

public class QQ {
	private static QQ m_instance;
	private static String tag = QQ.class.getSimpleName();
	private String appId;

	private String appSecret;
	private Context context;
	private Tencent tencent;

	public static QQ getInstance(Context context) {
		if (m_instance == null || m_instance.context != context) {
			synchronized (QQ.class) {
				if (m_instance == null || m_instance.context != context) {
					m_instance = new QQ(context);
				}
			}
		}

		return m_instance;
	}

	public QQ(Context context) {
		this.context = context;
	}

	private void init() {
		if (tencent == null) {
			tencent = Tencent.createInstance(getAppId(), context);
		}
	}

	public void doShare(Share model) {
		init();
		final Bundle params = new Bundle();
		params.putInt("req_type", 1);
		params.putString("title", model.getTitle());
		params.putString("summary", model.getDescription());
		params.putString("targetUrl", model.getUrl());
		params.putString("imageUrl", model.getPicUrl());
		try {
			Log.d(tag, "context is null "+(context==null));
			// A context that is not an Activity throws here; the exception is caught and printed,
			// so the caller sees no error and nothing is shared.
			tencent.shareToQQ((Activity) context, params,
					new BaseUiListener());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void doShareQzone(Share model) {

	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppSecret() {
		return appSecret;
	}

	public void setAppSecret(String appSecret) {
		this.appSecret = appSecret;
	}

}
