package com.mellatra.core.util;

import android.annotation.TargetApi;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import com.mellatra.utils.FileHelper;

import java.util.Locale;

public class FileUtils {

	/**
	 * File system path of a file:// or content:// uri (including the storage, downloads and media
	 * documents of the system picker); null when the provider gives no path.
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri))
			return getDocumentPath(context, uri);
		if ("content".equalsIgnoreCase(uri.getScheme()))
			return getDataColumn(context, uri, null, null);
		return null;
	}

	@TargetApi(19)
	private static String getDocumentPath(Context context, Uri uri) {
		String[] split = DocumentsContract.getDocumentId(uri).split(":");
		String authority = uri.getAuthority();
		if ("com.android.externalstorage.documents".equals(authority)) {
			return "primary".equalsIgnoreCase(split[0]) && split.length > 1
					? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
		} else if ("com.android.providers.downloads.documents".equals(authority)) {
			if (split.length > 1 && "raw".equals(split[0]))
				return split[1];
			try {
				return getDataColumn(context, ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[0])), null, null);
			} catch (NumberFormatException e) {
				return null;
			}
		} else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
			Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					: "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			return getDataColumn(context, contentUri, "_id=?", new String[] { split[1] });
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA },
					selection, args, null);
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
				return index >= 0 ? cursor.getString(index) : null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	public static String getFileName(String path) {
		return FileHelper.getFileName(path);
	}

	/**
	 * Byte count as text, e.g. 512B, 1.50KB, 2.25MB, 1.00GB.
	 */
	public static String getFileSize(long size) {
		if (size < 1024)
			return size + "B";
		String[] units = { "KB", "MB", "GB", "TB" };
		double value = size / 1024.0;
		int i = 0;
		while (value >= 1024 && i < units.length - 1) {
			value /= 1024;
			i++;
		}
		return String.format(Locale.ENGLISH, "%.2f%s", value, units[i]);
	}

	public static boolean isImageFile(String fileName) {
		return FileHelper.isImageFile(fileName);
	}
}
