package com.mellatra.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The core library's name for com.mellatra.widget.MyListView.
 */
public class MyListView extends com.mellatra.widget.MyListView {

	public MyListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
