/*
 * Holds one plugin's package info, file path and entry class names, plus a loaded flag that starts
 * false and changes only through setLoaded.
 */
package com.mellatra.core.domain;

import android.content.pm.PackageInfo;

public class PluginItem {
    public PackageInfo packageInfo; // 插件的包信息
    public String pluginPath; // 插件路径
    public String launcherActivityName; // 完整的启动Activity类名
    public String launcherServiceName;
    private boolean loaded;

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }
}
