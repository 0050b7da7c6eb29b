/*
 * Holds application metadata: a name, a numeric version and a version string, a description and
 * download URL, version markers for an ignored update, the welcome page and columns, and the
 * NewApkIsDown flag. It contains no logic; each private field is read and written only through its
 * own getter and setter.
 */
package com.mellatra.core.domain;

public class AppInfo {
    private String AppName;
    /**
     * Ver and Version are set separately, and nothing here keeps the number and the string in
     * step.
     */
    private int Ver;
    private String Version;
    private String AppDescription;
    /**
     * Stored only; this class never compares it with Ver.
     */
    private int IgnoreUpdateVer;
    private int WelcomeVer;
    private String WelcomeUrl;
    private boolean NewApkIsDown;
    private int ColumnVer;
    private String  AppUrl;

    public String getAppName() {
        return AppName;
    }

    public void setAppName(String appName) {
        AppName = appName;
    }

    public int getVer() {
        return Ver;
    }

    public void setVer(int ver) {
        Ver = ver;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public int getIgnoreUpdateVer() {
        return IgnoreUpdateVer;
    }

    public void setIgnoreUpdateVer(int ignoreUpdateVer) {
        IgnoreUpdateVer = ignoreUpdateVer;
    }

    public int getWelcomeVer() {
        return WelcomeVer;
    }

    public void setWelcomeVer(int welcomeVer) {
        WelcomeVer = welcomeVer;
    }

    public String getWelcomeUrl() {
        return WelcomeUrl;
    }

    public void setWelcomeUrl(String welcomeUrl) {
        WelcomeUrl = welcomeUrl;
    }

    public boolean isNewApkIsDown() {
        return NewApkIsDown;
    }

    public void setNewApkIsDown(boolean newApkIsDown) {
        NewApkIsDown = newApkIsDown;
    }

    public int getColumnVer() {
        return ColumnVer;
    }

    public void setColumnVer(int columnVer) {
        ColumnVer = columnVer;
    }

    public String getAppDescription() {
        return AppDescription;
    }

    public void setAppDescription(String appDescription) {
        AppDescription = appDescription;
    }

    public String getAppUrl() {
        return AppUrl;
    }

    public void setAppUrl(String appUrl) {
        AppUrl = appUrl;
    }
}
