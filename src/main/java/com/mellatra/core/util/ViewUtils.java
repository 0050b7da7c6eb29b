package com.mellatra.core.util;

import android.content.Context;
import android.view.View;

public class ViewUtils {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View view, int id) {
		return (T) view.findViewById(id);
	}

	public static int dip2px(Context context, int dpValue) {
		return IntegerUtils.dip2px(context, dpValue);
	}
}
