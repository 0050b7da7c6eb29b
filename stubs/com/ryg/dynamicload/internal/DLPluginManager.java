// Stand-in for the dynamic-load-apk plug-in host: loads nothing itself; it starts the named activity of the named
// package when that package is installed.
package com.ryg.dynamicload.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class DLPluginManager {
	public static final int START_RESULT_SUCCESS = 0, START_RESULT_NO_PKG = 1, START_RESULT_NO_CLASS = 2;
	private static DLPluginManager instance;
	private final Context context;

	private DLPluginManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized DLPluginManager getInstance(Context context) {
		if (instance == null)
			instance = new DLPluginManager(context);
		return instance;
	}

	public int startPluginActivity(Context context, DLIntent intent) {
		return startPluginActivityForResult(context, intent, -1);
	}

	/** A request code of 0 or more needs an Activity context to get the result back. */
	public int startPluginActivityForResult(Context context, DLIntent intent, int requestCode) {
		PackageManager pm = this.context.getPackageManager();
		try {
			pm.getPackageInfo(intent.getComponent().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return START_RESULT_NO_PKG;
		}
		if (intent.resolveActivityInfo(pm, 0) == null)
			return START_RESULT_NO_CLASS;
		if (context instanceof Activity)
			((Activity) context).startActivityForResult(intent, requestCode);
		else
			context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return START_RESULT_SUCCESS;
	}
}
