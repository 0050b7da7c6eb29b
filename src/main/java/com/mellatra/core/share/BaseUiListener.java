package com.mellatra.core.share;

import android.util.Log;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

/** Logs the outcome of a QQ share. */
public class BaseUiListener implements IUiListener {
	private static String tag = BaseUiListener.class.getSimpleName();

	@Override
	public void onComplete(Object response) {
		Log.d(tag, "onComplete " + response);
	}

	@Override
	public void onError(UiError error) {
		Log.d(tag, "onError " + error.errorCode + " " + error.errorMessage);
	}

	@Override
	public void onCancel() {
		Log.d(tag, "onCancel");
	}
}
