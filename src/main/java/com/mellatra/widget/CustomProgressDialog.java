package com.mellatra.widget;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellatra.lawyer.lib.R;

/**
 * A spinner with an optional message. show opens one and keeps it, so that close can shut it from
 * anywhere; a new show replaces the one still open.
 */
public class CustomProgressDialog extends Dialog {
	private static CustomProgressDialog dialog;

	public CustomProgressDialog(Context context) {
		super(context, R.style.CustomProgressDialog);
	}

	public static CustomProgressDialog show(Context context, String message, boolean cancelable) {
		close();
		dialog = new CustomProgressDialog(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(message);
		text.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
		layout.addView(text);
		dialog.setContentView(layout);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}

	public static void close() {
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
		dialog = null;
	}
}
