package com.mellatra.core.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The core library's name for com.mellatra.widget.MyGridView.
 */
public class MyGridView extends com.mellatra.widget.MyGridView {

	public MyGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
