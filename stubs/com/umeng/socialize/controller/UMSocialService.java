// Stand-in for the Umeng share SDK: holds what to share and opens the system's plain share chooser.
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

public class UMSocialService {
	private final String title, content, url;

	public UMSocialService(String title, String content, String url) {
		this.title = title;
		this.content = content;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getUrl() {
		return url;
	}

	public void openShare(Activity activity, boolean flag) {
		Intent send = new Intent(Intent.ACTION_SEND);
		send.setType("text/plain");
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(url) ? content : TextUtils.isEmpty(content) ? url : content + " " + url);
		activity.startActivity(Intent.createChooser(send, title));
	}
}
