/*
 * Keeps Lawyer records in users.db through DbHelper, one row per user id. insert updates an
 * existing row and adds a new one otherwise, and get reads the row for a user id. Every call opens
 * the database and closes it before returning.
 */
package com.mellatra.core.service.impl;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.core.domain.Lawyer;
import com.mellatra.core.helper.DbHelper;
import com.mellatra.core.service.LawyerService;

import java.util.Date;

public class LawyerServiceImpl extends DbHelper implements LawyerService {
	private static LawyerServiceImpl m_instance;
	private String TABLE_NAME = Lawyer.TABLE_NAME;

	public LawyerServiceImpl(Context context) {
		super(context, "users.db", null, 1, new DatabaseErrorHandler() {

			@Override
			public void onCorruption(SQLiteDatabase dbObj) {
			}
		});
	}

	/**
	 * Creates the shared instance only while none exists; calling newInstance replaces it for
	 * every later getInstance call.
	 */
	public static LawyerServiceImpl getInstance(Context context) {
		if (m_instance == null) {
			m_instance = newInstance(context);
		}
		return m_instance;
	}

	public static LawyerServiceImpl newInstance(Context context) {
		synchronized (LawyerServiceImpl.class) {
			m_instance = new LawyerServiceImpl(context);
		}
		return m_instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		super.CreateTable(db, Lawyer.class, "");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		super.CreateTable(db, Lawyer.class, "");
	}

	@Override
	public Lawyer insert(Lawyer bean) {
		SQLiteDatabase db = get(LawyerServiceImpl.class);
		if (super.getCount(db, TABLE_NAME, "userid=?",
				String.valueOf(bean.getUserid())) > 0) {
			bean.setUpdated(new Date(System.currentTimeMillis()));
			super.update(db, bean, "", "", "");
		} else {
			bean.setUpdated(new Date(System.currentTimeMillis()));
			// Only new rows get a join time here; on the update path the bean keeps whatever join
			// time the caller set.
			bean.setJoinTime(new Date(System.currentTimeMillis()));
			super.add(db, bean);
		}
		db.close();
		return bean;
	}

	@Override
	public Lawyer get(Long userid) {
		SQLiteDatabase db = get(LawyerServiceImpl.class);
		Lawyer result = this.get(db, Lawyer.class, TABLE_NAME, "userid=?",
				String.valueOf(userid));
		db.close();
		return result;
	}

}
