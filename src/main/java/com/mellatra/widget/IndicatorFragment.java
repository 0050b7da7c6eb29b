package com.mellatra.widget;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.mellatra.activity.BaseFragment;
import com.mellatra.lawyer.lib.R;
import com.mellatra.widget.IndicatorFragmentActivity.TitleIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment form of IndicatorFragmentActivity. onCreated names the layout (setLayoutResid) and the
 * ViewPager in it (setPagerResid, default viewpager); the row of tab titles is put above that
 * pager. onInited runs once the view exists, onPageSelected when the user turns a page.
 */
public abstract class IndicatorFragment extends BaseFragment implements ViewPager.OnPageChangeListener {
	protected List<TabInfo> mTabs;
	protected TitleIndicator mIndicator;
	protected ViewPager mPager;
	protected int mCurrentTab;
	private int mLayoutResid;
	private int mPagerResid = R.id.viewpager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		onCreated();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(mLayoutResid, container, false);
		mPager = (ViewPager) view.findViewById(mPagerResid);
		// the pager's place is taken by a column holding the titles and then the pager
		ViewGroup parent = (ViewGroup) mPager.getParent();
		int index = parent.indexOfChild(mPager);
		ViewGroup.LayoutParams params = mPager.getLayoutParams();
		parent.removeViewAt(index);
		LinearLayout column = new LinearLayout(getActivity());
		column.setOrientation(LinearLayout.VERTICAL);
		mIndicator = new TitleIndicator(getActivity());
		column.addView(mIndicator, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		column.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		parent.addView(column, index, params);
		mTabs = new ArrayList<TabInfo>();
		mIndicator.init(mPager, getChildFragmentManager(), mTabs, supplyTabs(mTabs), this);
		mCurrentTab = mPager.getCurrentItem();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		onInited();
	}

	protected void setLayoutResid(int layoutResid) {
		mLayoutResid = layoutResid;
	}

	protected void setPagerResid(int pagerResid) {
		mPagerResid = pagerResid;
	}

	public void navigate(int index) {
		if (mPager != null)
			mPager.setCurrentItem(index);
	}

	protected abstract int supplyTabs(List<TabInfo> tabs);

	protected abstract void onCreated();

	public void onInited() {
	}

	@Override
	public void onPageSelected(int position) {
		mCurrentTab = position;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
