/*
 * Holds one law firm record and fills it either from a server JSON object or from the current row
 * of the local LawFirm table read through a Cursor. The constructors set the public fields
 * directly, and @FieldInfo marks the stored columns, with Length giving string column sizes. The
 * JSON path swaps null or absent values for 0, empty strings or null dates. It also flattens the
 * Parents and Childrens ID arrays into comma-separated text, the same form the Cursor path reads
 * back. Both parsing constructors catch their exceptions, so a failure leaves later fields at
 * their defaults.
 */
package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("LawFirm")
public class ELawfirm {

    public ELawfirm() {

    }

    /**
     * A null object yields an instance with every field at its Java default. isNull is true both
     * for a missing key and for an explicit JSON null, so either case gives 0, an empty string or
     * a null Date. LastUpdated is not read here and stays null.
     */
    public ELawfirm(JSONObject jo) {
        if (jo != null) {
            try {
                Created = jo.isNull("Created") ? null : TimeHelper.strToDate(jo.getString("Created"));
                LastLoginIP = jo.isNull("LastLoginIP") ? "" : jo.getString("LastLoginIP");
                LastLoginTime = jo.isNull("LastLoginTime") ? null : TimeHelper.strToDate(jo.getString("LastLoginTime"));
                LawFirmName = jo.isNull("LawFirmName") ? "" : jo.getString("LawFirmName");
                Lawyers = jo.isNull("Lawyers") ? 0 : jo.getInt("Lawyers");
                LoginTimes = jo.isNull("LoginTimes") ? 0 : jo.getInt("LoginTimes");
                RankTitle = jo.isNull("RankTitle") ? "" : jo.getString("RankTitle");
                RegionID = jo.isNull("RegionID") ? 0 : jo.getInt("RegionID");//所属区域ID
                Setting = jo.isNull("Setting") ? "" : jo.getString("Setting");
                Status = jo.isNull("Status") ? 0 : jo.getInt("Status");
                Updated = jo.isNull("Updated") ? null : TimeHelper.strToDate(jo.getString("Updated"));
                UserID = jo.isNull("UserID") ? 0 : jo.getInt("UserID");
                UserName = jo.isNull("UserName") ? "" : jo.getString("UserName");
                ParentID = jo.isNull("ParentID") ? 0 : jo.getInt("ParentID");
                Details = jo.isNull("Details") ? "" : jo.getString("Details");
                UnionID = jo.isNull("UnionID") ? 0 : jo.getInt("UnionID");
                // Parents stays null when the key is absent or null, unlike the string fields
                // above, which fall back to an empty string.
                if (!jo.isNull("Parents")) {
                    JSONArray ParentIDs = jo.getJSONArray("Parents");
                    List<Integer> intList = new ArrayList<Integer>();
                    for (int j = 0; j < ParentIDs.length(); j++) {
                        intList.add(ParentIDs.getInt(j));
                    }
                    // Joins the IDs in array order, so [3, 7, 12] becomes "3,7,12"; an empty array
                    // gives an empty string.
                    Parents = TextUtils.join(",", intList.toArray());
                }
                if (!jo.isNull("Childrens")) {
                    JSONArray childrenIDs = jo.getJSONArray("Childrens");
                    List<Integer> intList = new ArrayList<Integer>();
                    for (int j = 0; j < childrenIDs.length(); j++) {
                        intList.add(childrenIDs.getInt(j));
                    }
                    Childrens = TextUtils.join(",", intList.toArray());
                }
            } catch (JSONException e) {
                // A JSONException, for example a non-numeric value under an int key, stops parsing
                // at that field; fields assigned before it keep their values and the rest stay at
                // defaults.
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the row the cursor currently points at, so the caller must position it first.
     * getColumnIndex returns -1 for a column the query did not select, and reading index -1
     * throws; the catch below then leaves that field and every later one at defaults.
     */
    public ELawfirm(Cursor cursor) {
        try {
            // Dates are stored as millisecond longs, so a stored 0 comes back as the epoch instant
            // rather than null.
            Created = new Date(cursor.getLong(cursor.getColumnIndex("Created")));
            LastLoginIP = cursor.getString(cursor.getColumnIndex("LastLoginIP"));
            LastLoginTime = new Date(cursor.getLong(cursor.getColumnIndex("LastLoginTime")));
            LawFirmName = cursor.getString(cursor.getColumnIndex("LawFirmName"));
            Lawyers = cursor.getInt(cursor.getColumnIndex("Lawyers"));
            LoginTimes = cursor.getInt(cursor.getColumnIndex("LoginTimes"));
            RankTitle = cursor.getString(cursor.getColumnIndex("RankTitle"));
            RegionID = cursor.getInt(cursor.getColumnIndex("RegionID"));
            Setting = cursor.getString(cursor.getColumnIndex("Setting"));
            Status = cursor.getInt(cursor.getColumnIndex("Status"));
            Updated = new Date(cursor.getLong(cursor.getColumnIndex("Updated")));
            UserID = cursor.getInt(cursor.getColumnIndex("UserID"));
            UserName = cursor.getString(cursor.getColumnIndex("UserName"));
            // LastUpdated goes through TimeHelper.getDate rather than the Date constructor used
            // for the other three dates.
            LastUpdated = TimeHelper.getDate(cursor.getLong(cursor.getColumnIndex("LastUpdated")));
            ParentID = cursor.getInt(cursor.getColumnIndex("ParentID"));
            Details = cursor.getString(cursor.getColumnIndex("Details"));
            UnionID = cursor.getInt(cursor.getColumnIndex("UnionID"));
            Parents = cursor.getString(cursor.getColumnIndex("Parents"));
            Childrens = cursor.getString(cursor.getColumnIndex("Childrens"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //区域ID
    @FieldInfo
    public int RegionID;
    //机构account ID
    @FieldInfo
    public int UserID;
    //用户名
    @FieldInfo(Length = 50)
    public String UserName;
    @FieldInfo
    public Date Updated;
    @FieldInfo
    public String Setting;
    @FieldInfo
    public String Details;
    //更新时间
    @FieldInfo
    public Date LastUpdated;
    @FieldInfo
    public Date Created;
    @FieldInfo(Length = 50)
    public String RankTitle;
    @FieldInfo
    public int UnionID;
    @FieldInfo
    public int Status;     //Status
    //律所名称
    @FieldInfo(Length = 100)
    public String LawFirmName;
    @FieldInfo(Length = 100)
    public transient String Parents;
    //归属机构
    @FieldInfo
    public int ParentID;
    /**
     * Comma-joined child IDs from the JSON constructor, with room for 500 characters against 100
     * for Parents.
     */
    @FieldInfo(Length = 500)
    public String Childrens;
    @FieldInfo
    public Date LastLoginTime;
    @FieldInfo
    public int Lawyers;          //Lawyers
    @FieldInfo
    public int LoginTimes;   //LoginTimes
    @FieldInfo(Length = 50)
    public String LastLoginIP;   //LastLoginIP
}
