package com.mellatra.core.widget;

import android.content.Context;

/**
 * The core library's name for com.mellatra.widget.TipsToast.
 */
public class TipsToast extends com.mellatra.widget.TipsToast {

	protected TipsToast(Context context, String text, int duration) {
		super(context, text, duration);
	}

	public static TipsToast makeText_2(Context context, String text, int duration) {
		return new TipsToast(context, text, duration);
	}
}
