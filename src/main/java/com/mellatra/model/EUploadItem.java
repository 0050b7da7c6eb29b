/*
 * Holds one queued upload record that is read back from a database cursor. Each field carries a
 * FieldInfo annotation, and the cursor constructor reads each column under the same name as its
 * field. The no-argument constructor leaves every field at its Java default for the caller to fill
 * in.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

/**
 * 上传队列项
 */
@TableInfo("UploadItem")
public class EUploadItem {

    @FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
    public long ID;

    @FieldInfo()
    public int ItemID;

    @FieldInfo(Length = 200)
    public String FilePath;

    @FieldInfo(Length = 200)
    public String ThumbnailPath;

    @FieldInfo(Length = 50)
    public String ActionName;

    @FieldInfo(Length = 50)
    public String Method;

    @FieldInfo(Length = 500)
    public String Args;

    @FieldInfo()
    public int Status;

    @FieldInfo()
    public int FileIndex;

    @FieldInfo()
    public int Kind;

    @FieldInfo
    public int Retry;

    @FieldInfo()
    public Date Created;

    public EUploadItem() {

    }

    /**
     * Reads the columns in declaration order and catches every exception. If one read fails, the
     * fields after it keep their defaults (0 or null), and the object is still handed back to the
     * caller.
     */
    public EUploadItem(Cursor c) {
        try {
            ID = c.getLong(c.getColumnIndex("ID"));
            ItemID = c.getInt(c.getColumnIndex("ItemID"));
            FilePath = c.getString(c.getColumnIndex("FilePath"));
            ThumbnailPath = c.getString(c.getColumnIndex("ThumbnailPath"));
            ActionName = c.getString(c.getColumnIndex("ActionName"));
            Method = c.getString(c.getColumnIndex("Method"));
            Args = c.getString(c.getColumnIndex("Args"));
            Status = c.getInt(c.getColumnIndex("Status"));
            FileIndex = c.getInt(c.getColumnIndex("FileIndex"));
            Kind = c.getInt(c.getColumnIndex("Kind"));
            Retry = c.getInt(c.getColumnIndex("Retry"));
            // Created is stored as a long and is turned into a Date through TimeHelper.getDate,
            // not through new Date.
            Created = TimeHelper.getDate(c.getLong(c.getColumnIndex("Created")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
