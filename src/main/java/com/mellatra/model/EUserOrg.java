/*
 * Models an organisation the user belongs to. It is built from a server JSONObject or a database
 * cursor and can be turned into an EContacts entry for a contact list. The JSON constructor
 * replaces missing values with defaults: a discount of 1, empty strings and zero ids. It sets
 * lastUpdated from TimeHelper.getDate() instead of reading it from the JSON. When the JSON has no
 * alif, it derives the letter from the pinyin of orgName.
 */
package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.PinyinUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 用户所在机构
 */

@TableInfo("UserOrg")
public class EUserOrg {

    /**
     * Has no FieldInfo, and none of the constructors here set it.
     */
    public boolean selected;
    /**
     * 用户折扣
     */

    @FieldInfo()
    public float discount;

    /**
     * 第一个字母大写
     */
    @FieldInfo(Length = 1)
    public String alif;

    /**
     * 公司名称
     */

    @FieldInfo(Length = 50)
    public String corpName;
    /**
     * 服务热线
     */

    @FieldInfo(Length = 50)
    public String servicePhone;
    /**
     * 机构名称
     */

    @FieldInfo(Length = 50)
    public String orgName;
    /**
     * 设置
     */

    @FieldInfo()
    public String setting;

    @FieldInfo()
    public String details;
    /**
     * 徽标
     */

    @FieldInfo(Length = 50)
    public String logo;
    /**
     * 状态
     */

    @FieldInfo()
    public Integer status;
    /**
     * 父机构ID
     */

    @FieldInfo()
    public Long parentid;

    /**
     * 结盟机构ID
     */

    @FieldInfo()
    public Long unionid;

    /**
     * 用户ID
     */

    @FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
    public Long userid;
    /**
     * 加入日期
     */

    @FieldInfo()
    public Date joinTime;


    @FieldInfo()
    public Date lastUpdated;

    public EUserOrg() {

    }

    /**
     * Every exception is caught. A failure partway through leaves the remaining fields null or at
     * their defaults.
     */
    public EUserOrg(JSONObject json) {
        try {
            if (json != null) {
                // A missing discount becomes 1. Otherwise the text is parsed with Float.valueOf,
                // so "0.85" gives 0.85f. Text that is not a number throws, and the catch below
                // absorbs it.
                discount = json.isNull("userDiscount") ? 1 : Float
                        .valueOf(json.getString("userDiscount"));
                alif = json.isNull("alif") ? "" : json.getString("alif");
                corpName = json.isNull("corpName") ? "" : json
                        .getString("corpName");
                servicePhone = json.isNull("servicePhone") ? "" : json
                        .getString("servicePhone");
                orgName = json.isNull("orgName") ? "" : json
                        .getString("orgName");
                setting = json.isNull("setting") ? "" : json
                        .getString("setting");
                details = json.isNull("details") ? "" : json
                        .getString("details");
                logo = json.isNull("logo") ? "" : json.getString("logo");

                // The int and long results are autoboxed, so on this path status, parentid,
                // unionid and userid are 0 rather than null when their keys are missing.
                status = json.isNull("status") ? 0 : json.getInt("status");
                parentid = json.isNull("parentid") ? 0 : json
                        .getLong("parentid");
                unionid = json.isNull("unionid") ? 0 : json
                        .getLong("unionid");

                // The server key is "userID", but the field is userid.
                userid = json.isNull("userID") ? 0 : json.getLong("userID");
                joinTime = json.isNull("joinTime") ? null : TimeHelper
                        .strToDate(json.getString("joinTime"));
                // lastUpdated is not read from the JSON; it always comes from
                // TimeHelper.getDate().
                lastUpdated = TimeHelper.getDate();

                // Takes the first character of the pinyin of orgName and upper-cases it with
                // Locale.ENGLISH, so the device locale cannot change the letter. If the pinyin is
                // empty, alif stays "".
                if (TextUtils.isEmpty(alif)) {
                    String tmp = PinyinUtils.getFirstLetter(orgName);
                    if (!TextUtils.isEmpty(tmp))
                        alif = tmp.substring(0, 1).toUpperCase(Locale.ENGLISH);
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * joinTime and lastUpdated are stored as epoch milliseconds and rebuilt with new Date, not
     * TimeHelper.
     */
    public EUserOrg(Cursor c) {
        try {


            discount = c.getFloat(c.getColumnIndex("discount"));
            alif = c.getString(c.getColumnIndex("alif"));
            corpName = c.getString(c.getColumnIndex("corpName"));
            servicePhone = c.getString(c.getColumnIndex("servicePhone"));
            orgName = c.getString(c.getColumnIndex("orgName"));
            setting = c.getString(c.getColumnIndex("setting"));
            details = c.getString(c.getColumnIndex("details"));
            logo = c.getString(c.getColumnIndex("logo"));

            status = c.getInt(c.getColumnIndex("status"));
            parentid = c.getLong(c.getColumnIndex("parentid"));
            unionid = c.getLong(c.getColumnIndex("unionid"));

            userid = c.getLong(c.getColumnIndex("userid"));
            joinTime = new Date(c.getLong(c.getColumnIndex("joinTime")));
            lastUpdated = new Date(c.getLong(c.getColumnIndex("lastUpdated")));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies only the name, user id and index letter. Discount, logo and the other details do not
     * carry over.
     */
    public EContacts toContacts() {
        EContacts model = new EContacts();
        model.name = orgName;
        model.userid = userid;
        model.alif = alif;
        return model;

    }
}
