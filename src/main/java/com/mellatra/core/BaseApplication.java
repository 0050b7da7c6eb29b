package com.mellatra.core;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mellatra.core.broadcast.PluginHandler;
import com.mellatra.core.domain.PluginItem;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.util.PathUtils;
import com.mellatra.core.util.SpUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Application base of the core screens and services. The user id lives in SpUtils, the same
 * stored value that MyApplication.getUserID reads.
 */
public class BaseApplication extends Application {
	private Response entry = new Response();
	private Map<String, PluginItem> plugins = new HashMap<String, PluginItem>();

	public static BaseApplication getInstance(Context context) {
		return (BaseApplication) context.getApplicationContext();
	}

	public Long getUserid() {
		return SpUtils.getInstance(this).getUserid();
	}

	public void setUserid(long userid) {
		SpUtils.getInstance(this).setUserid(userid);
	}

	/** The last reply that carried the server's API directory (set by HttpUtils). */
	public Response getEntry() {
		return entry;
	}

	public void setEntry(Response entry) {
		this.entry = entry;
	}

	public Map<String, PluginItem> getPlugins() {
		return plugins;
	}

	/** The "todo" value the server sent in the custom part of its API directory reply. */
	public String getTodo() {
		return entry.getCustom("todo", "");
	}

	public void RunPlugins(String key, String className, Bundle extras) {
		PluginHandler.RunPlugins(this, key, className, extras);
	}

	public void RunActivity(String className, Bundle extras) {
		PluginHandler.RunActivity(this, className, extras);
	}

	/** Lists the plug-in APKs found in the data folder "plugins", keyed by their package name. */
	public void initPluginsEntry() {
		File dir = PathUtils.getDataPath(this, "plugins");
		File[] files = dir == null ? null : dir.listFiles();
		if (files == null)
			return;
		for (File file : files) {
			PackageInfo info = getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(),
					PackageManager.GET_ACTIVITIES);
			if (info == null)
				continue;
			PluginItem item = new PluginItem();
			item.packageInfo = info;
			item.pluginPath = file.getAbsolutePath();
			if (info.activities != null && info.activities.length > 0)
				item.launcherActivityName = info.activities[0].name;
			plugins.put(info.packageName, item);
		}
	}
}
