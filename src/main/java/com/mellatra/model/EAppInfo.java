/*
 * Holds app-wide settings persisted to the AppInfo table: name, versions, contact text, timeouts,
 * cookie text and update flags. Instances come from three places: fixed built-in defaults, a
 * stored cursor row, or a server JSON object. Fields marked with FieldInfo are the ones read back
 * from the cursor, while AppUrl and WelcomeUrl carry no annotation and are filled only from JSON.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("AppInfo")
public class EAppInfo {
    @FieldInfo(Length = 50)
    public String AppName;
    public String AppUrl;
    @FieldInfo(Length = 50)
    public String Version;
    @FieldInfo
    public int Ver;
    @FieldInfo
    public int ColumnVer;

    @FieldInfo
    public int WelcomeVer;
    public String WelcomeUrl;

    @FieldInfo(Length = 50)
    public String Slogan;
    @FieldInfo(Length = 50)
    public String Telephone;

    @FieldInfo
    public boolean NewApkIsDown;
    @FieldInfo(Length = 500)
    public String AppDescription;
    @FieldInfo(Length = 1000)
    public String CookieStore;

    @FieldInfo
    public int AcceptTimeout;
    @FieldInfo
    public int ProcessTimeout;
    @FieldInfo
    public int RepushTimeout;
    @FieldInfo
    public int ServiceTimeout;
    @FieldInfo(Length = 50)
    public String ServiceTime;
    @FieldInfo
    public int IgnoreUpdateVer;
    @FieldInfo
    public int DeprecatedVer;

    public EAppInfo() {

    }

    /**
     * Built-in values for first use; AppUrl, WelcomeUrl, AppDescription, CookieStore and
     * IgnoreUpdateVer are not set here, so they stay null or zero.
     */
    public static EAppInfo getDefault() {
        EAppInfo model = new EAppInfo();
        model.AppName = "";
        model.ColumnVer = 19;
        model.Slogan = "传说中的私人律师";
        model.Telephone = "075500000000";
        model.Ver = 1;
        model.Version = "1.0.0.1";
        model.NewApkIsDown = false;
        model.WelcomeVer = 1;

        model.AcceptTimeout = 24;
        model.ProcessTimeout = 60;
        model.RepushTimeout = 5;
        model.ServiceTimeout = 1440;
        model.ServiceTime = "周一至周日 9:00-18:00";
        model.DeprecatedVer = 0;
        return model;
    }

    /**
     * Reads one stored row, so the cursor must sit on a row that has every annotated column;
     * AppUrl and WelcomeUrl stay null here.
     */
    public EAppInfo(Cursor c) {
        this.AppName = c.getString(c.getColumnIndex("AppName"));
        this.Version = c.getString(c.getColumnIndex("Version"));
        this.Ver = c.getInt(c.getColumnIndex("Ver"));
        this.ColumnVer = c.getInt(c.getColumnIndex("ColumnVer"));
        this.WelcomeVer = c.getInt(c.getColumnIndex("WelcomeVer"));

        this.Slogan = c.getString(c.getColumnIndex("Slogan"));
        this.Telephone = c.getString(c.getColumnIndex("Telephone"));

        // The flag is stored as an integer, so only the value 1 reads as true; 0 or any other
        // number gives false.
        this.NewApkIsDown = c.getInt(c.getColumnIndex("NewApkIsDown")) == 1;
        this.AppDescription = c.getString(c.getColumnIndex("AppDescription"));
        this.CookieStore = c.getString(c.getColumnIndex("CookieStore"));

        this.AcceptTimeout = c.getInt(c.getColumnIndex("AcceptTimeout"));
        this.ProcessTimeout = c.getInt(c.getColumnIndex("ProcessTimeout"));
        this.RepushTimeout = c.getInt(c.getColumnIndex("RepushTimeout"));
        this.ServiceTimeout = c.getInt(c.getColumnIndex("ServiceTimeout"));
        this.ServiceTime = c.getString(c.getColumnIndex("ServiceTime"));
        this.IgnoreUpdateVer = c.getInt(c.getColumnIndex("IgnoreUpdateVer"));
        this.DeprecatedVer = c.getInt(c.getColumnIndex("DeprecatedVer"));
    }

    /**
     * A key that is absent or holds JSON null falls back to an empty string, to zero, or, for the
     * four timeouts, to fixed non-zero numbers. NewApkIsDown, CookieStore and IgnoreUpdateVer are
     * not read, so they keep false, null and 0.
     */
    public EAppInfo(JSONObject json) {
        try {
            this.AppName = json.isNull("AppName") ? "" : json.getString("AppName");
            this.Version = json.isNull("Version") ? "" : json.getString("Version");
            this.Ver = json.isNull("Ver") ? 0 : json.getInt("Ver");
            this.ColumnVer = json.isNull("ColumnVer") ? 0 : json.getInt("ColumnVer");
            this.WelcomeVer = json.isNull("WelcomeVer") ? 0 : json.getInt("WelcomeVer");
            this.WelcomeUrl = json.isNull("WelcomeUrl") ? "" : json.getString("WelcomeUrl");

            this.Slogan = json.isNull("Slogan") ? "" : json.getString("Slogan");
            this.Telephone = json.isNull("Telephone") ? "" : json.getString("Telephone");
            this.AppUrl = json.isNull("AppUrl") ? "" : json.getString("AppUrl");
            this.AppDescription = json.isNull("AppDescription") ? "" : json.getString("AppDescription");
            this.AcceptTimeout = json.isNull("AcceptTimeout") ? 24 : json.getInt("AcceptTimeout");
            this.ProcessTimeout = json.isNull("ProcessTimeout") ? 3 : json.getInt("ProcessTimeout");
            this.RepushTimeout = json.isNull("RepushTimeout") ? 5 : json.getInt("RepushTimeout");
            this.ServiceTimeout = json.isNull("ServiceTimeout") ? 1440 : json.getInt("ServiceTimeout");
            this.ServiceTime = json.isNull("ServiceTime") ? "" : json.getString("ServiceTime");
            this.DeprecatedVer = json.isNull("DeprecatedVer") ? 0 : json.getInt("DeprecatedVer");
        } catch (JSONException e) {
            // A JSONException, such as a Ver given as a non-numeric string, stops the remaining
            // assignments. Fields before the bad key are set, later ones keep Java defaults, and
            // the object is still created.
            e.printStackTrace();
        }
    }
}
