/*
 * Models the signed-in user's profile and fills it from four sources: SharedPreferences, a
 * database cursor, a JSON string and a JSONObject. Each source spells its keys differently. The
 * JSON string constructor uses lowercase keys and nested paths such as userRank then id. The
 * JSONObject constructor uses capitalised keys that match the field names. Save writes a fixed
 * subset of fields to SharedPreferences, and the SharedPreferences constructor reads back that
 * same subset. Money amounts make this round trip as strings, going through getDouble. The guest
 * flag has no FieldInfo and is set only by the JSON string constructor or by setGuest.
 */
package com.mellatra.model;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.JsonProperty;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录信息
 */
@TableInfo("UserInfo")
public class EUserInfo implements Serializable {

    /**
     * A fixed id for Java serialization, since the class implements Serializable. Changing it
     * stops previously serialized instances from deserializing.
     */
    private static final long serialVersionUID = 5073710273987810272L;
    @FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
    @JsonProperty("userid")
    public int UserID;
    @FieldInfo()
    @JsonProperty("status")
    public int Status;
    @FieldInfo()
    public int Gender;
    /**
     * 用户身份积分
     */
    @FieldInfo()
    @JsonProperty("integral")
    public int Integral;
    /**
     * The dotted JsonProperty path names a nested object's field. The string constructor reads the
     * same value with JsonUtils.getInt(json, "userRank", "id").
     */
    @FieldInfo()
    @JsonProperty("userRank.id")
    public int UserRank;
    @FieldInfo()
    @JsonProperty("userRole.id")
    public int UserRole;
    @FieldInfo(Length = 50)
    @JsonProperty("realName")
    public String RealName;
    /**
     * 所在机构
     */
    @FieldInfo(Length = 50)
    @JsonProperty("organization")
    public String organization;
    @FieldInfo(Length = 50)
    @JsonProperty("nickName")
    public String NickName;
    @FieldInfo(Length = 50)
    public String UserName;
    @FieldInfo(Length = 50)
    public String Province;
    /**
     * City starts as an empty string, while the other String fields start as null until a
     * constructor fills them.
     */
    @FieldInfo(Length = 50)
    public String City = "";
    @FieldInfo(Length = 20)
    @JsonProperty("defTelephone")
    public String DefTelephone;
    @FieldInfo(Length = 50)
    @JsonProperty("cellPhone")
    public String CellPhone;
    @FieldInfo()
    @JsonProperty("advisorid")
    public long advisorid;
    @FieldInfo(Length = 50)
    @JsonProperty("userRank.name")
    public String userRankTitle;
    @FieldInfo
    public boolean online;
    @FieldInfo()
    @JsonProperty("userType")
    public int UserType;
    @FieldInfo(Length = 50)
    @JsonProperty("email")
    public String Email;
    /**
     * These are boxed Doubles that default to 0. The SharedPreferences constructor replaces them
     * through getDouble, which also yields 0.0 when a key is absent.
     */
    @FieldInfo()
    @JsonProperty("userMoney")
    public Double UserMoney = 0d;
    @FieldInfo(Length = 50)
    @JsonProperty("userFace")
    public String UserFace;
    /**
     * No annotation is attached and no constructor in this class assigns it.
     */
    public String UserFacePicture;
    @FieldInfo(Length = 50)
    @JsonProperty("birthday")
    public Date Birthday;
    @FieldInfo()
    public Date LastUpdated;
    @FieldInfo()
    @JsonProperty("buserid")
    public int BUserID;
    @FieldInfo()
    @JsonProperty("regionid")
    public int RegionID;
    @FieldInfo()
    @JsonProperty("voucherMoney")
    public Double voucherMoney = 0.0;
    @FieldInfo()
    @JsonProperty("voucherExpiryMoney")
    public Double voucherExpiryMoney = 0.0;
    // 是否是游客
    private boolean guest;
    @FieldInfo()
    @JsonProperty("messageSetting")
    public int messageSetting;
    @FieldInfo
    @JsonProperty("vipExpiry")
    public Date vipExpiry;

    public EUserInfo() {
        super();
    }

    /**
     * Restores only the keys that Save writes, defaulting missing ints to 0 and missing strings to
     * "". Email, UserFace, Birthday, BUserID, UserType and the guest flag are not restored from
     * here. Any exception stops the reads at that point, and later fields keep their initial
     * values.
     */
    public EUserInfo(SharedPreferences sp) {
        try {
            this.UserID = sp.getInt("UserID", 0);
            this.DefTelephone = sp.getString("DefTelephone", "");
            this.CellPhone = sp.getString("CellPhone", "");
            this.City = sp.getString("City", "");
            this.Gender = sp.getInt("Gender", 0);
            this.NickName = sp.getString("NickName", "");
            this.Province = sp.getString("Province", "");
            this.RealName = sp.getString("RealName", "");
            this.UserName = sp.getString("UserName", "");
            this.RegionID = sp.getInt("RegionID", 0);
            this.Status = sp.getInt("Status", 0);
            this.UserRole = sp.getInt("UserRole", 0);
            this.UserRank = sp.getInt("UserRank", 0);
            // Money is read through getDouble because Save stores it with putString, not as a
            // float or long.
            this.UserMoney = getDouble(sp, "UserMoney");
            this.advisorid = sp.getLong("advisorid", 0);
            this.userRankTitle = sp.getString("userRankTitle", "");
            this.voucherMoney = getDouble(sp, "voucherMoney");
            this.voucherExpiryMoney = getDouble(sp, "voucherExpiryMoney");
            // 消息设置
            this.messageSetting = sp.getInt("messageSetting", 0);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Unlike the other constructors, this one has no try/catch, so any exception from a column
     * read reaches the caller. Birthday and vipExpiry go through TimeHelper.getDate, while
     * LastUpdated is built directly with new Date.
     */
    public EUserInfo(Cursor c) {
        vipExpiry = TimeHelper.getDate(c.getLong(c
                .getColumnIndex("vipExpiry")));
        userRankTitle = c.getString(c.getColumnIndex("userRankTitle"));
        Integral = c.getInt(c.getColumnIndex("Integral"));
        organization = c.getString(c.getColumnIndex("organization"));
        DefTelephone = c.getString(c.getColumnIndex("DefTelephone"));
        CellPhone = c.getString(c.getColumnIndex("CellPhone"));
        City = c.getString(c.getColumnIndex("City"));
        Email = c.getString(c.getColumnIndex("Email"));
        Gender = c.getInt(c.getColumnIndex("Gender"));
        NickName = c.getString(c.getColumnIndex("NickName"));
        Province = c.getString(c.getColumnIndex("Province"));
        RealName = c.getString(c.getColumnIndex("RealName"));
        RegionID = c.getInt(c.getColumnIndex("RegionID"));
        Status = c.getInt(c.getColumnIndex("Status"));
        UserFace = c.getString(c.getColumnIndex("UserFace"));
        UserID = c.getInt(c.getColumnIndex("UserID"));
        UserMoney = c.getDouble(c.getColumnIndex("UserMoney"));
        UserName = c.getString(c.getColumnIndex("UserName"));
        UserRank = c.getInt(c.getColumnIndex("UserRank"));
        UserRole = c.getInt(c.getColumnIndex("UserRole"));
        UserType = c.getInt(c.getColumnIndex("UserType"));
        Birthday = TimeHelper.getDate(c.getLong(c.getColumnIndex("Birthday")));
        LastUpdated = new Date(c.getLong(c.getColumnIndex("LastUpdated")));
        BUserID = c.getInt(c.getColumnIndex("BUserID"));
        advisorid = c.getLong(c.getColumnIndex("advisorid"));
        // The flag is stored as an integer, and only 1 counts as true. Every other value,
        // including 0, gives false.
        online = c.getInt(c.getColumnIndex("online")) == 1;
        voucherMoney = c.getDouble(c.getColumnIndex("voucherMoney"));
        voucherExpiryMoney = c.getDouble(c.getColumnIndex("voucherExpiryMoney"));
        messageSetting = c.getInt(c.getColumnIndex("messageSetting"));
    }

    /**
     * Logs the raw text through Helper.Debug before parsing it. A null or empty string leaves
     * every field at its default. Only JSONException is caught; any other exception propagates.
     */
    public EUserInfo(String data) {
        Helper.Debug("EUserInfo", data);
        try {
            if (!TextUtils.isEmpty(data)) {
                JSONObject json = new JSONObject(data);
                UserID = JsonUtils.getInt(json, "userid");
                BUserID = JsonUtils.getInt(json, "buserid");
                NickName = JsonUtils.getString(json, "nickName");
                userRankTitle = JsonUtils.getString(json, "userRank", "title");
                // The balance comes from the "money" key here, not "userMoney", which is the name
                // in the field's JsonProperty.
                UserMoney = JsonUtils.getDouble(json, "money");
                // Case-insensitive: "M" or "m" gives 1, and any other text gives 0. getGenderValue
                // maps 1 back to "M".
                Gender = JsonUtils.getString(json, "gender").equalsIgnoreCase(
                        "M") ? 1 : 0;
                setGuest(JsonUtils.getBoolean(json, "guest"));
                UserRank = JsonUtils.getInt(json, "userRank", "id");
                // The birthday text is parsed with the yyyy-MM-dd pattern, for example
                // "1990-05-01".
                Birthday = TimeHelper.strToDate("yyyy-MM-dd",
                        JsonUtils.getString(json, "birthday"));
                CellPhone = JsonUtils.getString(json, "cellPhone");
                Email = JsonUtils.getString(json, "email");
                RealName = JsonUtils.getString(json, "realName");
                DefTelephone = JsonUtils.getString(json, "defTelephone");
                voucherMoney = JsonUtils.getDouble(json, "voucherMoney");
                voucherExpiryMoney = JsonUtils.getDouble(json, "voucherExpiryMoney");
                // 消息设置
                messageSetting = JsonUtils.getInt(json,"messageSetting");
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null object returns at once with all defaults in place. For each key, isNull is true both
     * when the key is absent and when its value is JSON null. Either way, strings become "" and
     * numbers become 0.
     */
    public EUserInfo(JSONObject json) {
        try {
            if (json == null) {
                return;
            }
            userRankTitle = json.isNull("userRankTitle") ? "" : json
                    .getString("userRankTitle");
            organization = json.isNull("organization") ? "" : json
                    .getString("organization");
            Integral = json.isNull("Integral") ? 0 : json.getInt("Integral");
            UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");
            BUserID = json.isNull("BUserID") ? 0 : json.getInt("BUserID");
            UserType = json.isNull("UserType") ? 0 : json.getInt("UserType");
            UserRank = json.isNull("UserRank") ? 0 : json.getInt("UserRank");
            UserRole = json.isNull("UserRole") ? 0 : json.getInt("UserRole");
            UserMoney = JsonUtils.getDouble(json, "UserMoney");
            Gender = json.isNull("Gender") ? 0 : json.getInt("Gender");
            RegionID = json.isNull("RegionID") ? 0 : json.getInt("RegionID");
            Status = json.isNull("Status") ? 0 : json.getInt("Status");
            UserName = json.isNull("UserName") ? "" : json.getString("UserName");
            RealName = json.isNull("RealName") ? "" : json.getString("RealName");
            CellPhone = json.isNull("CellPhone") ? "" : json
                    .getString("CellPhone");
            NickName = json.isNull("NickName") ? "" : json.getString("NickName");
            Province = json.isNull("Province") ? "" : json.getString("Province");
            UserFace = json.isNull("UserFace") ? "" : json.getString("UserFace");
            Email = json.isNull("Email") ? "" : json.getString("Email");
            City = json.isNull("City") ? "" : json.getString("City");
            DefTelephone = json.isNull("DefTelephone") ? "" : json
                    .getString("DefTelephone");
            // A missing Birthday becomes the date parsed from "1970-1-1" rather than null. A
            // missing vipExpiry, by contrast, stays null.
            Birthday = json.isNull("Birthday") ? TimeHelper.strToDate("1970-1-1") : TimeHelper.strToDate(json.getString("Birthday"));
            advisorid = json.isNull("advisorid") ? 0 : json
                    .getLong("advisorid");

            vipExpiry = json.isNull("vipExpiry") ? null : TimeHelper
                    .strToDate(json.getString("vipExpiry"));


            // The online flag is read from the "isonline" key, not "online".
            online = JsonUtils.getBoolean(json, "isonline");

            voucherMoney = JsonUtils.getDouble(json, "voucherMoney");
            voucherExpiryMoney = JsonUtils.getDouble(json, "voucherExpiryMoney");
            // 消息设置
            messageSetting = json.isNull("messageSetting") ? 0 : json
                    .getInt("messageSetting");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the Chinese label for male when Gender is 1, and the label for female for every
     * other value, including 0.
     */
    public String getGender() {
        return Gender == 1 ? "男" : "女";
    }

    public String getGenderValue() {
        return Gender == 1 ? "M" : "F";
    }

    /**
     * Reads the raw stored object through getAll, so it works whatever type the value was saved
     * as. It converts via toString, so "12.5" gives 12.5, and an absent key gives 0.0. Text that
     * is not a number throws NumberFormatException, which the SharedPreferences constructor
     * catches.
     */
    public Double getDouble(SharedPreferences sp, String key) {
        Object val = sp.getAll().get(key);
        if (val == null) {
            return 0.0;
        }
        return Double.parseDouble(val.toString());

    }

    /**
     * Uses commit, so the write happens synchronously and the returned boolean reports whether it
     * was stored. Doubles are stored as text with String.valueOf, so 12.5 becomes "12.5", matching
     * how getDouble reads them back.
     */
    public boolean Save(SharedPreferences sp) {
        try {
            return sp.edit().putString("UserMoney", String.valueOf(UserMoney))
                    .putLong("advisorid", advisorid)
                    .putInt("UserID", UserID).putInt("Status", Status)
                    .putInt("Gender", Gender).putInt("UserRank", UserRank)
                    .putInt("UserRole", UserRole).putInt("RegionID", RegionID)
                    .putString("userRankTitle", userRankTitle)
                    .putString("UserName", UserName)
                    .putString("NickName", NickName)
                    .putString("CellPhone", CellPhone)
                    .putString("Province", Province)
                    .putString("City", City)
                    .putString("DefTelephone", DefTelephone)
                    .putString("RealName", RealName)
                    .putString("voucherMoney", String.valueOf(voucherMoney))
                    .putString("voucherExpiryMoney", String.valueOf(voucherExpiryMoney))
                    .putInt("messageSetting",messageSetting).commit();
        } catch (Exception ex) {
            ex.printStackTrace();
            // On failure, this clears every key in the given preferences file, not just the user
            // fields, and then reports false.
            sp.edit().clear().commit();
            return false;
        }

    }

    /**
     * The guest flag is not written by Save and not read by the cursor constructor, so it lasts
     * only as long as this object.
     */
    public boolean isGuest() {
        return guest;
    }

    public void setGuest(boolean guest) {
        this.guest = guest;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }
}
