// Stand-in for the dynamic-load-apk plug-in FragmentActivity base: runs as an ordinary activity, so "that" is the activity itself.
package com.ryg.dynamicload;

import android.support.v4.app.FragmentActivity;

public class DLBasePluginFragmentActivity extends FragmentActivity {
	protected FragmentActivity that = this;
}
