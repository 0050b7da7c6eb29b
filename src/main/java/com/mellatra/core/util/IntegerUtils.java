package com.mellatra.core.util;

import android.content.Context;

public class IntegerUtils {

	/**
	 * Converts dp to pixels for the screen density, rounded.
	 */
	public static int dip2px(Context context, float dpValue) {
		return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
