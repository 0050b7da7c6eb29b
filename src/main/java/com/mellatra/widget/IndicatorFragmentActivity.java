package com.mellatra.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ActionBar;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.lawyer.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity with an ActionBar (id actionBar1), a row of tab titles and a ViewPager of the tabs'
 * fragments. Subclasses add their tabs in supplyTabs, which returns the tab shown first.
 */
public abstract class IndicatorFragmentActivity extends FragmentActivity {
	protected List<TabInfo> mTabs;
	protected TitleIndicator mIndicator;
	protected ViewPager mPager;
	protected HttpUtils httpUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		httpUtils = HttpUtils.getInstance(this);
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		ActionBar actionBar = new ActionBar(this, null);
		actionBar.setId(R.id.actionBar1);
		root.addView(actionBar, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mIndicator = new TitleIndicator(this);
		root.addView(mIndicator, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mPager = new ViewPager(this);
		mPager.setId(R.id.viewpager);
		root.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(root);
		mTabs = new ArrayList<TabInfo>();
		mIndicator.init(mPager, getSupportFragmentManager(), mTabs, supplyTabs(mTabs), null);
		onCreated();
	}

	public void navigate(int index) {
		mPager.setCurrentItem(index);
	}

	protected abstract int supplyTabs(List<TabInfo> tabs);

	protected abstract void onCreated();

	/**
	 * The row of tab titles; a tapped title turns its page, the current one is highlighted, and
	 * updateChildTips shows or hides a red dot beside a title.
	 */
	public static class TitleIndicator extends LinearLayout implements ViewPager.OnPageChangeListener {
		private ViewPager.OnPageChangeListener mListener;

		public TitleIndicator(Context context) {
			super(context);
			setOrientation(HORIZONTAL);
		}

		void init(final ViewPager pager, FragmentManager fm, final List<TabInfo> tabs, int current,
				ViewPager.OnPageChangeListener listener) {
			int padding = dip(10);
			for (int i = 0; i < tabs.size(); i++) {
				// After a restart the pager adapter finds its fragments again under these tags.
				Fragment restored = fm.findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
				if (restored != null)
					tabs.get(i).fragment = restored;
				TextView title = new TextView(getContext());
				title.setText(tabs.get(i).title);
				title.setGravity(Gravity.CENTER);
				title.setPadding(0, padding, 0, padding);
				final int index = i;
				title.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						pager.setCurrentItem(index);
					}
				});
				addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			}
			pager.setAdapter(new FragmentPagerAdapter(fm) {
				@Override
				public Fragment getItem(int position) {
					return tabs.get(position).createFragment();
				}

				@Override
				public int getCount() {
					return tabs.size();
				}
			});
			// every tab stays attached, so the fragments from createFragment stay usable
			pager.setOffscreenPageLimit(Math.max(1, tabs.size() - 1));
			pager.setCurrentItem(current);
			select(pager.getCurrentItem());
			pager.setOnPageChangeListener(this);
			mListener = listener;
		}

		public void updateChildTips(int position, boolean showTips) {
			ShapeDrawable dot = null;
			if (showTips) {
				dot = new ShapeDrawable(new OvalShape());
				dot.getPaint().setColor(Color.RED);
				dot.setBounds(0, 0, dip(6), dip(6));
			}
			((TextView) getChildAt(position)).setCompoundDrawables(null, null, dot, null);
		}

		private void select(int position) {
			for (int i = 0; i < getChildCount(); i++) {
				((TextView) getChildAt(i)).setTextColor(i == position ? 0xFFFF8800 : 0xFF666666);
			}
		}

		private int dip(int value) {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
		}

		@Override
		public void onPageSelected(int position) {
			select(position);
			if (mListener != null)
				mListener.onPageSelected(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}
}
