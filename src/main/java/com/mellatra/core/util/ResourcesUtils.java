/*
 * Looks up a resource id by name and type in the calling context's package and logs the result.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.util.Log;

public class ResourcesUtils {
	private static String tag = ResourcesUtils.class.getSimpleName();

	public static int getResid(Context context, String name, String defType) {
		// getIdentifier returns 0 when no resource matches.
		int resid = context.getApplicationContext().getResources()
				.getIdentifier(name, defType, context.getPackageName());
		Log.d(tag,String.format("name=%1$s，type=%2$s,resid=%3$s", name, defType, resid));
		return resid;
	}

}
