// Stand-in for the Mi statistics SDK: records nothing.
package com.xiaomi.mistatistic.sdk;

import android.content.Context;

public class MiStatInterface {
	public static void recordPageStart(Context context, String pageName) {
	}

	public static void recordPageEnd() {
	}
}
