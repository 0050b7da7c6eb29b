package com.mellatra.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.core.util.FetchUtils;
import com.mellatra.core.util.IntegerUtils;
import com.mellatra.core.util.PackageUtils;
import com.mellatra.core.util.PathUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Helper {
	public static int ApiVersion = Build.VERSION.SDK_INT;
	public static String PackageName;

	public static void Debug(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	/**
	 * Deep copy made by serializing the object; null if it cannot be copied.
	 */
	public static Object Clone(Serializable obj) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(obj);
			out.close();
			return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static int dip2px(Context context, float dpValue) {
		return IntegerUtils.dip2px(context, dpValue);
	}

	public static File getCacheDir(Context context) {
		return PathUtils.getCacheDir(context);
	}

	public static File getDataPath(Context context, String type) {
		return PathUtils.getDataPath(context, type);
	}

	public static File getMyPath(Context context) {
		return PathUtils.getMyPath(context);
	}

	public static PackageInfo getPackageInfo(Context context) {
		return PackageUtils.getPackageInfo(context);
	}

	/**
	 * Package info of the named package (this app's when the name is empty); null if not installed.
	 */
	public static PackageInfo getPackageInfo(Context context, String packageName) {
		try {
			return context.getPackageManager().getPackageInfo(
					TextUtils.isEmpty(packageName) ? context.getPackageName() : packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void setPackageName(String packageName) {
		PackageName = packageName;
	}

	public static String getLawyerName(String name) {
		return FetchUtils.getLawyerName(name);
	}

	public static String removeLawyerTitle(String name) {
		return FetchUtils.removeLawyerTitle(name);
	}
}
