// Stand-in for the SlidingMenu library: the content with a left and a right menu laid over it, shown and hidden at once.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private final FrameLayout content, menu, secondaryMenu;
	private OnOpenedListener onOpenedListener;

	public interface OnOpenedListener {
		void onOpened();
	}

	public SlidingMenu(Context context) {
		super(context);
		content = addContainer(LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		menu = addContainer(LayoutParams.MATCH_PARENT, Gravity.LEFT);
		secondaryMenu = addContainer(LayoutParams.MATCH_PARENT, Gravity.RIGHT);
	}

	private FrameLayout addContainer(int width, int gravity) {
		FrameLayout frame = new FrameLayout(getContext());
		// a closed menu stays laid out behind the content, as the library's does, so its fragments are made at once
		if (getChildCount() > 0) {
			frame.setVisibility(INVISIBLE);
			frame.setClickable(true);
		}
		addView(frame, new LayoutParams(width, LayoutParams.MATCH_PARENT, gravity));
		return frame;
	}

	public void setContent(View view) {
		content.removeAllViews();
		content.addView(view);
	}

	public void setContent(int layout) {
		setContent(LayoutInflater.from(getContext()).inflate(layout, content, false));
	}

	public void setMenu(int layout) {
		menu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layout, menu, true);
	}

	public void setSecondaryMenu(int layout) {
		secondaryMenu.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layout, secondaryMenu, true);
	}

	/** The width of the content left visible beside the open left menu. */
	public void setBehindOffsetRes(int resid) {
		((LayoutParams) menu.getLayoutParams()).rightMargin = getResources().getDimensionPixelSize(resid);
		menu.requestLayout();
	}

	public void setRightBehindWidthRes(int resid) {
		secondaryMenu.getLayoutParams().width = getResources().getDimensionPixelSize(resid);
		secondaryMenu.requestLayout();
	}

	// Both menus are always there and open at once, with no dragging, shadow or fading to set.
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
	}

	public void setTouchAllowedDirection(int direction) {
	}

	public void setShadowDrawable(int resid) {
	}

	public void setFadeEnabled(boolean enabled) {
	}

	public void setBehindScrollScale(float scale) {
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void showMenu(boolean animate) {
		show(menu, secondaryMenu);
	}

	public void showSecondaryMenu() {
		show(secondaryMenu, menu);
	}

	public void showSecondaryMenu(boolean animate) {
		show(secondaryMenu, menu);
	}

	public void showContent() {
		menu.setVisibility(INVISIBLE);
		secondaryMenu.setVisibility(INVISIBLE);
	}

	public boolean isMenuShowing() {
		return getCurrentItem() != 1;
	}

	/** 0 while the left menu shows, 1 for the content alone, 2 while the right menu shows. */
	public int getCurrentItem() {
		return menu.getVisibility() == VISIBLE ? 0 : secondaryMenu.getVisibility() == VISIBLE ? 2 : 1;
	}

	private void show(View open, View other) {
		other.setVisibility(INVISIBLE);
		if (open.getVisibility() == VISIBLE)
			return;
		open.setVisibility(VISIBLE);
		if (onOpenedListener != null)
			onOpenedListener.onOpened();
	}
}
