/*
 * Shows a swipeable, full-screen gallery of images whose URLs arrive as the "items" intent extra.
 * Init turns each URL into an inflated page whose tag is an ImageHolder, hands the shared views
 * list to MyPageAdapter, and builds one indicator dot per page. Only the first page is loaded up
 * front. After that, pageChangeListener loads each page's image when it is selected and moves the
 * dark dot, with CurrentIndex recording which dot is marked. LoadImage passes each request to the
 * shared ImageLoader and shows the page's progress bar until the load ends.
 */
package com.mellatra.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.lawyer.law.BaseActivity;
import com.mellatra.lawyer.law.R;
import com.mellatra.utils.DrawingHelper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示大图
 */
public class ShowPicturesActivity extends BaseActivity {

	private Context context;
	private ViewHolder holder;
	private ImageLoader loader = ImageLoader.getInstance();
	private List<View> views = new ArrayList<View>();

	/**
	 * Sets the bitmap only when the id passed as the first extra parameter equals the image view's
	 * String tag; a result for any other id is logged and dropped.
	 */
	DrawingHelper.ImageCallback callback = new DrawingHelper.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
			// 刷新图片
			if (imageView != null && bitmap != null) {
				String ImageID = (String) params[0];
				if (ImageID != null && ImageID.equals((String) imageView.getTag())) {
					imageView.setImageBitmap(bitmap);
				} else {
					Log.e(TAG, "callback, bmp not match");
				}
			} else {
				Log.e(TAG, "callback, bmp null");
			}
		}
	};
	private MyPageAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_pictures);

		context = this;
		holder = new ViewHolder();
		holder.rl_bottom = (RelativeLayout) findViewById(R.id.photo_relativeLayout);
		// 0x70000000 is black with alpha 0x70, a translucent bar, and it starts hidden.
		holder.rl_bottom.setBackgroundColor(0x70000000);
		holder.rl_bottom.setVisibility(View.GONE);

		holder.pager = (ViewPager) findViewById(R.id.viewpager);
		// 注册一个事件监听
		holder.pager.setOnPageChangeListener(pageChangeListener);

		Init();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void Init() {
		List<String> items = new ArrayList<String>();

		// A missing extra leaves the empty list, giving zero pages, no dots and a pager count of
		// 0. A present extra is cast to a List of URL strings.
		Serializable obj = getIntent().getSerializableExtra("items");
		if (obj != null) {
			items = (List<String>) obj;
		}
		InitViews(items);
		// Built after InitViews fills views, because the adapter caches the list size once when it
		// is constructed.
		adapter = new MyPageAdapter(views);
		holder.pager.setAdapter(adapter);
		initDots();
	}

	/**
	 * Serves the prebuilt page views directly: the object returned for a position is the View
	 * itself, which is why isViewFromObject compares by identity.
	 */
	class MyPageAdapter extends PagerAdapter {
		private List<View> listViews;
		private int size;

		public MyPageAdapter(List<View> listViews) {
			this.listViews = listViews;
			// size is fixed here and changed only by setListViews, so later edits to the list are
			// not seen by getCount.
			size = listViews == null ? 0 : listViews.size();
		}

		public void setListViews(ArrayList<View> listViews) {
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the pager drop and re-instantiate every page whenever
			// notifyDataSetChanged is called.
			return POSITION_NONE;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(listViews.get(position % size));
		}

		@Override
		public void finishUpdate(View container) {
		}

		/**
		 * position % size maps the pager position onto the list; with size 0, getCount is 0, so
		 * the pager asks for no items.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			// Any exception from addView is ignored, and the same view is still returned.
			try {
				((ViewPager) container).addView(listViews.get(position % size),
						0);
			} catch (Exception e) {
			}
			return listViews.get(position % size);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private class ViewHolder {
		private ViewPager pager;
		private RelativeLayout rl_bottom;
	}

	private ImageView[] dots;
	private int CurrentIndex;

	/**
	 * Must run after InitViews, since dots is sized from views. With 3 pages it adds 3 dots: the
	 * first disabled (the current page) and the other two enabled (grey).
	 */
	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);

		// With 0 or 1 page the dot row is hidden, but the loop below still adds a dot for a single
		// page.
		if (views.size() < 2)// 只有一个不显示dot
			ll.setVisibility(View.GONE);

		dots = new ImageView[views.size()];

		// 循环取得小点图片
		for (int i = 0; i < views.size(); i++) {
			ImageView tmp = new ImageView(this);
			tmp.setImageResource(R.drawable.dot);
			tmp.setPadding(15, 15, 15, 15);

			tmp.setEnabled(i == 0 ? false : true);// 除第一个外都设为灰色
			ll.addView(tmp);
			dots[i] = tmp;
		}
	}

	/**
	 * 设置当前页的小点
	 */
	private void setCurrentDot(int position) {
		// Positions outside 0..views.size()-1 and the already-current position are ignored, so
		// dots is never indexed out of range.
		if (position < 0 || position > views.size() - 1
				|| CurrentIndex == position) {
			return;
		}

		// Moving from page 0 to page 2 disables dots[2], re-enables dots[0] and sets CurrentIndex
		// to 2. CurrentIndex starts at 0, matching the first dot disabled in initDots.
		dots[position].setEnabled(false);// 当前页的小点变黑色
		dots[CurrentIndex].setEnabled(true);
		CurrentIndex = position;
	}

	/**
	 * Builds one page per URL, in order, and stores its ImageView, progress bar and URL in an
	 * ImageHolder tag so LoadImage can reach them from the view alone.
	 */
	private void InitViews(List<String> data) {
		for (String item : data) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.image_item_full, null);
			ImageHolder holder = new ImageHolder();

			holder.iv = (ImageView) view.findViewById(R.id.imageView1);
			holder.iv.setBackgroundColor(0xFF000000);
			holder.progressBar1 = (ProgressBar) view
					.findViewById(R.id.progressBar1);
			holder.progressBar1.setVisibility(View.GONE);
			holder.Url = item;
			view.setTag(holder);

			views.add(view);
		}
		// Only page 0 is loaded here; the other pages wait until onPageSelected loads them, and
		// revisiting a page requests its image again.
		if (!views.isEmpty()) {
			LoadImage(views.get(0));
		}
	}

	public Handler bitmapHandler = new Handler();

	/**
	 * 加载图片
	 */
	private void LoadImage(View view) {
		// The holder comes from the tag set in InitViews. The listener shows its progress bar when
		// loading starts and hides it on failure, completion or cancellation.
		ImageHolder holder = (ImageHolder) view.getTag();
		loader.displayImage(holder.Url, holder.iv, ImageOptions,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.progressBar1.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						holder.progressBar1.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						holder.progressBar1.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
						holder.progressBar1.setVisibility(View.GONE);
					}
				});
	}

	private class ImageHolder {
		private ImageView iv;
		private ProgressBar progressBar1;
		private String Url;
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			// views.get(position) relies on pager positions matching list indexes, which holds
			// because getCount returns the size of views.
			LoadImage(views.get(position));
			// 更改小点
			setCurrentDot(position);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	};
}
