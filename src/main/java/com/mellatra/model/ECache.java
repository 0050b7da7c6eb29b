/*
 * Key and data pair stored in the Cache table, built empty, from two strings, or from a cursor row
 * that holds key and data columns.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

/**
 * 缓存实体类
 *
 */
@TableInfo("Cache")
public class ECache {

    @FieldInfo(Length = 50)
    public String key;
    @FieldInfo
    public String data;

    /**
     * The argument order is key then data, the reverse of the order in which they are assigned.
     */
    public ECache(String key, String data) {
        this.data = data;
        this.key = key;
    }

    public ECache() {
    }

    public ECache(Cursor c) {
        this.data = c.getString(c.getColumnIndex("data"));
        this.key = c.getString(c.getColumnIndex("key"));
    }

    public String getKey() {
        return this.key;
    }

    public String getData() {
        return this.data;
    }


}
