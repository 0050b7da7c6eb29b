/*
 * Models a member of an organisation, built from server JSON or a database cursor, and can be
 * turned into an EContacts entry. The JSON constructor gives each object a locally generated
 * primary key from nextId. The cursor constructor reads the stored id back instead. Both the JSON
 * constructor and toContacts fill in a missing index letter from the member's name, preferring
 * realName over nickName.
 */
package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.PinyinUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONObject;

/**
 * 机构成员
 */
@TableInfo("UserOrgUsers")
public class EUserOrgUser {

    @FieldInfo()
    public int userRole;

    @FieldInfo()
    public int status;

    @FieldInfo()
    public long userid;

    @FieldInfo()
    public long orgid;

    @FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
    public Long id;

    @FieldInfo()
    public Date joinTime;

    @FieldInfo(Length = 50)
    public String nickName;

    @FieldInfo(Length = 50)
    public String orgName;

    @FieldInfo(Length = 50)
    public String realName;

    @FieldInfo(Length = 1)
    public String alif;

    public EUserOrgUser() {

    }

    /**
     * The last id nextId handed out, shared by every instance. Access to it goes through the
     * synchronized nextId.
     */
    private static long sLastId;

    /**
     * Returns the larger of the current time and the last id plus one, so ids strictly increase
     * within a process. For example, two calls in the same millisecond at time 1000 give 1000 and
     * then 1001. If the clock moves backwards, the count still goes up. sLastId starts at 0 on
     * each process start, so the first id is the clock reading.
     */
    private static synchronized long nextId() {
        sLastId = Math.max(System.currentTimeMillis(), sLastId + 1);
        return sLastId;
    }

    public EUserOrgUser(JSONObject json) {
        try {
            if (json == null) {
                return;
            }
            // The primary key is derived from the construction time in milliseconds, not a server
            // value, and is moved past the last one handed out so objects get distinct ids.
            id = nextId();
            status = json.isNull("status") ? 0 : json.getInt("status");
            userid = json.isNull("userID") ? 0 : json.getLong("userID");
            orgid = json.isNull("orgID") ? 0 : json
                    .getLong("orgID");
            joinTime = json.isNull("joinTime") ? null : TimeHelper
                    .strToDate(json.getString("joinTime"));
            nickName = json.isNull("NickName") ? "" : json
                    .getString("NickName");
            orgName = json.isNull("OrgName") ? "" : json
                    .getString("OrgName");
            realName = json.isNull("RealName") ? "" : json
                    .getString("RealName");
            alif = json.isNull("alif") ? "" : json.getString("alif");
            userRole = json.isNull("UserRole") ? 0 : json.getInt("UserRole");

            // The letter is derived only when alif is empty and at least one name exists. realName
            // wins over nickName, and PinyinUtils.getFirstLetterOne is used here.
            if (TextUtils.isEmpty(alif) && (!TextUtils.isEmpty(nickName) || !TextUtils.isEmpty(realName))) {
                alif = PinyinUtils.getFirstLetterOne(TextUtils.isEmpty(realName) ? nickName : realName);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The id comes from the stored column, so reloading a row keeps its key and does not call
     * nextId.
     */
    public EUserOrgUser(Cursor c) {
        try {
            userRole = c.getInt(c.getColumnIndex("userRole"));
            status = c.getInt(c.getColumnIndex("status"));

            userid = c.getLong(c.getColumnIndex("userid"));
            orgid = c.getLong(c.getColumnIndex("orgid"));
            id = c.getLong(c.getColumnIndex("id"));
            joinTime = new Date(c.getLong(c.getColumnIndex("joinTime")));
            nickName = c.getString(c.getColumnIndex("nickName"));
            orgName = c.getString(c.getColumnIndex("orgName"));
            realName = c.getString(c.getColumnIndex("realName"));
            alif = c.getString(c.getColumnIndex("alif"));

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The display name is realName, falling back to nickName when realName is empty. A missing
     * letter is filled with PinyinUtils.getFirstLetter, not the getFirstLetterOne used by the JSON
     * constructor.
     */
    public EContacts toContacts() {
        EContacts model = new EContacts();
        model.name = TextUtils.isEmpty(realName) ? nickName : realName;
        model.userid = userid;
        model.alif = alif;
        if (TextUtils.isEmpty(model.alif) && !TextUtils.isEmpty(model.name)) {
            model.alif = PinyinUtils.getFirstLetter(model.name);
        }
        return model;
    }
}
