/*
 * Keeps a local SQLite cache of kind/key dictionary rows in Configs.db and refreshes it from a
 * remote service. Reads and writes all take one lock on the Dictionary class. Each query opens the
 * database before it runs and closes it afterwards, so no connection stays open between calls.
 * getRemoteData fetches rows for the given kinds and passes each one through Insert, which
 * deletes, updates or adds it depending on a status bit and on whether the kind/key pair is
 * already stored. The table is created on construction when its recorded version differs from
 * TABLE_VERSION.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mellatra.model.EDictionary;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;

public class Dictionary {
	private final String DATABASE_TABLE = "Dictionary";
	private final String DATABASE_NAME = "Configs.db";
	private final int DATABASE_VERSION = 1;
	private int TABLE_VERSION = 1;
	private static Dictionary m_Instance;
	private Context context;
	
	public Dictionary(Context context) {
		this.context = context;
		dbHelper = new DBHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}
	
	/**
	 * The Context given to the call that builds the instance is kept for its lifetime.
	 */
	public static Dictionary getInstance(Context context){
		// The outer test skips the lock once the instance exists. The inner test stops two threads
		// that both saw null from each building an instance.
		if(m_Instance == null){
			synchronized (Dictionary.class) {
				if(m_Instance == null){
					m_Instance = new Dictionary(context);
				}
			}
		}
		return m_Instance;
	}
	
	private DBHelper dbHelper;
	private SQLiteDatabase db;
	
	public void CreateTable() {
		// Locks on the class rather than on this object, so every instance shares the lock the
		// query methods use.
		synchronized (Dictionary.class) {
			try {
				// Creation runs only when the recorded version differs, and the version is
				// recorded only when CreateTable reports success, so a failed creation is tried
				// again on the next construction; exceptions are printed and swallowed.
				if (dbHelper.GetVersion(DATABASE_TABLE) !=  TABLE_VERSION) {
					if (dbHelper.CreateTable(EDictionary.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public String getValue(int kind,String key){
		synchronized (Dictionary.class) {
			OpenDB();
			// Stays empty rather than null when no row matches; with several matches only the
			// first is read.
			String result = "";
			String Sql = "SELECT * FROM "+DATABASE_TABLE+" WHERE [kind]=? AND [key]=?";
			Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(kind),key});
			if(c.moveToNext()){
				EDictionary model = new EDictionary(c);
				result = model.value;
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	
	public List<EDictionary> getItems(int kind,String keys){
		synchronized (Dictionary.class) {
			OpenDB();
			List<EDictionary> result = new ArrayList<EDictionary>();
			// A null keys string yields an empty list, leaving the IN list with no placeholders.
			List<String> keyList = splitKeys(keys);
			List<String> args = new ArrayList<String>();
			args.add(String.valueOf(kind));
			StringBuilder placeholders = new StringBuilder();
			for (String k : keyList) {
				if (placeholders.length() > 0) {
					placeholders.append(",");
				}
				placeholders.append("?");
				args.add(k);
			}
			// Keeps rows whose Status is 0 or has bit 2 set: Status 6 gives 6|2=6 and is kept,
			// while Status 4 gives 6 and is dropped. The kind is the first bound argument,
			// followed by one argument per key in list order.
			String Sql = "SELECT * FROM "+DATABASE_TABLE+" WHERE [kind]=? AND (Status=0 OR (Status|2)=Status) AND [key] IN("+placeholders.toString()+")";
			Cursor c = db.rawQuery(Sql, args.toArray(new String[args.size()]));
			while(c.moveToNext()){
				EDictionary model = new EDictionary(c);
				result.add(model);
			}
			c.close();
			CloseDB();
			return result;
		}
	}
	
	/**
	 * Splits a comma-separated list in which single quotes protect commas and spaces, and a
	 * doubled quote inside quotes yields one quote; whitespace outside quotes is dropped. For a,
	 * 'b,c', 'it''s' the result is a, b,c and it's. Null or empty input gives an empty list.
	 */
	private static List<String> splitKeys(String keys) {
		List<String> items = new ArrayList<String>();
		if (keys == null) {
			return items;
		}
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		boolean hasToken = false;
		int n = keys.length();
		for (int i = 0; i < n; i++) {
			char ch = keys.charAt(i);
			if (ch == '\'') {
				if (quoted && i + 1 < n && keys.charAt(i + 1) == '\'') {
					sb.append(ch);
					i++;
				} else {
					quoted = !quoted;
					hasToken = true;
				}
			} else if (!quoted && ch == ',') {
				items.add(sb.toString());
				sb.setLength(0);
				hasToken = false;
			} else if (!quoted && Character.isWhitespace(ch)) {
				continue;
			} else {
				sb.append(ch);
				hasToken = true;
			}
		}
		// The last token is kept even when empty if quotes were seen or an earlier comma closed a
		// token, so "a," gives a and an empty key, and '' gives one empty key.
		if (hasToken || sb.length() > 0 || !items.isEmpty()) {
			items.add(sb.toString());
		}
		return items;
	}
	
	public EDictionary getItem(int kind,String key){
		synchronized (Dictionary.class) {
			OpenDB();
			// Null rather than an empty model signals that no row was found.
			EDictionary model = null;
			String Sql = "SELECT * FROM "+DATABASE_TABLE+" WHERE [kind]=? AND [key]=?";
			Cursor c = db.rawQuery(Sql, new String[]{String.valueOf(kind),key});
			if(c.moveToNext()){
				model = new EDictionary(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}
	
	public void OpenDB() {
		// Reopens whenever CloseDB has closed the handle, which every query method does before it
		// returns.
		if(db == null || !db.isOpen()){
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if(db != null && db.isOpen()){
			db.close();
		}
	}

	public boolean Exists(int _kind, String _key) {
		synchronized (Dictionary.class) {
			OpenDB();
			boolean result = false;
			String sql = "SELECT * FROM "	+ DATABASE_TABLE + " WHERE [kind]=? AND [key]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(_kind),_key });
			result = c.getCount() > 0;
			c.close();
			CloseDB();
			return result;
		}
	}
	
	public void Add(EDictionary model){
		synchronized (Dictionary.class) {
			dbHelper.CreateItem(model);
		}
	}
	
	/**
	 * Matches by kind and key; UpdateItem's first argument is passed empty, and Fields and Reject
	 * are forwarded unchanged.
	 */
	public void Update(EDictionary model, int _kind, String _key, String Fields, String Reject) {
		synchronized (Dictionary.class) {
			List<String> param = new ArrayList<String>();
			param.add(String.valueOf(_kind));
			param.add(_key);
			dbHelper.UpdateItem("", model, "kind=? and key=?", param, Fields, Reject);
		}
	}
	
	public void DeleteItem(int _kind,String _key){
		synchronized (Dictionary.class) {
			OpenDB();
			String sql = "DELETE FROM "+DATABASE_TABLE+" WHERE [kind]=? AND [key]=?";
			db.execSQL(sql,new String[]{String.valueOf(_kind),_key});
			CloseDB();
		}
	}
	
	public void Insert(EDictionary model){
		// Bit 8 marks a deletion: Status 9 gives 9|8=9 and removes the local row, while Status 2
		// gives 10 and takes the update-or-add path.
		if((model.getStatus()|8) == model.getStatus()){
			DeleteItem(model.getKind(), model.getKey());
		}else{
			if(Exists(model.getKind(), model.getKey())){
				List<String> param = new ArrayList<String>();
				param.add(String.valueOf(model.getKind()));
				param.add(model.getKey());
				Update(model, model.getKind(),model.getKey(), "", "");
			}else{
				Add(model);
			}
		}
	}
	
	public void getRemoteDataThread(final String Kinds){
		try {
			// The list returned by getRemoteData is discarded; the catch covers only starting the
			// thread, not the work inside it.
			new Thread(){
				public void run() {
					getRemoteData(Kinds);
				};
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public List<EDictionary> getRemoteData(String Kinds){
		// The class lock is held across the network call, and the nested Insert calls re-enter it.
		// A JSONException stops the loop and returns the rows read so far; rows marked for
		// deletion are still included in the result.
		synchronized (Dictionary.class) {
			List<EDictionary> result = new ArrayList<EDictionary>();
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("kinds", Kinds));
			data.add(new BasicNameValuePair("appname", context.getPackageName()));
			data.add(new BasicNameValuePair("appver",String.valueOf(Helper.getPackageInfo(context).versionCode)));
			try {
				JSONArray array = new JSONArray(HttpHelper.invoke("client", "getDictionary", true, data));
				if(array != null){
					for(int i=0;i<array.length();i++){
						EDictionary model = new EDictionary(array.getJSONObject(i));
						result.add(model);
						Insert(model);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return result;
		}
	}
}
