/*
 * Models a user rank definition that can be built from a JSON string, a JSONObject or a database
 * cursor. The two JSON constructors expect different key names: lowercase names such as "id" and
 * "picUrl" in one, and RankID, RankName, RankTitle and PicUrl in the other. In both, a missing key
 * gives 0 or "".
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户等级
 */
@TableInfo("UserRank")
public class EUserRank {

    @FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
    public Integer id;
    @FieldInfo(Length = 255)
    public String description;
    @FieldInfo(Length = 50)
    public String name;
    @FieldInfo(Length = 50)
    public String title;
    @FieldInfo()
    public String setting;

    @FieldInfo(Length = 50)
    public String picUrl;

    public EUserRank() {

    }

    /**
     * If the text fails to parse, the JSONException is caught and every field stays null, id
     * included, because it is a boxed Integer.
     */
    public EUserRank(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            id = jsonObject.isNull("id") ? 0 : jsonObject.getInt("id");
            description = jsonObject.isNull("description") ? "" : jsonObject.getString("description");
            name = jsonObject.isNull("name") ? "" : jsonObject.getString("name");
            title = jsonObject.isNull("title") ? "" : jsonObject.getString("title");
            setting = jsonObject.isNull("setting") ? "" : jsonObject.getString("setting");
            picUrl=jsonObject.isNull("picUrl") ? "" : jsonObject.getString("picUrl");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects server keys with a Rank prefix. Only description and setting use the same names as
     * the string constructor.
     */
    public EUserRank(JSONObject jsonObject) {
        try {
            picUrl=  jsonObject.isNull("PicUrl") ? "" : jsonObject.getString("PicUrl");
            id = jsonObject.isNull("RankID") ? 0 : jsonObject.getInt("RankID");
            description = jsonObject.isNull("description") ? "" : jsonObject.getString("description");
            name =  jsonObject.isNull("RankName") ? "" : jsonObject.getString("RankName");
            title =  jsonObject.isNull("RankTitle") ? "" : jsonObject.getString("RankTitle");

            setting = jsonObject.isNull("setting") ? "" : jsonObject.getString("setting");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * There is no try/catch here, so any exception from reading a column reaches the caller.
     */
    public EUserRank(Cursor c) {
        id = c.getInt(c.getColumnIndex("id"));
        description = c.getString(c.getColumnIndex("description"));
        name = c.getString(c.getColumnIndex("name"));
        title = c.getString(c.getColumnIndex("title"));
        setting = c.getString(c.getColumnIndex("setting"));
        picUrl = c.getString(c.getColumnIndex("picUrl"));
    }
}
