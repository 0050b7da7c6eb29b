package com.mellatra.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView (mListView) under a header that a pull down from the top of the list opens: released
 * far enough, it calls onRefresh. A "load more" row at the end of the list, shown while setMore(true),
 * calls onLoadMore when tapped, or when the list is scrolled to its end with setAutoLoadMore(true).
 * With OnRefreshToTop the list goes back to its first row when a refresh completes.
 */
public class PullDownListView extends LinearLayout implements AbsListView.OnScrollListener {
	public ListView mListView;
	public boolean OnRefreshToTop;
	private OnRefreshListioner mListener;
	private TextView mHeader, mFooter;
	private boolean mMore, mAutoLoadMore, mRefreshing, mLoading;
	private float mDownY;
	private int mHeaderHeight, mTouchSlop;

	public PullDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		addView(mHeader, ViewGroup.LayoutParams.MATCH_PARENT, 0);
		mListView = new ListView(context);
		mListView.setOnScrollListener(this);
		addView(mListView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		mFooter = new TextView(context);
		mFooter.setGravity(Gravity.CENTER);
		mFooter.setMinHeight(mHeaderHeight);
		mFooter.setText("加载更多");
		mFooter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		FrameLayout box = new FrameLayout(context);
		box.addView(mFooter, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mFooter.setVisibility(GONE);
		mListView.addFooterView(box, null, false);
	}

	public void setRefreshListioner(OnRefreshListioner listener) {
		mListener = listener;
	}

	public void setMore(boolean more) {
		mMore = more;
		mFooter.setVisibility(more ? VISIBLE : GONE);
	}

	public void setAutoLoadMore(boolean autoLoadMore) {
		mAutoLoadMore = autoLoadMore;
	}

	public void Refresh() {
		mRefreshing = true;
		setHeader(mHeaderHeight, "正在刷新...");
		if (mListener != null)
			mListener.onRefresh();
	}

	public void onRefreshComplete() {
		mRefreshing = false;
		setHeader(0, "");
		if (OnRefreshToTop)
			mListView.setSelection(0);
	}

	public void onLoadMoreComplete() {
		mLoading = false;
		mFooter.setText("加载更多");
	}

	private void loadMore() {
		if (mLoading || mListener == null)
			return;
		mLoading = true;
		mFooter.setText("正在加载...");
		mListener.onLoadMore();
	}

	private void setHeader(int height, String text) {
		mHeader.setText(text);
		mHeader.getLayoutParams().height = height;
		mHeader.requestLayout();
	}

	private boolean isAtTop() {
		return mListView.getFirstVisiblePosition() == 0
				&& (mListView.getChildCount() == 0 || mListView.getChildAt(0).getTop() >= mListView.getPaddingTop());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			mDownY = ev.getY();
		return ev.getAction() == MotionEvent.ACTION_MOVE && !mRefreshing && mListener != null
				&& ev.getY() - mDownY > mTouchSlop && isAtTop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mRefreshing)
			return true;
		int pulled = (int) Math.max(0, (ev.getY() - mDownY) / 2);
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			setHeader(pulled, pulled >= mHeaderHeight ? "松开刷新" : "下拉刷新");
			break;
		case MotionEvent.ACTION_UP:
			if (pulled >= mHeaderHeight) {
				Refresh();
				break;
			}
		case MotionEvent.ACTION_CANCEL:
			setHeader(0, "");
			break;
		}
		return true;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && mAutoLoadMore && mMore
				&& view.getLastVisiblePosition() >= view.getCount() - 1)
			loadMore();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public interface OnRefreshListioner {
		void onRefresh();

		void onLoadMore();
	}
}
