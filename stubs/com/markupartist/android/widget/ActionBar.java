// Stand-in for the android-actionbar widget: a title bar built in code with a home button, the title and action buttons.
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ActionBar extends LinearLayout {
	private final LinearLayout home, actions;
	private final TextView title;
	private final ProgressBar progress;

	public ActionBar(Context context) {
		this(context, null);
	}

	public ActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setMinimumHeight(dp(48));
		home = new LinearLayout(context);
		home.setVisibility(GONE);
		addView(home, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		title = new TextView(context);
		title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		title.setSingleLine(true);
		title.setPadding(dp(8), 0, dp(8), 0);
		addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		progress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progress.setVisibility(GONE);
		addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		actions = new LinearLayout(context);
		addView(actions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setTitle(CharSequence text) {
		title.setText(text);
	}

	public void setTitle(int resid) {
		title.setText(resid);
	}

	public void setHomeAction(Action action) {
		home.removeAllViews();
		home.addView(newButton(action), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		home.setVisibility(isVisible(action) ? VISIBLE : GONE);
	}

	/** The home actions' own icons already show the way up, so there is nothing more to draw. */
	public void setDisplayHomeAsUpEnabled(boolean show) {
	}

	public void setHomeVisibility(int visibility) {
		home.setVisibility(visibility);
	}

	public void addAction(Action action) {
		View button = newButton(action);
		button.setVisibility(isVisible(action) ? VISIBLE : GONE);
		actions.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void removeAction(Action action) {
		View view = actions.findViewWithTag(action);
		if (view != null)
			actions.removeView(view);
	}

	public void setProgressBarVisibility(int visibility) {
		progress.setVisibility(visibility);
	}

	private View newButton(final Action action) {
		String text = action instanceof AbstractAction ? ((AbstractAction) action).getText(getContext()) : null;
		View view;
		if (text != null) {
			TextView button = new TextView(getContext());
			button.setText(text);
			button.setGravity(Gravity.CENTER);
			button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			view = button;
		} else {
			ImageButton button = new ImageButton(getContext());
			if (action.getDrawable() != 0) {
				button.setImageResource(action.getDrawable());
				try {
					text = getResources().getResourceEntryName(action.getDrawable());
				} catch (Exception e) {
				}
			}
			button.setBackgroundColor(Color.TRANSPARENT);
			view = button;
		}
		view.setContentDescription(text);
		view.setPadding(dp(10), 0, dp(10), 0);
		view.setMinimumWidth(dp(48));
		view.setTag(action);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				action.performAction(v);
			}
		});
		return view;
	}

	private static boolean isVisible(Action action) {
		return !(action instanceof AbstractAction) || ((AbstractAction) action).visible;
	}

	private int dp(int value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	public interface Action {
		int getDrawable();

		void performAction(View view);
	}

	/** An action with an icon, and optionally a text shown instead of it; visible false starts it hidden. */
	public static abstract class AbstractAction implements Action {
		private final int drawable, textRes;
		private final String text;
		private final boolean visible;

		public AbstractAction(int drawable) {
			this(drawable, null, 0, true);
		}

		public AbstractAction(int drawable, String text) {
			this(drawable, text, 0, true);
		}

		public AbstractAction(int drawable, int textRes) {
			this(drawable, null, textRes, true);
		}

		public AbstractAction(int drawable, int textRes, boolean visible) {
			this(drawable, null, textRes, visible);
		}

		private AbstractAction(int drawable, String text, int textRes, boolean visible) {
			this.drawable = drawable;
			this.text = text;
			this.textRes = textRes;
			this.visible = visible;
		}

		@Override
		public int getDrawable() {
			return drawable;
		}

		String getText(Context context) {
			return text != null ? text : textRes != 0 ? context.getString(textRes) : null;
		}
	}
}
