/*
 * Converts images between the forms the app uses: URIs and files become bitmaps, drawables or
 * Base64 JPEG text, and bitmaps are scaled or written out as JPEG files. Decode sizes come from a
 * first pass that reads only the bounds, handled by computeSampleSize and revitionImageSize.
 * zoomImg takes its matrix scale from ResizeImage. CacheBitmap and getBitmapCache share one
 * soft-reference map keyed by the first non-empty of thumbnail path, source path and URL.
 * CacheBitmap fills that map from a background thread and reports each result through
 * bitmapHandler.
 */
package com.mellatra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.mellatra.Config;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

public class DrawingHelper {
	public static final String TAG = DrawingHelper.class.getSimpleName();
	
	/**
	 * 图片剪切
	 * 
	 * @param activity 当前活动
	 * @param uri 图片URI
	 * @param outputX 输出X
	 * @param outputY 输出Y
	 * @param requestCode 请求代码
	 */
	public static void cropImageUri(Activity activity, Uri uri, int outputX,
			int outputY, int requestCode) {
		// The handler is asked to write the crop back to the same uri, and return-data is false,
		// so the caller rereads uri when the result for requestCode arrives.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("output", uri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", false);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Null when the URI cannot be opened, and also when it opens but BitmapFactory cannot decode
	 * it; the stream is closed either way.
	 */
	public static Bitmap decodeUriAsBitmap(Context context, Uri uri) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(uri);
			bitmap = BitmapFactory.decodeStream(is);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bitmap;
	}

	/**
	 * Returns the image as line-wrapped Base64 text of a quality-80 JPEG, or an empty string when
	 * uri yields no bitmap.
	 */
	public static String getImageToView(Context context,Uri uri, Intent data,String SavePath) {
		Bitmap bitmap = decodeUriAsBitmap(context,uri);
		if (bitmap == null)
			return "";
		Drawable drawable = new BitmapDrawable(context.getResources(),bitmap);
		byte[] ba = null;
		drawable.setDither(false);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		ba = baos.toByteArray();
		String picStr = new String(Base64Coder.encodeLines(ba));
		return picStr;
	}
	
	/**
	 * 数据保存为SD文件
	 * 
	 * @param bmp
	 * @param PATH
	 * @param DFName
	 */
	public static void storeInSD(Bitmap bmp, String PATH, String DFName) {
		// Failures are printed, not thrown, so callers cannot tell whether the file was written.
		if (TextUtils.isEmpty(PATH))return;
		if (bmp == null)return;
		File file = new File(PATH, DFName);
		FileOutputStream outputStream = null;
		try {
			file.createNewFile();
			outputStream = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 50, outputStream);
			outputStream.flush();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * 将图片转换为字符串
	 * 
	 * @param pathName
	 *            图片路径
	 * @return
	 */
	public static String BitmapToString(String pathName) {
		File file = new File(pathName);
		if (!file.exists())
			return "";
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		// The bounds-only pass fills outWidth and outHeight without allocating pixels, so the real
		// decode can be sampled down toward 800.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		options.inSampleSize = computeSampleSize(options, 800);
		options.inJustDecodeBounds = false;
		options.inDither = false;
		// RGB_565 uses two bytes per pixel and has no alpha, which the JPEG output would drop
		// anyway.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap photo = BitmapFactory.decodeFile(pathName, options);
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		// The JPEG bytes are already in baos, so the bitmap can be freed before the Base64 step.
		if (photo != null && !photo.isRecycled())
			photo.recycle();
		byte[] ba = baos.toByteArray();
		String picStr = new String(Base64Coder.encodeLines(ba));
		return picStr;
	}

	/**
	 * p starts as the larger whole-number ratio of side to target and drops by one for each
	 * oversized side that would fall below target. Example: 4000x3000 with target 800 gives p =
	 * max(5, 3) = 5; 4000/5 = 800 stays, but 3000/5 = 600 < 800, so the result is 4.
	 */
	public static int computeSampleSize(BitmapFactory.Options options,int target) {
		int w = options.outWidth;
		int h = options.outHeight;
		int p = Math.max(w / target, h / target);
		int n = 1;
		// p is 0 when both sides are under target and stays 1 when the larger side is below twice
		// target; both return 1, no downsampling.
		if (p == 0)
			return n;
		else if (p > 1) {
			if (w > target && w / p < target)
				p--;
			if (h > target && h / p < target)
				p--;
			n = p;
		}
		return n;
	}

	/**
	 * 文件转字符串
	 * 
	 * @param pathName
	 * @return
	 * @throws Exception
	 */
	public static String fileToString(String pathName) throws Exception {
		// A missing file gives an empty string; read errors propagate to the caller.
		File file = new File(pathName);
		if (!file.exists())
			return "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = new FileInputStream(file);
		int i = 0;
		while ((i = in.read()) != -1)
			baos.write(i);
		in.close();
		byte[] ba = baos.toByteArray();
		String str = new String(Base64Coder.encodeLines(ba));
		return str;
	}

	/**
	 * 文件转图片
	 * 
	 * @param resources
	 * @param pathName
	 * @return
	 */
	public static Drawable fileToDrawable(Resources resources, String pathName) {
		// Null only for a missing file; an undecodable file gives a drawable around a null bitmap.
		File file = new File(pathName);
		if (!file.exists())
			return null;
		Bitmap photo = BitmapFactory.decodeFile(pathName);
		Drawable drawable = new BitmapDrawable(resources, photo);
		return drawable;
	}

	/**
	 * 文件转图片
	 * 
	 * @param resources
	 * @param pathName
	 * @return
	 */
	public static Drawable fileToDrawable(Resources resources, File pathName) {
		if (!pathName.exists())
			return null;
		Bitmap photo = BitmapFactory.decodeFile(pathName.toString());
		Drawable drawable = new BitmapDrawable(resources, photo);
		return drawable;
	}

	/**
	 * 文件转图片
	 * 
	 * @param pathName
	 * @return
	 */
	public static Bitmap fileToBitmap(File pathName) {
		// Null when the file is missing or decoding fails.
		Bitmap bitmap = null;
		if (pathName.exists()) {
			try {
				bitmap = BitmapFactory.decodeFile(pathName.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * 图片缩放
	 * 
	 * @param bm
	 * @param newWidth
	 * @param newHeight
	 * @return
	 */
	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		if (bm == null)
			return null;
		// 获得图片的宽高
		int width = bm.getWidth();
		int height = bm.getHeight();
		// This only shrinks: a bitmap smaller than the box on either side is returned as is.
		if (width < newWidth || height < newHeight)
			return bm;
		// 计算缩放比例
		PointF point = ResizeImage(width, height, newWidth, newHeight, true);
		// 取得想要缩放的matrix参数
		Matrix matrix = new Matrix();
		// Floor is true, so the image covers the box: 1000x500 into 200x200 gives 0.4 on both
		// axes, a 400x200 result.
		matrix.postScale(point.x, point.y);
		// 得到新的图片
		return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);
	}
	
	/**
	 * 重新设置图片宽高
	 * 
	 * @param width
	 * @param height
	 * @param maxWidth
	 * @param maxHeight
	 * @param Floor
	 * @return
	 */
	public static PointF ResizeImage(int width, int height, int maxWidth,
			int maxHeight, boolean Floor) {
		// Returns x and y scale factors, not sizes; with Floor the source covers maxWidth by
		// maxHeight, without it the source fits inside, keeping its aspect ratio.
		float MAX_WIDTH = Float.parseFloat(maxWidth + "");
		float MAX_HEIGHT = Float.parseFloat(maxHeight + "");
		float ASPECT_RATIO = MAX_WIDTH / MAX_HEIGHT;
		float sourceWidth = Float.parseFloat(width + "");
		float sourceHeight = Float.parseFloat(height + "");

		int targetWidth;
		int targetHeight;

		if ((sourceWidth > MAX_WIDTH) || (sourceHeight > MAX_HEIGHT)) {
			float targetValue;

			if (Floor) {
				// Example, 1000x500 into 200x200: the ratio 2 is not below 1, so targetValue =
				// 500/200 = 2.5 and the target is 400x200.
				if ((sourceWidth / sourceHeight) < ASPECT_RATIO) {
					targetValue = sourceWidth / MAX_WIDTH;
				} else {
					targetValue = sourceHeight / MAX_HEIGHT;
				}
			} else {
				// The same input here takes 1000/200 = 5, giving 200x100.
				if ((sourceWidth / sourceHeight) > ASPECT_RATIO) {
					targetValue = sourceWidth / MAX_WIDTH;
				} else {
					targetValue = sourceHeight / MAX_HEIGHT;
				}
			}

			targetWidth = (int) (sourceWidth / targetValue);
			targetHeight = (int) (sourceHeight / targetValue);
		} else {
			// A source that already fits is stretched to exactly maxWidth by maxHeight, so the two
			// factors can differ.
			targetWidth = maxWidth;
			targetHeight = maxHeight;
		}
		return new PointF(targetWidth / sourceWidth, targetHeight / sourceHeight);
	}
	
	/**
	 * Soft references let the collector drop bitmaps under memory pressure, so a present key can
	 * still yield null; every access locks the map.
	 */
	static HashMap<String, SoftReference<Bitmap>> bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
	/**
	 * A no-argument Handler binds to the looper of the thread that initialises this class, so
	 * CacheBitmap's callbacks run there.
	 */
	public static Handler bitmapHandler = new Handler();
	
	public interface ImageCallback {
		public void imageLoad(ImageView iv, Bitmap bitmap, Object... params);
	}
	
	/**
	 * 加载图片缓存
	 * 
	 * @param thumbPath
	 * @param sourcePath
	 * @param Url
	 * @return
	 */
	public static Bitmap getBitmapCache(String thumbPath, String sourcePath,
			String Url) {
		// Same source priority as CacheBitmap, so the keys match; null when nothing is cached or
		// the reference was cleared.
		Bitmap bitmap = null;
		String path = "";
		if (!TextUtils.isEmpty(thumbPath)) {
			path = thumbPath;
		} else if (!TextUtils.isEmpty(sourcePath)) {
			path = sourcePath;
		} else if (!TextUtils.isEmpty(Url)) {
			path = Url;
		}
		synchronized (bitmapCache) {
			if (bitmapCache.containsKey(path)) {
				SoftReference<Bitmap> softImg = bitmapCache.get(path);
				bitmap = softImg.get();
			}
		}
		return bitmap;
	}

	public static void CacheBitmap(final Context context,
			final String ImageID, final int UserID, final ImageView iv,
			final String thumbPath, final String sourcePath,
			final String Url, final ImageCallback callback) {
		// With no source, the view is left untouched and the callback is never called.
		if (TextUtils.isEmpty(thumbPath) && TextUtils.isEmpty(sourcePath)
				&& TextUtils.isEmpty(Url)) {
			Log.e(TAG,"没有图片来源");
			return;
		}
		
		final String path;
		final boolean isThumbPath;
		final boolean isDown;
		// path is also the cache key; only the Url case downloads.
		if (!TextUtils.isEmpty(thumbPath)) {
			path = thumbPath;
			isThumbPath = true;
			isDown = false;
		} else if (!TextUtils.isEmpty(sourcePath)) {
			path = sourcePath;
			isThumbPath = false;
			isDown = false;
		} else if (!TextUtils.isEmpty(Url)) {
			path = Url;
			isThumbPath = false;
			isDown = true;
		}else{
			return;
		}
		
		SoftReference<Bitmap> cachedImg;
		synchronized (bitmapCache) {
			cachedImg = bitmapCache.get(path);
		}
		// A live cached bitmap is delivered synchronously on the calling thread, and no thread is
		// started.
		if (cachedImg != null) {
			SoftReference<Bitmap> softImg = cachedImg;
			Bitmap bmp = softImg.get();
			if (bmp != null) {
				if(callback != null) callback.imageLoad(iv, bmp, ImageID);
				iv.setImageBitmap(bmp);
				Helper.Debug(TAG,"读取缓存图片 " + path);
				return;
			}
		}
		// After a miss the loaded bitmap reaches only the callback; nothing here sets it on iv.
		iv.setImageBitmap(null);
		if(isDown){
			final File DirPath = new File(Helper.getCacheDir(context),"images");
			String ext = FileHelper.getFileExtName(Url);
			// The MD5 of Url plus its extension, with png as the default, maps each Url to one
			// cached file in the images folder.
			final String _fileName = RegExp.getTagFileName(MD5Helper.MD5String(Url) + "." + (TextUtils.isEmpty(ext) ? "png" : ext), "_thumb");
			final File file = new File(DirPath,_fileName);
			final String thumbUrl = Config.StaticUrl + "Uploads/UserFiles/" + UserID +"/" + RegExp.getTagFileName(Url, "_thumb");
			new Thread() {
				Bitmap thumb;
				@Override
				public void run() {
					try {
						// An existing file is reused without downloading; if it will not decode,
						// revitionImageSize retries it with downsampling.
						if(file.exists()){
							thumb = BitmapFactory.decodeFile(file.toString());
							if(thumb == null){
								thumb = revitionImageSize(file.toString());
							}
						}else{
							if(HttpHelper.DownloadFile(context, thumbUrl, DirPath, _fileName)){
								thumb = BitmapFactory.decodeFile(file.toString());
								if(thumb == null){
									thumb = revitionImageSize(file.toString());
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only a non-null bitmap is cached, but the callback always runs, so it must
					// accept null.
					if (thumb != null) {
						synchronized (bitmapCache) {
							bitmapCache.put(path, new SoftReference<Bitmap>(thumb));
						}
					}
					if (callback != null) {
						bitmapHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.imageLoad(iv, thumb, ImageID);
							}
						});
					}
				}
			}.start();
		}else{
			new Thread() {
				Bitmap thumb;
				@Override
				public void run() {
					try {
						// A thumbnail that fails to decode falls back to a downsampled sourcePath,
						// which is then cached under the thumbnail key.
						if(isThumbPath){
							thumb = BitmapFactory.decodeFile(thumbPath);
							if(thumb == null){
								thumb = revitionImageSize(sourcePath);
							}
						}else{
							thumb = revitionImageSize(sourcePath);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (thumb != null) {
						synchronized (bitmapCache) {
							bitmapCache.put(path, new SoftReference<Bitmap>(thumb));
						}
					}
					if (callback != null) {
						bitmapHandler.post(new Runnable() {
							@Override
							public void run() {
								callback.imageLoad(iv, thumb, ImageID);
							}
						});
					}
				}
			}.start();
		}
	}

	/**自适应内存，压缩图片<br>
	 * @param path
	 * @return 
	 * @throws IOException
	 */
	public static  Bitmap revitionImageSize(String path) throws IOException { 
		// After a bounds pass, i grows until both sides shifted right by i are at most 256, and
		// inSampleSize is 2^i. Example: 1000x600 gives 500x300 at i = 1 and 250x150 at i = 2, so
		// the sample size is 4. I/O errors propagate to the caller.
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path))); 
		BitmapFactory.Options options = new BitmapFactory.Options(); 
		options.inJustDecodeBounds = true; 
		BitmapFactory.decodeStream(in, null, options); 
		in.close(); 
		int i = 0; 
		while (true) { 
			if ((options.outWidth >> i <= 256) && (options.outHeight >> i <= 256)) { 
				in = new BufferedInputStream(new FileInputStream(new File(path))); 
				options.inSampleSize = (int) Math.pow(2.0D, i); 
				options.inJustDecodeBounds = false; 
				Bitmap bitmap = BitmapFactory.decodeStream(in, null, options); 
				in.close();
				return bitmap; 
			} 
			i += 1; 
		} 
	}
}
