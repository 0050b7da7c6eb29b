/*
 * Keeps region records in a local SQLite database and fills it from a remote API. getRemoteItems
 * posts a parent id and an id to the region endpoint. It parses two JSON arrays from the
 * response's result and custom fields and passes each record to insert, which updates a row with
 * the same id or adds a new one. getItems and get read back from the local table, and getArray
 * follows parent links to build the path from the top region down to a given one. Each read or
 * write opens its own database handle and closes it before returning.
 */
package com.mellatra.core.service.impl;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.mellatra.core.BaseApplication;
import com.mellatra.core.domain.Region;
import com.mellatra.core.helper.DbHelper;
import com.mellatra.core.protocol.RequestParams;
import com.mellatra.core.protocol.Response;
import com.mellatra.core.service.RegionService;
import com.mellatra.core.util.HttpUtils;
import com.mellatra.core.util.JsonUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegionServiceImpl extends DbHelper implements RegionService {
	/**
	 * 单例模式
	 */
	private static RegionServiceImpl m_instance;
	private String tag = RegionServiceImpl.class.getSimpleName();
	private HttpUtils httpUtils;
	private String TABLE_NAME = Region.TABLE_NAME;
	private BaseApplication app;

	/**
	 * Opens the database file regions.db at schema version 1 and fetches the HTTP and application
	 * helpers once for later remote calls.
	 */
	public RegionServiceImpl(Context context) {
		super(context, "regions.db", null,
				1, new DatabaseErrorHandler() {
					@Override
					public void onCorruption(SQLiteDatabase dbObj) {
					}
				});
		httpUtils = HttpUtils.getInstance(context);
		app = BaseApplication.getInstance(context);
	}

	/**
	 * 单例模式
	 * 
	 * @param context
	 * @return
	 */
	public static RegionServiceImpl getInstance(Context context) {
		// Only the first call builds an instance. newInstance always replaces the shared instance,
		// so calling it directly drops the earlier one.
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
	public static RegionServiceImpl newInstance(Context context) {
		synchronized (RegionServiceImpl.class) {
			m_instance = new RegionServiceImpl(context);
		}
		return m_instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The table is built from the Region class with an empty extra argument.
		super.CreateTable(db, Region.class, "");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// An upgrade runs the same table creation as a fresh install and has no separate migration
		// step here.
		super.CreateTable(db, Region.class, "");
	}

	@Override
	public Region insert(Region bean) {
		SQLiteDatabase db = get(RegionServiceImpl.class);
		// Upsert keyed on id: if a row with id 5 exists, the bean replaces it, otherwise it is
		// added. The same bean object is returned.
		int count = super.getCount(db, TABLE_NAME, "id=?",
				String.valueOf(bean.getId()));
		if (count > 0) {
			super.update(db, bean, "", "", "");
		} else {
			super.add(db, bean);
		}
		db.close();
		return bean;
	}

	@Override
	public List<Region> getItems(Long parentid) {
		Log.d(tag, "获取本地数据 " + parentid);
		SQLiteDatabase db = get(RegionServiceImpl.class);
		String s = TABLE_NAME;
		List<Region> list_result = new ArrayList<Region>();
		// parentid is bound as a string parameter, and each row is mapped onto a new Region by the
		// helper's DataBind.
		Cursor cursor = db.rawQuery("Select * from " + s
				+ " WHERE parentid=?", new String[] { String.valueOf(parentid) });
		while (cursor.moveToNext()) {
			Region bean = super .DataBind(Region.class, cursor);
			list_result.add(bean);
		}
		cursor.close();
		db.close();
		return list_result;
	}

	@Override
	public Response getRemoteItems(Long parentid, Long id) {
		Log.d(tag, "获取远程数据 " + parentid);
		RequestParams data = new RequestParams();
		data.put("parentId", parentid);
		data.put("id", id);
		Response response = new Response(httpUtils.post(
				app.getEntry().getApiUri("regionapi"),
				data));
		// Only code 200 causes local caching; any other code returns the response untouched.
		if (response.getCode() == 200) {
			try {
				// The result field must hold a JSON array of region objects. A bad entry is
				// printed and skipped, so the rest are still stored.
				JSONArray array_result = new JSONArray(response.getResult());
				for (int i = 0; i < array_result.length(); i++) {
					JSONObject json = array_result.getJSONObject(i);
					try {
						Region bean = JsonUtils.fromJson(json.toString(),
								Region.class);
						insert(bean);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The custom field is parsed as a second array and handled the same way. A
				// JSONException on either array ends caching, and rows already inserted stay.
				array_result = new JSONArray(response.getCustom());
				for (int i = 0; i < array_result.length(); i++) {
					JSONObject json = array_result.getJSONObject(i);
					try {
						Region bean = JsonUtils.fromJson(json.toString(),
								Region.class);
						insert(bean);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The response is returned whether or not caching succeeded.
		return response;
	}

	@Override
	public List<Region> getArray(Long id) {
		// Recursion puts ancestors first. For id 30 with parent 3, and 3 with parent 0, it yields
		// [3, 30]. It stops at a parentId of 0 or less, or when an id is not found; a missing
		// first id gives an empty list.
		List<Region> regions = new ArrayList<Region>();
		Region region = get(id);
		if (region != null) {
			regions.add(region);
			if (region.getParentId() > 0)
				regions.addAll(0, getArray(region.getParentId()));
		}
		return regions;
	}

	@Override
	public Region get(Long id) {
		// getArray calls this once per level, so a chain of n regions opens and closes n handles.
		SQLiteDatabase db = get(RegionServiceImpl.class);
		Region region = get(db, Region.class, TABLE_NAME, "id=?",
				String.valueOf(id));
		db.close();
		return region;
	}

}
