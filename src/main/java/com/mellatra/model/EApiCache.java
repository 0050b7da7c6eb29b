/*
 * Row model for the ApiCache table that pairs a key and parent with the uri and method taken from
 * an Api; it can be built from an Api, empty, or from a cursor row.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.core.protocol.Api;
import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;

@TableInfo("ApiCache")
public class EApiCache {
    @FieldInfo(Length = 30)
    public String key;
    @FieldInfo(Length = 30)
    public String parent;
    @FieldInfo(Length = 255)
    public String uri;
    @FieldInfo(Length = 20)
    public String method;


    public EApiCache(String parent, String key, Api api) {
        // With a null api nothing is assigned, so key and parent also stay null even when they are
        // passed in.
        if (api != null) {
            this.uri = api.getUri();
            this.method = api.getMethod();
            this.parent = parent;
            this.key = key;
        }
    }

    public EApiCache() {
    }

    /**
     * Expects the cursor to be positioned on a row that has the uri, method, parent and key
     * columns.
     */
    public EApiCache(Cursor c) {
        this.uri = c.getString(c.getColumnIndex("uri"));
        this.method = c.getString(c.getColumnIndex("method"));
        this.parent = c.getString(c.getColumnIndex("parent"));
        this.key = c.getString(c.getColumnIndex("key"));
    }

    public String getKey() {
        return this.key;
    }

    public String getUri() {
        return this.uri;
    }

    public String getParent() {
        return this.parent;
    }

    public String getMethod() {
        return this.method;
    }
}
