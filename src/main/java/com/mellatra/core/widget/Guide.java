package com.mellatra.core.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mellatra.core.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages in a ViewPager with a row of dots in a LinearLayout. The subclass adds the pages in AddView,
 * which returns the first page and may pick the dot drawable (setDotResid); the dot of the current
 * page is the disabled one.
 */
public abstract class Guide implements ViewPager.OnPageChangeListener {
	private List<View> views = new ArrayList<View>();
	private ImageView[] dots;
	private int dotResid = R.drawable.dot;
	private int currentIndex;

	public Guide(Context context, ViewPager vp, LinearLayout ll) {
		currentIndex = AddView(views);
		ll.removeAllViews();
		dots = new ImageView[views.size()];
		for (int i = 0; i < views.size(); i++) {
			dots[i] = new ImageView(context);
			dots[i].setImageResource(dotResid);
			dots[i].setPadding(15, 15, 15, 15);
			dots[i].setEnabled(i != currentIndex);
			ll.addView(dots[i]);
		}
		vp.setAdapter(new PagerAdapter() {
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
				container.addView(views.get(position));
				return views.get(position);
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		vp.setOnPageChangeListener(this);
		vp.setCurrentItem(currentIndex);
	}

	protected abstract int AddView(List<View> views);

	protected void setDotResid(int resid) {
		dotResid = resid;
	}

	@Override
	public void onPageSelected(int position) {
		dots[currentIndex].setEnabled(true);
		dots[position].setEnabled(false);
		currentIndex = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
