/*
 * A short-lived Activity shown as a banner across the top of the screen. It is filled from the
 * intent's "Title", "Message" and "Icon" extras and stamped with the current time as HH:mm. It
 * finishes itself after 5000 ms. A tap on either clickable region opens the target named by the
 * "className" extra. Without a "plugin" extra that target is started directly as an activity with
 * all extras forwarded; with one it goes through MyApplication's RunPlugins. The banner then
 * closes.
 */
package com.mellatra.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.mellatra.Config;
import com.mellatra.MyApplication;
import com.mellatra.lawyer.lib.R;
import com.mellatra.utils.TimeHelper;

public class TopToast extends Activity implements View.OnClickListener {
	private ImageLoader imageLoader = ImageLoader.getInstance();

	/**
	 * Posts the delayed self-close from onCreate.
	 */
	private Handler mHandler = new Handler();

	public ViewHolder holder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tips_top);
		// Built after setContentView, because the holder looks its views up through the activity's
		// findViewById.
		holder = new ViewHolder();
		holder.tv_time.setText(TimeHelper.toString(TimeHelper.getDate(), "HH:mm"));
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("Title"));
		setMessage(intent.getStringExtra("Message"));
		// "Icon" can be either a URL string or an int resource id. getStringExtra returns null for
		// an int extra, which falls back to the id, and 0 is used when the extra is absent.
		String icon = intent.getStringExtra("Icon");
		if (icon != null) {
			setIcon(icon);
		} else {
			setIcon(intent.getIntExtra("Icon", 0));
		}
		Window window = getWindow();
		window.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL);
		// Both the flags and the mask are FLAG_ALT_FOCUSABLE_IM, so only that flag changes.
		window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM, WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		holder.ll1.setOnClickListener(this);
		holder.rl1.setOnClickListener(this);
		// Closes the banner after 5000 ms whether or not it was tapped.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				TopToast.this.finish();
			}
		}, 5000);
	}

	/**
	 * @param icon
	 *            图标地址
	 */
	public void setIcon(String icon) {
		// A null or empty URL leaves the image unchanged; otherwise it loads with the shared
		// head-image display options.
		if (!TextUtils.isEmpty(icon)) {
			imageLoader.displayImage(icon, holder.iv_icon, Config.getHeadOption());
		}
	}

	/**
	 * @param iconResId
	 *            图标资源ID
	 */
	public void setIcon(int iconResId) {
		holder.iv_icon.setImageResource(iconResId);
	}

	/**
	 * Writes into the banner's own title view instead of the activity title.
	 */
	@Override
	public void setTitle(CharSequence title) {
		holder.tv_title.setText(title);
	}

	public void setMessage(CharSequence message) {
		holder.tv_msg.setText(message);
	}

	@Override
	public void onClick(View v) {
		String className = getIntent().getStringExtra("className");
		String plugin = getIntent().getStringExtra("plugin");
		// An empty or missing plugin means a direct launch. The target is an explicit ACTION_MAIN
		// intent to className in this app, carrying every incoming extra.
		if (TextUtils.isEmpty(plugin)) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setClassName(this, className);
			Bundle bundle = getIntent().getExtras();
			if (bundle != null)
				intent.putExtras(bundle);
			startActivity(intent);
		} else {
			// When a plugin is named, the class name and all extras are handed to the
			// application's plugin runner.
			MyApplication.getInstance(this).RunPlugins(plugin, className, getIntent().getExtras());
		}
		// The banner closes after either path.
		finish();
	}

	private class ViewHolder {
		private TextView tv_title, tv_msg, tv_time;

		private ImageView iv_icon;

		private View rl1, ll1;

		public ViewHolder() {
			this.tv_title = (TextView) findViewById(R.id.tips_title);
			this.tv_msg = (TextView) findViewById(R.id.tips_msg);
			this.tv_time = (TextView) findViewById(R.id.tips_time);
			this.iv_icon = (ImageView) findViewById(R.id.tips_icon);
			this.rl1 = findViewById(R.id.rl1);
			this.ll1 = findViewById(R.id.ll1);
		}

	}
}
