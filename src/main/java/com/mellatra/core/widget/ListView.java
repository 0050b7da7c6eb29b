package com.mellatra.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The chat list of core.im.DialogView. Its callers switch pull-to-refresh and load-more off and
 * register no listener for them, so this list keeps only the switches: with no listener no
 * refresh or load ever starts, and stopRefresh and stopLoadMore have nothing to end.
 */
public class ListView extends android.widget.ListView {
	private boolean pullRefreshEnable, pullLoadEnable;

	public ListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
	}

	public void stopRefresh() {
	}

	public void stopLoadMore() {
	}
}
