/*
 * Abstract list adapter base that gives subclasses shared image display options, the image loader
 * singleton and one loading listener.
 */
package com.mellatra.widget;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.mellatra.Config;

public abstract class BaseAdapter extends android.widget.BaseAdapter {
	public DisplayImageOptions HeadOptions = Config.getHeadOption();
	public DisplayImageOptions ImageOptions = Config.getImageOption();
	public  ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Sets each target view's tag to true only when its image finished loading, and to false when
	 * loading starts, fails or is cancelled, so code reading the tag can tell whether a load
	 * completed.
	 */
	public ImageLoadingListener imageLoadingListener = new ImageLoadingListener() {

		@Override
		public void onLoadingCancelled(String arg0, View view) {
			if (view != null)
				view.setTag(false);
		}

		@Override
		public void onLoadingComplete(String arg0, View view, Bitmap arg2) {
			if (view != null)
				view.setTag(true);
		}

		@Override
		public void onLoadingFailed(String arg0, View view, FailReason arg2) {
			if (view != null)
				view.setTag(false);
		}

		@Override
		public void onLoadingStarted(String arg0, View view) {
			if (view != null)
				view.setTag(false);
		}
	};
}
