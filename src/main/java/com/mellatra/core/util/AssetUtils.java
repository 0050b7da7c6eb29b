/*
 * Reads files bundled in the APK assets, either copying one to a file on disk in 4096-byte chunks
 * or reading one whole into a UTF-8 string. One shared instance sits in a static field:
 * getInstance builds it only when none exists, while newInstance always replaces it, so
 * getInstance returns whichever was made last.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetUtils {
	private static AssetUtils m_instance;
	private static String TAG = AssetUtils.class.getSimpleName();
	private final static int BUFFER_SIZE = 4096;
	private Context context;

	public static AssetUtils getInstance(Context context) {
		if (m_instance == null) {
			m_instance = AssetUtils.newInstance(context);
		}
		return m_instance;
	}

	public static AssetUtils newInstance(Context context) {
		synchronized (AssetUtils.class) {
			m_instance = new AssetUtils(context);
		}
		return m_instance;
	}

	public AssetUtils(Context context) {
		this.context = context;
	}

	public File copyTo(String fileName, File destFile) throws IOException {
		Log.d(TAG, String.format("复制文件 %1$s", fileName));
		InputStream in = context.getAssets().open(fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(destFile);
			int count = 0;
			byte[] data = new byte[BUFFER_SIZE];
			// read returns -1 only at end of stream, and count may be smaller than BUFFER_SIZE, so
			// only that many bytes are written.
			while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
				fos.write(data, 0, count);
			}
			// Clearing fos marks success, because the finally block deletes destFile only while
			// fos is still set. That happens when the copy fails after the output was opened, so
			// the partial file is removed and the exception still propagates.
			fos.close();
			fos = null;
		} finally {
			in.close();
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.w(TAG, e);
				}
				destFile.delete();
			}
		}
		return destFile;
	}

	public File copyTo(String fileName, String directoryName, String destFileName) throws IOException {
		Log.d(TAG, String.format("复制文件 %1$s", fileName));
		// The target folder is directoryName under the app-specific external files directory, and
		// missing folders are created first. An existing destination file is overwritten.
		File path = new File(context.getExternalFilesDir(null), directoryName);
		if (!path.exists()) {
			path.mkdirs();
		}
		File filePath = new File(path, destFileName);
		return copyTo(fileName, filePath);
	}

	public void ExpandApk(String path) {
		try {
			// Lists the entries of the apk asset folder and logs each name; a failed listing is
			// printed and ignored.
			String[] arry = context.getAssets().list("apk");
			for (String s : arry) {
				Log.d(TAG, s);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public String getString(String fileName) throws IOException {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] data = new byte[BUFFER_SIZE];
		int count = 0;
		InputStream in = context.getAssets().open(fileName);
		while ((count = in.read(data, 0, BUFFER_SIZE)) != -1) {
			outStream.write(data, 0, count);
		}
		in.close();

		// Decoding happens only after the whole asset is buffered, so a multi-byte character split
		// across two chunks still decodes correctly.
		String result = new String(outStream.toByteArray(), "utf-8");
		outStream.close();
		return result;

	}

}
