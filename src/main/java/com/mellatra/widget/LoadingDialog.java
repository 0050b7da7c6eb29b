/*
 * Shows a non-cancelable progress message in a small inflated layout. The message and optional
 * layout id stay in fields until onCreate, on the first show, inflates the view and applies them.
 * After that, setText updates the shown text directly.
 */
package com.mellatra.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mellatra.core.R;

/**
 * 加载对话框，统一管理
 */
public class LoadingDialog extends AlertDialog {
	private String tag = LoadingDialog.class.getSimpleName();
	private String message = null;
	/**
	 * 0 or null selects the default small layout. It is read only in onCreate, so set it before
	 * the first show.
	 */
	private Integer layoutId = 0;
	private TextView tips_loading_msg;

	public LoadingDialog(Context context) {
		super(context);
		this.message = "loading...";
	}

	public LoadingDialog(Context context, int theme, int layoutId,
			String message) {
		super(context, theme);
		this.message = message;
		this.layoutId = layoutId;
	}

	public LoadingDialog(Context context, int theme, String message) {
		super(context, theme);
		this.message = message;
	}

	public LoadingDialog(Context context, String message) {
		super(context);
		this.message = message;
	}

	public void setlayoutId(Integer layoutId) {
		this.layoutId = layoutId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LayoutInflater inflate = LayoutInflater.from(getContext()
				.getApplicationContext());
		View view = inflate.inflate(layoutId != null && layoutId != 0 ? layoutId
				: R.layout.tips_loading_small, null);
		setContentView(view);
		setCancelable(false);
		// The chosen layout must contain this id, or the next line fails.
		tips_loading_msg = (TextView) view.findViewById(R.id.tips_loading_msg);
		tips_loading_msg.setText(message);
	}

	public void setText(String message) {
		this.message = message;
		// Before onCreate the view is null, so the text is kept and applied when the dialog is
		// created.
		if (tips_loading_msg != null) {
			tips_loading_msg.setText(this.message);
		}
	}

	public void setText(int resId) {
		setText(getContext().getApplicationContext().getResources().getString(resId));
	}

	@Override
	public void onBackPressed() {
		// The dialog is not cancelable, so the default back handling would not close it;
		// dismissing here lets back close it anyway.
		if (isShowing()) {
			dismiss();
		}
		super.onBackPressed();
	}

}
