/*
 * Shows a swipeable full-screen gallery of the album items passed in the launching Intent under
 * "Items". Init builds one inflated page per item and tags each page with an ImageHolder holding
 * the item's paths and a loaded flag. It then hands the page list to MyPageAdapter and builds one
 * indicator dot per page. Selecting a page calls LoadImage, which tries the item's local file,
 * then a cached download named from an MD5 of the Url, and only then starts DownImageTask.
 * CurrentIndex and the dots array must stay in step with views.
 */
package com.mellatra.lawyer.law;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.mellatra.Config;
import com.mellatra.model.EAlbumItem;
import com.mellatra.utils.DrawingHelper;
import com.mellatra.utils.Fetch;
import com.mellatra.utils.FileHelper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.MD5Helper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumShowPicturesActivity extends BaseActivity {

	private class ViewHolder {
		private ViewPager pager;

	}

	/**
	 * Per-page state stored as the page view's tag; isLoaded stays false until a load attempt
	 * finishes, so LoadImage does the work for a page at most once per Init.
	 */
	private class ImageHolder {
		private int UserID;
		private String ImagePath, Url;
		private boolean isLoaded;
		private ImageView iv;
		private ProgressBar progressBar1;

		/**
		 * A null bitmap still marks the page loaded and hides the spinner, so that page is not
		 * retried until the next Init.
		 */
		public void setImageBitmap(Bitmap bm) {
			if (bm != null) {
				iv.setImageBitmap(DrawingHelper.zoomImg(bm, 800, 600));
			}
			isLoaded = true;
			progressBar1.setVisibility(View.GONE);
		}
	}

	private ViewHolder holder;
	private Context context;
	/**
	 * One page per item in Intent order; the adapter holds this same list, and the dots and page
	 * listener index into it.
	 */
	private List<View> views = new ArrayList<View>();
	/**
	 * Index of the page whose dot is disabled; reset to 0 in Init to match initDots disabling
	 * dots[0].
	 */
	private int CurrentIndex;
	/**
	 * Kept so the next initDots can remove the previous dots from the layout before adding new
	 * ones.
	 */
	private ImageView[] dots;
	private MyPageAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_pictures);
		context = this;
		holder = new ViewHolder();
		holder.pager = (ViewPager) findViewById(R.id.viewpager);
		holder.pager.setOnPageChangeListener(pageChangeListener);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Runs on every onStart, so returning to the activity rebuilds the pages from the Intent
		// and resets loaded flags and position.
		Init();
	}

	private void Init() {
		List<EAlbumItem> selData = new ArrayList<EAlbumItem>();
		Serializable serializable = getIntent().getSerializableExtra("Items");
		// A missing extra leaves an empty list: no pages, and the dot row is hidden.
		if (serializable != null)
			selData = (List<EAlbumItem>) serializable;
		// The list is reused across onStart calls; without clearing it, every page would be added
		// again.
		views.clear();
		CurrentIndex = 0;
		InitViews(selData);
		// The adapter records the page count when constructed, so it must be built after InitViews
		// fills views.
		adapter = new MyPageAdapter(views);
		holder.pager.setAdapter(adapter);
		initDots();

	}

	private void initDots() {
		LinearLayout ll = (LinearLayout) findViewById(R.id.ll);
		if (dots != null)
			for (ImageView old : dots)
				ll.removeView(old);
		if (views.size() < 2)
			ll.setVisibility(View.GONE);

		dots = new ImageView[views.size()];
		for (int i = 0; i < views.size(); i++) {
			ImageView tmp = new ImageView(this);
			tmp.setImageResource(R.drawable.dot);
			tmp.setPadding(15, 15, 15, 15);
			// A disabled dot marks the current page; only dot 0 starts disabled.
			tmp.setEnabled(i == 0 ? false : true);
			ll.addView(tmp);
			dots[i] = tmp;
		}
	}

	/**
	 * Moves the current marker. Example: CurrentIndex 0, position 2 disables dots[2], re-enables
	 * dots[0] and sets CurrentIndex to 2. Out-of-range or unchanged positions return early.
	 */
	private void setCurrentDot(int position) {
		if (position < 0 || position > views.size() - 1
				|| CurrentIndex == position) {
			return;
		}

		dots[position].setEnabled(false);
		dots[CurrentIndex].setEnabled(true);

		CurrentIndex = position;
	}

	/**
	 * Shows a bitmap only when the first extra param equals the view's String tag, so a result
	 * meant for another image is logged and dropped.
	 */
	DrawingHelper.ImageCallback callback = new DrawingHelper.ImageCallback() {
		@Override
		public void imageLoad(ImageView imageView, Bitmap bitmap,
				Object... params) {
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
	public Handler bitmapHandler = new Handler();
	/**
	 * At most one download runs at a time; onPostExecute and onCancelled set this back to null.
	 */
	private DownImageTask downImageTask;

	private void InitViews(List<EAlbumItem> data) {
		for (EAlbumItem item : data) {
			View view = LayoutInflater.from(context).inflate(
					R.layout.image_item_full, null);
			ImageHolder holder = new ImageHolder();
			holder.iv = (ImageView) view.findViewById(R.id.imageView1);
			holder.iv.setBackgroundColor(0xFF000000);

			// Shows a cached placeholder built from the thumbnail path, image path and Url until
			// the full image is loaded.
			holder.iv.setImageBitmap(DrawingHelper.getBitmapCache(item.ThumbnailPath,
					item.ImagePath, item.Url));

			holder.progressBar1 = (ProgressBar) view
					.findViewById(R.id.progressBar1);
			holder.Url = item.Url;
			holder.isLoaded = false;
			holder.ImagePath = item.ImagePath;
			holder.UserID = item.UserID;
			view.setTag(holder);
			views.add(view);
		}
		if (!views.isEmpty())
			LoadImage(views.get(0));
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			LoadImage(views.get(position));
			setCurrentDot(position);
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}
	};

	/**
	 * Tries a plain decode first and falls back to DrawingHelper.revitionImageSize. If both yield
	 * nothing, isLoaded stays false and the spinner keeps showing.
	 */
	private void LoadLocalPic(ImageHolder holder) {
		Bitmap bm = BitmapFactory.decodeFile(holder.ImagePath);
		if (bm == null)
			try {
				bm = DrawingHelper.revitionImageSize(holder.ImagePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
		if (bm != null) {
			holder.setImageBitmap(bm);
		}
	}

	private void LoadImage(View view) {
		final ImageHolder holder = (ImageHolder) view.getTag();
		if (holder != null && !holder.isLoaded) {
			if (!TextUtils.isEmpty(holder.ImagePath)) {
				File _localFile = new File(holder.ImagePath);
				// An existing local file takes priority over any download.
				if (_localFile.exists()) {
					LoadLocalPic(holder);
					return;
				}
			}
			// With neither a local file nor a Url, the page is marked loaded and a message is
			// shown.
			if (TextUtils.isEmpty(holder.Url)) {
				holder.isLoaded = true;
				holder.progressBar1.setVisibility(View.GONE);
				showMessage("获取原图失败");
			} else {
				File DirPath = new File(Fetch.getCacheDir(context), "images");
				String ext = FileHelper.getFileExtName(holder.Url);
				// Cache name is the MD5 of the Url plus its extension, or "png" when
				// FileHelper.getFileExtName gives none, e.g. "<md5>.png".
				String _fileName = new StringBuilder(String.valueOf(MD5Helper.MD5String(holder.Url))).append(".")
						.append(TextUtils.isEmpty(ext) ? "png" : ext).toString();
				File file = new File(DirPath, _fileName);
				// Example: UserID 42 and Url "a.jpg" give Config.StaticUrl +
				// "Uploads/UserFiles/42/a.jpg"; the cache name uses only the Url.
				String url = new StringBuilder(String.valueOf(Config.StaticUrl)).append("Uploads/UserFiles/")
						.append(holder.UserID).append("/").append(holder.Url).toString();
				if (file.exists()) {
					Fetch.Debug(TAG, file.toString());
					Bitmap bm = BitmapFactory.decodeFile(file.toString());
					if (bm == null)
						try {
							bm = DrawingHelper.revitionImageSize(file.toString());
						} catch (IOException e) {
							e.printStackTrace();
						}
					// If the cached file cannot be decoded, control falls through to a fresh
					// download.
					if (bm != null) {
						holder.setImageBitmap(bm);
						return;
					}
				}
				Fetch.Debug(TAG, "需要下载 " + url);
				Fetch.Debug(TAG, "到  " + file.toString());
				// While a download runs, selecting another page starts nothing; that page stays
				// unloaded and is tried again when next selected.
				if (downImageTask == null) {
					downImageTask = new DownImageTask(context, holder, url, DirPath,
							_fileName);
					downImageTask.execute();
				}
			}
		} else {
			Fetch.Debug(TAG, "退出");
		}
	}

	private class DownImageTask extends AsyncTask<Void, Void, Boolean> {
		private Context context;
		private File DirPath;
		private String Url;
		private String FileName;
		private ImageHolder holder;

		public DownImageTask(Context context, ImageHolder holder, String Url,
				File DirPath, String FileName) {
			this.context = context;
			this.Url = Url;
			this.DirPath = DirPath;
			this.FileName = FileName;
			this.holder = holder;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean result = HttpHelper.DownloadFile(context, Url, DirPath,
					FileName);
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared first so the next LoadImage can start another download. The page is marked
			// loaded even on failure.
			downImageTask = null;
			holder.isLoaded = true;
			holder.progressBar1.setVisibility(View.GONE);
			if (result) {
				File file = new File(DirPath, FileName);
				Bitmap bm = BitmapFactory.decodeFile(file.toString());
				if (bm == null)
					try {
						bm = DrawingHelper.revitionImageSize(file.toString());
					} catch (IOException e) {
						e.printStackTrace();
					}
				if (bm != null) {
					holder.setImageBitmap(bm);
				} else {
					showMessage("下载原图失败");
				}
			} else
				showMessage("下载原图失败");
		}

		@Override
		protected void onCancelled() {
			downImageTask = null;
			holder.isLoaded = true;
			holder.progressBar1.setVisibility(View.GONE);
		}
	}

	class MyPageAdapter extends PagerAdapter {
		private List<View> listViews;
		/**
		 * The count is fixed when the adapter is created; later changes to the list are not seen
		 * unless setListViews is called.
		 */
		private int size;

		public MyPageAdapter(List<View> listViews) {
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		public void setListViews(ArrayList<View> listViews) {
			this.listViews = listViews;
			size = listViews == null ? 0 : listViews.size();
		}

		public int getCount() {
			return size;
		}

		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		public int getItemPosition(Object object) {
			// POSITION_NONE makes ViewPager recreate every page after a data change notice.
			return POSITION_NONE;
		}

		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView(listViews.get(arg1 % size));
		}

		public void finishUpdate(View arg0) {
		}

		/**
		 * Inserts the page at child index 0 and ignores any exception from addView. The view is
		 * still returned, and isViewFromObject matches it by identity.
		 */
		public Object instantiateItem(View arg0, int arg1) {
			try {
				((ViewPager) arg0).addView(listViews.get(arg1 % size), 0);

			} catch (Exception e) {
			}
			return listViews.get(arg1 % size);
		}
	}
}
