package com.mellatra.core.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.mellatra.core.domain.Session;
import com.mellatra.core.helper.DbHelper;
import com.mellatra.core.service.SessionService;
import com.mellatra.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Session store in its own SQLite file sessions.db, schema version 4.
 */
public class SessionServiceImpl extends DbHelper implements SessionService {
	/**
	 * 单例模式
	 */
	private static SessionServiceImpl m_instance;

	private String TAG = SessionServiceImpl.class.getSimpleName();
	private String TABLE_NAME = Session.TABLE_NAME;

	public SessionServiceImpl(Context context) {
		super(context, "sessions.db", null,
				4, new DatabaseErrorHandler() {

					@Override
					public void onCorruption(SQLiteDatabase dbObj) {
					}

				});

	}

	/**
	 * 单例模式
	 * 
	 * @param context
	 * @return
	 */
	public static SessionServiceImpl getInstance(Context context) {
		// Only the first call creates the instance; later context arguments are ignored.
		if (m_instance == null) {
			m_instance = newInstance(context);
		}
		return m_instance;
	}

	/**
	 * 单例模式
	 * 
	 * @param context
	 * @return
	 */
	public static SessionServiceImpl newInstance(Context context) {
		// This always replaces the shared instance, even when one already exists.
		synchronized (SessionServiceImpl.class) {
			m_instance = new SessionServiceImpl(context);
		}
		return m_instance;
	}

	@Override
	public Session insert(Session bean) {
		SQLiteDatabase db = get(SessionServiceImpl.class);
		boolean exist = false;
		// Only a positive id is looked up. A null or non-positive id is always treated as a new
		// session.
		if (bean.getId() != null && bean.getId() > 0) {
			int count = getCount(db, TABLE_NAME, "id=?",
					String.valueOf(bean.getId()));
			exist = (count > 0);
		}
		if (exist) {
			bean.setUpdated(new Date(System.currentTimeMillis()));
			super.update(db, bean, "", "", "");
		} else {
			if (bean.getId() == null || bean.getId() < 1) {
				// New sessions without an id take the current time in milliseconds, so ids grow
				// with creation time.
				bean.setId(System.currentTimeMillis());
			}
			bean.setUpdated(new Date(System.currentTimeMillis()));
			// Created is set only when adding. Updates refresh updated alone.
			bean.setCreated(new Date(System.currentTimeMillis()));
			super.add(db, bean);
		}
		db.close();
		return bean;
	}

	@Override
	public Session add(Session bean) {
		SQLiteDatabase db = get(SessionServiceImpl.class);
		// Writes the bean as given: no id or timestamps are filled in, unlike insert.
		super.add(db, bean);
		db.close();
		return bean;
	}

	@Override
	public List<Session> getItems(Long userid) {
		SQLiteDatabase db = get(SessionServiceImpl.class);
		Log.d(TAG, db.getPath());
		String s = TABLE_NAME;
		List<Session> list_result = new ArrayList<Session>();
		// Newest activity first, ordered by the updated column.
		Cursor cursor = db.rawQuery("Select * from " + s
				+ " WHERE  userid=? order by [updated] desc",
				new String[] { String.valueOf(userid) });
		while (cursor.moveToNext()) {
			Session bean = DataBind(Session.class, cursor);
			list_result.add(bean);
		}
		cursor.close();
		db.close();
		return list_result;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d(TAG, "onCreate");
		super.CreateTable(db, Session.class, "");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(TAG, "onUpgrade");
		Log.d(TAG, "oldVersion=" + oldVersion);
		Log.d(TAG, "newVersion=" + newVersion);
		super.CreateTable(db, Session.class, "");
	}

	@Override
	public void setIntro(Long userid, Long peerid, Long itemid, String title,
			String intro) {
		// Finds the session by user, peer and item. Title and ids are set only for a new session,
		// and an existing one keeps its title.
		Session session = get("userid=? and peerid=? and itemid=?",
				String.valueOf(userid), String.valueOf(peerid),
				String.valueOf(itemid));
		if (session == null) {
			session = new Session();
			session.setTitle(title);
			session.setUserid(userid);
			session.setPeerid(peerid);
			session.setItemid(itemid);
		}
		session.setIntro(intro);
		insert(session);
	}

	@Override
	public Session get(String condition, String... args) {
		// The condition is pasted into the SQL text, so values must go through ? placeholders and
		// args.
		StringBuffer sql = new StringBuffer();
		sql.append("SELECT * FROM " + TABLE_NAME);
		sql.append(" WHERE " + condition);
		Session result = null;
		SQLiteDatabase db = get(SessionServiceImpl.class);
		Cursor cursor = db.rawQuery(sql.toString(), args);
		// If several rows match, the last row read is returned.
		while (cursor.moveToNext()) {
			result = super.DataBind(Session.class, cursor);
		}
		cursor.close();
		db.close();
		Log.d(TAG, TextUtils.join(",", args));
		Log.d(TAG, "result is null "+(result == null));
		if(result!=null){
			Log.d(TAG, JsonUtils.toJson(result));
		}
		return result;
	}

	@Override
	public Session get(Long id) {
		return get("id=?", String.valueOf(id));
	}

	@Override
	public void setRead(Long userid, Long peerid, Long itemid) {
		// Clears the unread counter without touching updated, so the list order stays the same.
		// Does nothing when no session matches.
		Session session = get("userid=? and peerid=? and itemid=?",
				String.valueOf(userid), String.valueOf(peerid),
				String.valueOf(itemid));
		if(session!=null){
			session.setNewMsg(0);
			SQLiteDatabase db = get(SessionServiceImpl.class);
			update(db, session, "", "", "");
			db.close();
		}
	}

}
