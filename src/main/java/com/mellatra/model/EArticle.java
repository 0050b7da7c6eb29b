/*
 * Models one article for the Article table: ids for author, editor, channel, column and user, hit
 * counters, three dates, title styling, body text and picture links. An instance is built empty,
 * from a server JSON object, or from a cursor over stored rows. Both filling constructors swallow
 * their exceptions, so a partly filled object can come back. The two paths differ on missing data:
 * JSON gives empty strings, zeros and null dates, while the cursor path creates a Date object for
 * each date column it reaches.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("Article")
public class EArticle {
    @FieldInfo
    public int BUserID;
    /**
     * ArticleID is the only field here marked IsPrimaryKey TRUE; the other annotated fields leave
     * that setting at its FieldInfo default.
     */
    @FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
    public int ArticleID;
    @FieldInfo
    public int AuthorID;
    @FieldInfo(Length = 50)
    public String AuthorName;
    @FieldInfo
    public int ChannelID;
    @FieldInfo
    public int ColumnID;
    @FieldInfo(Length = 100)
    public String CopyFrom;
    @FieldInfo(Length = 100)
    public String CopyFromUrl;
    /**
     * Created, HitsDate and Updated are java.util.Date values: the JSON path parses them from
     * strings with TimeHelper, and the cursor path rebuilds them from long values.
     */
    @FieldInfo
    public Date Created;
    @FieldInfo
    public boolean Deleted;
    @FieldInfo
    public String Details;
    @FieldInfo
    public int EditorID;
    @FieldInfo(Length = 50)
    public String EditorName;
    @FieldInfo
    public int Hits;
    @FieldInfo
    public Date HitsDate;
    @FieldInfo
    public int HitsOfDay;
    @FieldInfo
    public int HitsOfMonth;
    @FieldInfo
    public int HitsOfWeek;
    @FieldInfo(Length = 100)
    public String HtmlFilePath;
    @FieldInfo
    public int InfoType;
    @FieldInfo(Length = 255)
    public String Intro;
    @FieldInfo(Length = 255)
    public String Keywords;
    @FieldInfo(Length = 100)
    public String LinkUrl;
    @FieldInfo(Length = 50)
    public String PicUrl;
    @FieldInfo(Length = 500)
    public String PicUrls;
    @FieldInfo
    public int Status;
    @FieldInfo(Length = 50)
    public String Subheading;
    @FieldInfo
    public int Tag;
    @FieldInfo(Length = 255)
    public String Tags;
    @FieldInfo
    public int TemplateID;
    @FieldInfo(Length = 100)
    public String Title;
    @FieldInfo(Length = 10)
    public String TitleFontColor;
    @FieldInfo
    public int TitleFontType;
    @FieldInfo(Length = 50)
    public String TitleIntact;
    @FieldInfo
    public int TitlePrefix;
    @FieldInfo
    public Date Updated;
    @FieldInfo
    public int UserID;
    @FieldInfo(Length = 50)
    public String UserIP;
    @FieldInfo(Length = 50)
    public String UserName;
    /**
     * Carries no FieldInfo annotation and neither constructor sets it, so it is not read from JSON
     * or a cursor and stays zero until assigned elsewhere.
     */
    public int state;

    public EArticle() {

    }

    /**
     * Every key is optional, since isNull is true for an absent key or a JSON null; then strings
     * become empty, ints zero, Deleted false and dates null. A present value of the wrong type,
     * for example Hits given as a non-numeric string, makes getInt throw.
     */
    public EArticle(JSONObject json) {

        try {
            this.BUserID = json.isNull("BUserID") ? 0 : json.getInt("BUserID");


            this.ArticleID = json.isNull("ArticleID") ? 0 : json.getInt("ArticleID");


            this.AuthorID = json.isNull("AuthorID") ? 0 : json.getInt("AuthorID");


            this.AuthorName = json.isNull("AuthorName") ? "" : json.getString("AuthorName");


            this.ChannelID = json.isNull("ChannelID") ? 0 : json.getInt("ChannelID");


            this.ColumnID = json.isNull("ColumnID") ? 0 : json.getInt("ColumnID");


            this.CopyFrom = json.isNull("CopyFrom") ? "" : json.getString("CopyFrom");


            this.CopyFromUrl = json.isNull("CopyFromUrl") ? "" : json.getString("CopyFromUrl");


            // A date is passed to TimeHelper.strToDate only when the key holds a value, so a null
            // date here means the server sent none.
            this.Created = json.isNull("Created") ? null : TimeHelper.strToDate(json.getString("Created"));


            // getBoolean accepts a JSON boolean or the strings true and false in any letter case;
            // any other value throws.
            this.Deleted = json.isNull("Deleted") ? false : json.getBoolean("Deleted");


            this.Details = json.isNull("Details") ? "" : json.getString("Details");


            this.EditorID = json.isNull("EditorID") ? 0 : json.getInt("EditorID");


            this.EditorName = json.isNull("EditorName") ? "" : json.getString("EditorName");


            this.Hits = json.isNull("Hits") ? 0 : json.getInt("Hits");


            this.HitsDate = json.isNull("HitsDate") ? null : TimeHelper.strToDate(json.getString("HitsDate"));


            this.HitsOfDay = json.isNull("HitsOfDay") ? 0 : json.getInt("HitsOfDay");


            this.HitsOfMonth = json.isNull("HitsOfMonth") ? 0 : json.getInt("HitsOfMonth");


            this.HitsOfWeek = json.isNull("HitsOfWeek") ? 0 : json.getInt("HitsOfWeek");


            this.HtmlFilePath = json.isNull("HtmlFilePath") ? "" : json.getString("HtmlFilePath");


            this.InfoType = json.isNull("InfoType") ? 0 : json.getInt("InfoType");


            this.Intro = json.isNull("Intro") ? "" : json.getString("Intro");


            this.Keywords = json.isNull("Keywords") ? "" : json.getString("Keywords");


            this.LinkUrl = json.isNull("LinkUrl") ? "" : json.getString("LinkUrl");


            this.PicUrl = json.isNull("PicUrl") ? "" : json.getString("PicUrl");


            // PicUrls is kept as one whole string, separate from the single PicUrl, and is not
            // split here.
            this.PicUrls = json.isNull("PicUrls") ? "" : json.getString("PicUrls");


            this.Status = json.isNull("Status") ? 0 : json.getInt("Status");


            this.Subheading = json.isNull("Subheading") ? "" : json.getString("Subheading");


            this.Tag = json.isNull("Tag") ? 0 : json.getInt("Tag");


            this.Tags = json.isNull("Tags") ? "" : json.getString("Tags");


            this.TemplateID = json.isNull("TemplateID") ? 0 : json.getInt("TemplateID");


            this.Title = json.isNull("Title") ? "" : json.getString("Title");


            this.TitleFontColor = json.isNull("TitleFontColor") ? "" : json.getString("TitleFontColor");


            this.TitleFontType = json.isNull("TitleFontType") ? 0 : json.getInt("TitleFontType");


            this.TitleIntact = json.isNull("TitleIntact") ? "" : json.getString("TitleIntact");


            this.TitlePrefix = json.isNull("TitlePrefix") ? 0 : json.getInt("TitlePrefix");


            this.Updated = json.isNull("Updated") ? null : TimeHelper.strToDate(json.getString("Updated"));


            this.UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");


            this.UserIP = json.isNull("UserIP") ? "" : json.getString("UserIP");


            this.UserName = json.isNull("UserName") ? "" : json.getString("UserName");


        } catch (JSONException e) {
            // One JSONException ends the constructor early: fields up to the failing key are set,
            // the rest keep Java defaults, and the caller still gets an object with no sign of the
            // failure.
            e.printStackTrace();
        }
    }

    /**
     * Reads the row the cursor currently points at, which should contain each annotated column
     * name. The whole body sits inside a catch of Exception, so any exception thrown while reading
     * stops at that field and leaves every later field unset.
     */
    public EArticle(Cursor c) {
        try {
            this.BUserID = c.getInt(c.getColumnIndex("BUserID"));
            this.ArticleID = c.getInt(c.getColumnIndex("ArticleID"));
            this.AuthorID = c.getInt(c.getColumnIndex("AuthorID"));
            this.AuthorName = c.getString(c.getColumnIndex("AuthorName"));
            this.ChannelID = c.getInt(c.getColumnIndex("ChannelID"));
            this.ColumnID = c.getInt(c.getColumnIndex("ColumnID"));
            this.CopyFrom = c.getString(c.getColumnIndex("CopyFrom"));
            this.CopyFromUrl = c.getString(c.getColumnIndex("CopyFromUrl"));
            // Stored dates are taken as epoch milliseconds, so a stored 0 yields a Date at the
            // epoch instant rather than null.
            this.Created = new Date(c.getLong(c.getColumnIndex("Created")));
            // Deleted is true only for a stored 1; 0 and any other integer read as false.
            this.Deleted = c.getInt(c.getColumnIndex("Deleted")) == 1;
            this.Details = c.getString(c.getColumnIndex("Details"));

            this.EditorID = c.getInt(c.getColumnIndex("EditorID"));
            this.EditorName = c.getString(c.getColumnIndex("EditorName"));
            this.Hits = c.getInt(c.getColumnIndex("Hits"));
            this.HitsDate = new Date(c.getLong(c.getColumnIndex("HitsDate")));
            this.HitsOfDay = c.getInt(c.getColumnIndex("HitsOfDay"));
            this.HitsOfMonth = c.getInt(c.getColumnIndex("HitsOfMonth"));
            this.HitsOfWeek = c.getInt(c.getColumnIndex("HitsOfWeek"));
            this.HtmlFilePath = c.getString(c.getColumnIndex("HtmlFilePath"));
            this.InfoType = c.getInt(c.getColumnIndex("InfoType"));
            this.Intro = c.getString(c.getColumnIndex("Intro"));
            this.Keywords = c.getString(c.getColumnIndex("Keywords"));
            this.LinkUrl = c.getString(c.getColumnIndex("LinkUrl"));

            this.PicUrl = c.getString(c.getColumnIndex("PicUrl"));
            this.PicUrls = c.getString(c.getColumnIndex("PicUrls"));
            this.Status = c.getInt(c.getColumnIndex("Status"));
            this.Subheading = c.getString(c.getColumnIndex("Subheading"));
            this.Tag = c.getInt(c.getColumnIndex("Tag"));
            this.Tags = c.getString(c.getColumnIndex("Tags"));
            this.TemplateID = c.getInt(c.getColumnIndex("TemplateID"));
            this.Title = c.getString(c.getColumnIndex("Title"));
            this.TitleFontColor = c.getString(c.getColumnIndex("TitleFontColor"));
            this.TitleFontType = c.getInt(c.getColumnIndex("TitleFontType"));
            this.TitleIntact = c.getString(c.getColumnIndex("TitleIntact"));
            this.TitlePrefix = c.getInt(c.getColumnIndex("TitlePrefix"));
            this.Updated = new Date(c.getLong(c.getColumnIndex("Updated")));
            this.UserID = c.getInt(c.getColumnIndex("UserID"));
            this.UserIP = c.getString(c.getColumnIndex("UserIP"));
            this.UserName = c.getString(c.getColumnIndex("UserName"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
