package com.mellatra.core.util;

import android.content.Context;
import android.text.TextUtils;

import com.umeng.socialize.controller.UMSocialService;

public class ShareUtils {

	/**
	 * Share controller for the title, text and link; an empty text shares the title. The icon
	 * resource (0 for none) is not used by the share chooser.
	 */
	public static UMSocialService getUMSocialService(Context context, String title, String content, String url,
			int icon) {
		return new UMSocialService(title, TextUtils.isEmpty(content) ? title : content, url);
	}
}
