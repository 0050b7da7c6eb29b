package com.mellatra.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the chat plugin panel (grids of plugin entries) under the chat input.
 */
public class ChatPluginAdapter extends PagerAdapter {
	private Context context;
	private List<View> views = new ArrayList<View>();

	public ChatPluginAdapter(Context context) {
		this.context = context;
	}

	public void setData(List<View> data) {
		views.clear();
		views.addAll(data);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return views.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = views.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
