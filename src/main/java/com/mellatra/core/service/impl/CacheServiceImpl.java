/*
 * Stores Cache entries in the caches.db database through DbHelper, keyed by the key column. insert
 * updates the row when the key already exists and adds it otherwise, stamping the updated time
 * and, for new rows, the created time. Each read or write opens the database, does its work and
 * closes it again. insert(key, data) wraps both values in a new Cache before saving and then calls
 * clear with 7 days.
 */
package com.mellatra.core.service.impl;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.core.domain.Cache;
import com.mellatra.core.helper.DbHelper;
import com.mellatra.core.service.CacheService;

import java.util.Date;

public class CacheServiceImpl extends DbHelper implements CacheService {
    private static CacheServiceImpl m_instance;
    private String TABLE_NAME = Cache.TABLE_NAME;

    public CacheServiceImpl(Context context) {
        super(context, "caches.db", null, 1, new DatabaseErrorHandler() {

            @Override
            public void onCorruption(SQLiteDatabase dbObj) {
            }
        });

    }

    /**
     * Builds the shared instance only while none exists; newInstance always replaces it, so anyone
     * calling getInstance afterwards gets the newer object.
     */
    public static CacheServiceImpl getInstance(Context context) {
        if (m_instance == null) {
            m_instance = newInstance(context);
        }
        return m_instance;
    }

    public static CacheServiceImpl newInstance(Context context) {
        synchronized (CacheServiceImpl.class) {
            m_instance = new CacheServiceImpl(context);
        }
        return m_instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.CreateTable(db, Cache.class, "");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        super.CreateTable(db, Cache.class, "");
    }

    @Override
    public Cache insert(Cache bean) {
        SQLiteDatabase db = get(CacheServiceImpl.class);
        // The column name is bracketed in the SQL because KEY is also an SQLite keyword.
        if (super.getCount(db, TABLE_NAME, "[key]=?", bean.getKey()) > 0) {
            bean.setUpdated(new Date(System.currentTimeMillis()));
            super.update(db, bean, "", "", "");
        } else {
            bean.setUpdated(new Date(System.currentTimeMillis()));
            bean.setCreated(new Date(System.currentTimeMillis()));
            super.add(db, bean);
        }
        db.close();
        return bean;
    }

    @Override
    public Cache get(String key) {
        SQLiteDatabase db = get(CacheServiceImpl.class);
        Cache result = this.get(db, Cache.class, TABLE_NAME, "[key]=?", key);
        db.close();
        return result;
    }

    @Override
    public String getData(String key) {
        Cache bean = get(key);
        // A missing key yields an empty string rather than null.
        return bean == null ? "" : bean.getData();
    }

    @Override
    public Cache insert(String key, String data) {
        Cache bean = new Cache();
        bean.setKey(key);
        bean.setData(data);
        bean=insert(bean);
        clear(7);
        return bean;
    }

    @Override
    public void clear(int days) {
    }

}
