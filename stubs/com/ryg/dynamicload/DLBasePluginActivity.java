// Stand-in for the dynamic-load-apk plug-in activity base: runs as an ordinary activity, so "that" is the activity itself.
package com.ryg.dynamicload;

import android.app.Activity;

import com.ryg.dynamicload.internal.DLIntent;
import com.ryg.dynamicload.internal.DLPluginManager;

public class DLBasePluginActivity extends Activity {
	protected Activity that = this;

	public int startPluginActivityForResult(DLIntent intent, int requestCode) {
		return DLPluginManager.getInstance(that).startPluginActivityForResult(that, intent, requestCode);
	}
}
