/*
 * Caches decoded bitmaps in memory and loads missing ones on background tasks, either by decoding
 * local files or by downloading a URL into the app cache directory. Lookups try a strong LRU map
 * of 48 bitmaps, then a soft-reference map that receives the entries evicted from the first. Each
 * loadImage call restarts a 100-second timer that empties both maps.
 */
package com.mellatra.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ImageLoader {
	/**
	 * 100000 ms is 100 seconds without a loadImage call.
	 */
	private static final long DELAY_BEFORE_PURGE = 100000;

	private static final String TAG = ImageLoader.class.getSimpleName();
	private static final int MAX_CAPACITY = 48;// 最大缓存容量
	/**
	 * Access-ordered (third argument true), so the eldest entry is the least recently used one;
	 * reads and writes are synchronized on this map.
	 */
	private HashMap<String, Bitmap> mFirstLevelCache = new LinkedHashMap<String, Bitmap>(
			MAX_CAPACITY / 2, 0.75f, true) {
		private static final long serialVersionUID = 1L;

		protected boolean removeEldestEntry(
				Map.Entry<String, Bitmap> eldest) {
			// Called after each put: the 49th distinct key pushes the least recently used bitmap
			// into the soft-reference map instead of dropping it.
			if (size() > MAX_CAPACITY) {
				mSecondLevelCache.put(eldest.getKey(),
						new SoftReference<Bitmap>(eldest.getValue()));// 将最近没使用的图片记忆到二级缓存
				return true;
			}
			return false;
		};
	};

	/**
	 * The garbage collector may clear these under memory pressure; hits here are not promoted back
	 * to the first level.
	 */
	private ConcurrentHashMap<String, SoftReference<Bitmap>> mSecondLevelCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(
			MAX_CAPACITY / 2);

	private Runnable mClearCache = new Runnable() {

		@Override
		public void run() {
			clear();
		}
	};
	/**
	 * Bound to the constructing thread's looper, so the loader must be built on a thread that has
	 * one.
	 */
	private Handler mPurgeHandler = new Handler();
	
	
	private Context context;

	public ImageLoader() {}
	
	public ImageLoader(Context context) {
		this.context = context;
	}
	
	/**
	 * Removing first keeps a single pending purge, so each call restarts the countdown.
	 */
	private void resetPurgeTimer() {
		mPurgeHandler.removeCallbacks(mClearCache);
		mPurgeHandler.postDelayed(mClearCache, DELAY_BEFORE_PURGE);
	}

	public void clear(){
		mFirstLevelCache.clear();
		mSecondLevelCache.clear();
	}

	public Bitmap getBitmapFromCache(String key) {
		Bitmap bitmap = getFromFirstLevelCache(key);
		if (bitmap == null) {
			bitmap = getFromSecondLevelCache(key);
		}
		return bitmap;
	}
	
	private Bitmap getFromSecondLevelCache(String key) {
		Bitmap bitmap = null;
		SoftReference<Bitmap> reference = mSecondLevelCache.get(key);
		if (reference != null) {
			bitmap = reference.get();
			// The bitmap was collected; dropping the dead entry makes later lookups miss directly.
			if (bitmap == null) {
				mSecondLevelCache.remove(key);
			}
		}
		return bitmap;
	}
	
	private Bitmap getFromFirstLevelCache(String key) {
		synchronized (mFirstLevelCache) {
			Bitmap bitmap = mFirstLevelCache.get(key);
			if (bitmap != null) {
				// 重新整理 将最近使用的图片移到最后的位置上
				mFirstLevelCache.remove(key);
				mFirstLevelCache.put(key, bitmap);
			}
			return bitmap;
		}
	}
	
	/**
	 * 获取图片的key值
	 * 
	 * @param Url
	 *            路径
	 * @param ThumbnailPath
	 *            缩略图
	 * @param ImagePath
	 *            原图
	 */
	public String getKey(String Url, String ThumbnailPath, String ImagePath) {
		String key = "";
		// Hashes the first non-empty of thumbnail path, image path and URL; an empty thumbnail
		// with a set image path gives the image path's MD5.
		if (!TextUtils.isEmpty(ThumbnailPath))
			key = ThumbnailPath;
		else if (!TextUtils.isEmpty(ImagePath))
			key = ImagePath;
		else if (!TextUtils.isEmpty(Url))
			key = Url;
		return MD5Helper.MD5String(key);
	}
	
	/**
	 * 加载图片并添加到ImageView当中
	 * 
	 * @param Url
	 *            远程图片URL
	 * @param ThumbnailPath
	 *            缩略图片
	 * @param ImagePath
	 *            原图
	 * @param iv
	 *            ImageView
	 * @param callback
	 *            回调函数
	 */
	public void loadImage(String key, String Url, String ThumbnailPath,
			String ImagePath, ImageView iv, OnImageLoader callback) {
		resetPurgeTimer();
		Bitmap bitmap = getBitmapFromCache(key);
		// On a hit the view is set directly and the callback is skipped; on a miss only the
		// callback receives the bitmap.
		if (bitmap == null) {
			// The URL is used only when both local paths are empty.
			if ((!TextUtils.isEmpty(ThumbnailPath) || !TextUtils
					.isEmpty(ImagePath))) {
				Helper.Debug(TAG, "正在加载图片 " + key);
				LoadLocalTask load = new LoadLocalTask(key, ThumbnailPath,
						ImagePath, iv, callback);
				load.execute();
			} else {
				// One remote download at a time: a URL request made while one is running starts
				// nothing and gets no callback.
				if (imageLoadTask==null) {
					String fileName = UUID.randomUUID().toString() + ".jpg";
					imageLoadTask = new ImageLoadTask(key, Url, fileName, iv,
							callback);
					imageLoadTask.execute();
				}
			}
		} else {
			if (iv != null)
				iv.setImageBitmap(bitmap);
		}
	}
	
	/**
	 * Non-null while a download is in flight; reset in onPostExecute.
	 */
	ImageLoadTask imageLoadTask;
	/**
	 * 远程加载图片
	 * 
	 */
	class ImageLoadTask extends AsyncTask<Void, Void, Boolean> {
		private String key;
		private String fileName;
		private ImageView iv;
		private OnImageLoader callback;
		private String Url;

		public ImageLoadTask(String key, String Url, String fileName,
				ImageView iv, OnImageLoader callback) {
			this.key = key;
			this.iv = iv;
			this.callback = callback;
			this.Url = Url;
			this.fileName = fileName;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// context is null when the no-arg constructor was used, and this path passes it on.
			return HttpHelper.DownloadFile(context, Url,
					Helper.getCacheDir(context), fileName);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Cleared before the result is checked, so a failed download frees the slot too.
			imageLoadTask = null;
			if (result) {
				File fi = new File(Helper.getCacheDir(context), fileName);
				Bitmap bp = DrawingHelper.fileToBitmap(fi);
				if (bp != null) {
					addImage2Cache(key, bp);
					if (callback != null)
						callback.Loaded(iv, bp, key);
				}
			}
		}
	}

	/**
	 * 读取本地图片
	 * 
	 */
	class LoadLocalTask extends AsyncTask<Void, Void, Bitmap> {
		private String key;
		private ImageView iv;
		private OnImageLoader callback;
		private String ImagePath;
		private String ThumbnailPath;
		private Bitmap bm;

		public LoadLocalTask(String key, String ThumbnailPath,
				String ImagePath, ImageView iv, OnImageLoader callback) {
			super();
			this.key = key;
			this.iv = iv;
			this.callback = callback;
			this.ImagePath = ImagePath;
			this.ThumbnailPath = ThumbnailPath;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {
				// If the thumbnail cannot be decoded, the full image is loaded through
				// DrawingHelper.revitionImageSize instead.
				if (!TextUtils.isEmpty(ThumbnailPath)) {
					bm = BitmapFactory.decodeFile(ThumbnailPath);
					if (bm == null) {
						bm = DrawingHelper.revitionImageSize(ImagePath);
					}
				} else if (!TextUtils.isEmpty(ImagePath)) {
					bm = DrawingHelper.revitionImageSize(ImagePath);
				}
			} catch (IOException e) {
				// bm stays null, so onPostExecute caches nothing and skips the callback.
				e.printStackTrace();
			}
			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				Helper.Debug(TAG, "图片加载成功 " + key);
				addImage2Cache(key, result);
				if (callback != null) {
					Helper.Debug(TAG, key + " 返回数据");
					callback.Loaded(iv, result, key);
				}

			}
		}

	}

	public interface OnImageLoader {
		void Loaded(ImageView view, Bitmap bitmap, Object... obj);
	}

	public void addImage2Cache(String url, Bitmap value) {
		if (value != null && url != null) {
			synchronized (mFirstLevelCache) {
				mFirstLevelCache.put(url, value);
			}
		}
	}

	/**
	 * Blocking download decoded straight into a bitmap and not cached; run it off the main thread.
	 * Returns null on a non-200 status, a missing entity, an undecodable body or a network error.
	 */
	public Bitmap loadImageFromInternet(String url) {
		AndroidHttpClient httpClient = AndroidHttpClient
				.newInstance("Android");
		HttpParams httpParameters = httpClient.getParams();

		// 3000 ms to connect; the second setting is a 3000-byte socket buffer, not a read timeout.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
		HttpConnectionParams.setSocketBufferSize(httpParameters, 3000);
		Bitmap bm = null;
		HttpGet get = null;
		try {
			get = new HttpGet(url);
			HttpResponse response = httpClient.execute(get);
			int stateCode = response.getStatusLine().getStatusCode();
			if (stateCode == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				InputStream input = null;
				if (entity != null) {
					try {
						input = entity.getContent();
						bm = BitmapFactory.decodeStream(input);
						// The finally block still closes the stream and consumes the entity before
						// this returns.
						return bm;
					} finally {
						if (input != null)
							input.close();
						entity.consumeContent();
					}
				}
			} else {
				Log.d(TAG, "func [loadImage] stateCode=" + stateCode);
			}
		} catch (ClientProtocolException e) {
			get.abort();
			e.printStackTrace();
		} catch (IOException e) {
			get.abort();
			e.printStackTrace();
		} finally {
			// Runs on every path, including the early return.
			httpClient.close();
		}
		return bm;
	}
}
