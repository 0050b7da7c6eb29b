/*
 * Shows a text that collapses to three lines, with a toggle label, when it runs longer. setText
 * and clicks on the label clear a flag and request a layout. The next onLayout checks the line
 * count once and either hides the toggle or posts a task that flips between collapsed and
 * expanded. mState holds the current mode, and only that task flips it.
 */
package com.mellatra.core.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mellatra.core.R;

/**
 * 基于TextView可以伸展和缩起的文本控件
 */

public class MoreTextView extends LinearLayout implements OnClickListener {

	private static final int DEFAULT_MAX_LINE_COUNT = 3;

	/**
	 * NONE marks short text, SHRINKUP collapsed and SPREAD expanded.
	 */
	private static final int COLLAPSIBLE_STATE_NONE = 0;
	private static final int COLLAPSIBLE_STATE_SHRINKUP = 1;
	private static final int COLLAPSIBLE_STATE_SPREAD = 2;

	private TextView desc;
	private TextView descOp;
	private int mState;
	/**
	 * True once onLayout has handled the current text or click, so later layout passes don't
	 * toggle again.
	 */
	private boolean flag;
	private String shrinkup;
	private String spread;

	private OnSwitchListener onSwitchListener;

	public MoreTextView(Context context) {
		this(context, null);
	}

	public MoreTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		shrinkup = context.getApplicationContext().getString(R.string.text_hide_full_text);
		spread = context.getApplicationContext().getString(R.string.text_show_full_text);
		View view = inflate(context.getApplicationContext(),
				R.layout.more_text_view, this);
		view.setPadding(0, -1, 0, 0);

		desc = (TextView) view.findViewById(R.id.tv_context);

		descOp = (TextView) view.findViewById(R.id.tv_switch_btn);

		if (!isInEditMode())
			descOp.setOnClickListener(this);
	}

	/**
	 * A state of 0 is treated as SPREAD, so the first layout collapses long text; passing SHRINKUP
	 * makes it open expanded instead.
	 */
	public final void setText(CharSequence charSequence, int state) {
		desc.setText(charSequence);

		flag = false;

		mState = state == 0 ? COLLAPSIBLE_STATE_SPREAD : state;

		requestLayout();
	}

	@Override
	public void onClick(View v) {
		// Clearing the flag makes the next layout post the toggle task.
		flag = false;
		requestLayout();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (!isInEditMode()) {
			if (flag)
				return;
			flag = true;
			// Three or fewer lines need no toggle, and the cap of four leaves such text uncut.
			if (desc.getLineCount() <= DEFAULT_MAX_LINE_COUNT) {
				mState = COLLAPSIBLE_STATE_NONE;
				descOp.setVisibility(View.GONE);
				desc.setMaxLines(DEFAULT_MAX_LINE_COUNT + 1);
			} else {
				// Posted rather than run here, so the line limit and label change happen after
				// this layout pass.
				post(new InnerRunnable());
			}
		}
	}

	class InnerRunnable implements Runnable {
		@Override
		public void run() {
			// The listener sees the mode before the flip, for example SPREAD on the first
			// collapse.
			if (onSwitchListener != null)
				onSwitchListener.onSwitch(mState);
			if (mState == COLLAPSIBLE_STATE_SPREAD) {
				desc.setMaxLines(DEFAULT_MAX_LINE_COUNT);
				descOp.setVisibility(View.VISIBLE);
				descOp.setText(spread);
				mState = COLLAPSIBLE_STATE_SHRINKUP;
			} else if (mState == COLLAPSIBLE_STATE_SHRINKUP) {
				desc.setMaxLines(Integer.MAX_VALUE);
				descOp.setVisibility(View.VISIBLE);
				descOp.setText(shrinkup);
				mState = COLLAPSIBLE_STATE_SPREAD;
			}
		}
	}

	public void setOnSwitchListener(OnSwitchListener onSwitchListener) {
		this.onSwitchListener = onSwitchListener;
	}

	public interface OnSwitchListener {

		void onSwitch(int currentState);
	}
}
