/*
 * Shows a guide image once per page, sized to the full screen width and anchored to the bottom.
 * Whether a page has been seen is stored in the "GuideDialog" shared preferences. Tapping the
 * image writes true under the page id's string and dismisses the dialog. IsFirst reads that flag.
 * ShowGuide builds the dialog, sets its transparency, and shows it only while the flag is unset,
 * returning null otherwise.
 */
package com.mellatra.widget;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.Helper;

public class GuideDialog extends Dialog {
	private static GuideDialog dialog;

	private SharedPreferences guide_shp;

	private ImageView iv;

	private int pageId;

	private int resId;

	private boolean alpha;

	/**
	 * Only opens the preferences; pageId stays 0, so IsFirst checks the key "0".
	 */
	public GuideDialog(Context context) {
		super(context);
		guide_shp = context.getSharedPreferences("GuideDialog", Context.MODE_PRIVATE);
	}

	@SuppressLint("NewApi")
	public GuideDialog(Context context, int PageId, int resId) {
		super(context, R.style.GuideDialog);
		setContentView(R.layout.image_item_full);
		pageId = PageId;
		this.resId = resId;
		guide_shp = context.getSharedPreferences("GuideDialog", Context.MODE_PRIVATE);
		findViewById(R.id.progressBar1).setVisibility(View.GONE);
		iv = (ImageView) findViewById(R.id.imageView1);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		// If the drawable fails to load, the stack trace is printed and the dialog is still built
		// with no image.
		try {
			Drawable drawable = context.getResources().getDrawable(this.resId);
			iv.setImageDrawable(drawable);
		} catch (Exception e) {
			e.printStackTrace();
		}
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The key is the page id in decimal, so page 12 stores "12". commit writes it
				// synchronously before dismiss runs.
				guide_shp.edit().putBoolean(String.valueOf(pageId), true).commit();
				dismiss();
			}
		});

		Window window = getWindow();
		window.setGravity(Gravity.BOTTOM);
		WindowManager.LayoutParams wl = window.getAttributes();
		Display display = window.getWindowManager().getDefaultDisplay();

		// On API 13 and above the width comes from getSize, and below that from getWidth; either
		// way the window spans the display width.
		if (Helper.ApiVersion >= 13) {
			Point size = new Point();
			display.getSize(size);
			wl.width = size.x;
		} else {
			wl.width = display.getWidth();
		}
		if (isAlpha()) {
			wl.alpha = 0.9f;
		}
		window.setAttributes(wl);
	}

	public void setImageResource(int resId) {
		this.resId = resId;
		iv.setImageResource(resId);
	}

	public boolean IsFirst() {
		return !guide_shp.getBoolean(String.valueOf(pageId), false);
	}

	public static GuideDialog ShowGuide(Context context, int PageId, int guideResourceId) {
		// The short form makes the dialog slightly see-through by default.
		return ShowGuide(context, PageId, guideResourceId, true);
	}

	public static GuideDialog ShowGuide(Context context, int PageId, int guideResourceId, boolean isAlpha) {
		GuideDialog dialog = new GuideDialog(context, PageId, guideResourceId);
		dialog.setAlpha(isAlpha);
		// Callers must check for null, because an already-seen page gets a dismissed dialog and
		// null is returned.
		if (dialog.IsFirst()) {
			dialog.show();
		} else {
			dialog.dismiss();
			dialog = null;
		}
		return dialog;
	}

	public boolean isAlpha() {
		return alpha;
	}

	public void setAlpha(boolean alpha) {
		this.alpha = alpha;
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		// 0.9 makes the window slightly translucent, and 1.0 makes it fully opaque.
		wl.alpha = alpha ? 0.9f : 1.0f;
		window.setAttributes(wl);
	}
}
