package com.mellatra.core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.mellatra.core.broadcast.PluginHandler;
import com.mellatra.core.domain.PluginItem;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.util.SpUtils;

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

	/** The plug-ins as installed now (see initPluginsEntry). */
	public Map<String, PluginItem> getPlugins() {
		initPluginsEntry();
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

	/**
	 * Lists the plug-ins the dynamic-load stand-in can start, keyed by package name: the packages installed
	 * beside this app that have activities, launched at their launcher activity (else their first one).
	 */
	public void initPluginsEntry() {
		PackageManager pm = getPackageManager();
		plugins.clear();
		for (PackageInfo info : pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
			if (info.packageName.equals(getPackageName()) || info.activities == null || info.activities.length == 0)
				continue;
			PluginItem item = new PluginItem();
			item.packageInfo = info;
			item.pluginPath = info.applicationInfo == null ? null : info.applicationInfo.sourceDir;
			Intent launch = pm.getLaunchIntentForPackage(info.packageName);
			item.launcherActivityName = launch != null ? launch.getComponent().getClassName() : info.activities[0].name;
			plugins.put(info.packageName, item);
		}
	}
}
