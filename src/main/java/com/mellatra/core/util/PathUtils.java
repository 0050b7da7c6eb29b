/*
 * Resolves external-storage folders for the app through the given Context.
 */
package com.mellatra.core.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class PathUtils {

  public static File getCacheDir(Context context) {
    return context.getExternalCacheDir();
  }

  public static File getDataPath(Context context,String type) {
    return context.getExternalFilesDir(type);
  }

  public static File getMyPath(Context context) {
    // While storage is mounted, this is a folder named after the package at the storage root;
    // otherwise it is the app-specific external files directory.
    return hasSdcard() ? new File(Environment.getExternalStorageDirectory()
        + "/" + context.getPackageName()) : getDataPath(context,null);
  }

  public static boolean hasSdcard() {
    String state = Environment.getExternalStorageState();
    // Only the writable mounted state counts; a read-only mount returns false.
    return state.equals(Environment.MEDIA_MOUNTED) ? true : false;
  }
}
