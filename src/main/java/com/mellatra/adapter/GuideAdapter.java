package com.mellatra.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.mellatra.Define;
import com.mellatra.lawyer.law.R;

import java.util.List;

/**
 * Pages of the first-run guide. The last page's go_now button ends the guide: it closes the guide
 * screen and asks the handler lent by the launch screen to go on to sign-in (Define.GO_LOGON).
 */
public class GuideAdapter extends PagerAdapter {
	private List<View> views;
	private Context context;
	private Handler handler;

	public GuideAdapter(List<View> views, Context context, Handler handler) {
		this.views = views;
		this.context = context;
		this.handler = handler;
	}

	@Override
	public int getCount() {
		return views == null ? 0 : views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view, 0);
		if (position == views.size() - 1) {
			View go = view.findViewById(R.id.go_now);
			if (go != null)
				go.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						doExit();
					}
				});
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	private void doExit() {
		if (handler != null)
			handler.sendEmptyMessage(Define.GO_LOGON);
		if (context instanceof Activity)
			((Activity) context).finish();
	}
}
