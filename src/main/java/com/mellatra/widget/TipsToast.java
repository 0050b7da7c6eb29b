package com.mellatra.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A toast in the middle of the screen showing an icon (hidden until setIcon) above a text.
 */
public class TipsToast extends Toast {
	private ImageView icon;
	private TextView text;

	protected TipsToast(Context context, String message, int duration) {
		super(context);
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(padding, padding, padding, padding);
		layout.setBackgroundColor(0xCC000000);
		icon = new ImageView(context);
		icon.setVisibility(View.GONE);
		layout.addView(icon);
		text = new TextView(context);
		text.setTextColor(Color.WHITE);
		text.setGravity(Gravity.CENTER);
		text.setText(message);
		layout.addView(text);
		setView(layout);
		setGravity(Gravity.CENTER, 0, 0);
		setDuration(duration);
	}

	public static TipsToast makeText_2(Context context, String text, int duration) {
		return new TipsToast(context, text, duration);
	}

	public TipsToast setIcon(int resId) {
		icon.setImageResource(resId);
		icon.setVisibility(View.VISIBLE);
		return this;
	}

	@Override
	public void setText(CharSequence s) {
		text.setText(s);
	}
}
