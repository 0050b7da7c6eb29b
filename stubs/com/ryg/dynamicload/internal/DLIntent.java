// Stand-in for the dynamic-load-apk plug-in host's intent: names the plug-in package and the activity class in it.
package com.ryg.dynamicload.internal;

import android.content.Intent;

public class DLIntent extends Intent {
	public DLIntent(String pluginPackage, String pluginClass) {
		setClassName(pluginPackage, pluginClass);
	}
}
