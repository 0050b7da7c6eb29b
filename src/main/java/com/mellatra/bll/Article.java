/*
 * Keeps a local SQLite copy of articles in Article.db and syncs it with the server. getRemoteItems
 * fetches one page, clears local rows first on page 1, and upserts each row through Insert. It
 * then saves paging totals with dbHelper.setDataInfo. getItems reads a page from the local table
 * and copies those saved totals back into the request. Local work locks on the dbHelper instance
 * and shares one db field that is opened and closed per call. Deleting with a positive UserID also
 * asks the server to delete, on a background thread.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EArticle;
import com.mellatra.model.EDataInfo;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpException;
import com.mellatra.utils.HttpHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Article {
	private static Article m_Instance;
	private static String TAG = Article.class.getSimpleName();

	private SQLiteDatabase db;
	private final String DATABASE_TABLE = "Article";
	private final String DATABASE_NAME = "Article.db";
	private final int DATABASE_VERSION = 1;
	private final int TABLE_VERSION = 2;

	private DBHelper dbHelper;
	private Context mContext;

	public Article(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}

	/**
	 * Unlike ApiCache and AppInfo, this creates the instance without taking a lock.
	 */
	public static Article getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new Article(context);
		}
		return m_Instance;
	}

	public void OpenDB() {
		if (db == null) {
			db = dbHelper.get();
		} else if (!db.isOpen()) {
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
	
	public void CreateTable() {
		// Locks on this instance's dbHelper rather than on the class.
		synchronized (dbHelper) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EArticle.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Selects only ArticleID; one or more matching rows gives true.
	 */
	public boolean Exists(int ArticleID) {
		synchronized (dbHelper) {
			OpenDB();
			String sql = "SELECT [ArticleID] FROM " + DATABASE_TABLE
					+ " WHERE [ArticleID]=?";
			Cursor c = db.rawQuery(sql,
					new String[] { String.valueOf(ArticleID) });
			boolean ret = false;
			ret = c.getCount() > 0;
			c.close();
			CloseDB();
			return ret;
		}
	}

	public void Add(EArticle model) {
		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}
	
	/**
	 * A UserID of zero or below deletes every row; a positive one limits the delete to that user
	 * via JoinSqlCondition.
	 */
	public void DeleteAllLocal(int UserID) {
		synchronized (dbHelper) {
			OpenDB();
			String sql = "DELETE FROM " + DATABASE_TABLE;
			if(UserID > 0){
				sql = DBHelper.JoinSqlCondition(sql, "[UserID]=" + UserID);
			}
			Helper.Debug(TAG, sql);
			db.execSQL(sql);
			CloseDB();
		}
	}
	
	/**
	 * The local delete holds the lock. The remote delete starts only after the lock is released,
	 * and only for a positive UserID; Insert passes 0, so it removes local rows only.
	 */
	public void DeleteItem(final int ArticleID,final int UserID) {
		synchronized (dbHelper) {
			OpenDB();
			String sql = "DELETE FROM " + DATABASE_TABLE
					+ " WHERE [ArticleID]=?";
			if(UserID > 0){
				sql = DBHelper.JoinSqlCondition(sql, "[UserID]=" + UserID);
			}
			Helper.Debug(TAG, sql);
			db.execSQL(sql, new String[] { String.valueOf(ArticleID) });
			CloseDB();
		}
		if (UserID > 0) {
			DeleteRemoteItem(ArticleID, UserID);
		}
	}
	
	public void DeleteRemoteItem(final int ArticleID,final int UserID) {
		// Runs on a new thread and returns at once; the server reply is discarded.
		Thread thread = new Thread() {
			@Override
			public void run() {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("ArticleID", String.valueOf(ArticleID)));
				data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
				HttpHelper.invoke("Article", "DeleteItem",true, data);
			}
		};
		thread.start();
	}
	
	/**
	 * Posts the selected fields plus the image byte arrays through postBinary. IO, JSON or
	 * HttpException failures are printed and return null.
	 */
	public EMessage doAddItem(EArticle model,List<byte[]> images,String Fields) {
		EMessage msg = null;
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		try {
			data = HttpHelper.toPostData(model, Fields);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		data.add(new BasicNameValuePair("_Fields", Fields));
		try {
			msg = new EMessage(new JSONObject(HttpHelper.postBinary("Article", "doAdd", true, data, null, images)));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (HttpException e) {
			e.printStackTrace();
		}
		return msg;
	}
	
	public void Update(EArticle model, String Condition, String Fields,String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}
	
	public void Insert(EArticle model,String Fields) {
		// Null models and IDs below 1 are ignored. Exists, Update and Add each lock separately, so
		// the check and the write are not one locked step.
		if (model == null || model.ArticleID < 1) {
			return;
		}
		if (model.Deleted) {
			DeleteItem(model.ArticleID, 0);
		} else {
			if (Exists(model.ArticleID)) {
				// An empty condition is passed, and Fields limits which columns are written.
				Update(model, "", Fields, "");
			} else {
				Add(model);
			}
		}
	}
	
	public EArticle getItem(int ArticleID) {
		synchronized (dbHelper) {
			OpenDB();
			EArticle model = null;
			String Sql = "SELECT * FROM " + DATABASE_TABLE
					+ " WHERE ArticleID=?";
			Cursor Cur = db.rawQuery(Sql,
					new String[] { String.valueOf(ArticleID) });
			// Loops over every match, so with duplicates the last row read is returned.
			while (Cur.moveToNext()) {
				model = new EArticle(Cur);
			}
			Cur.close();
			CloseDB();
			return model;
		}
	}
	
	public EArticle getRemoteItem(int ArticleID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("ArticleID", String.valueOf(ArticleID)));
		
		EArticle model = null;
		try {
			model = new EArticle(new JSONObject(HttpHelper.invoke("Article", "getItem", true, data)));
			// The fetched article is stored locally with an empty Fields string.
			Insert(model,"");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return model;
	}
	
	public List<EArticle> getRemoteItems(ERequest model) {
		List<EArticle> list = new ArrayList<EArticle>();
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		// UserID and LawyerID are sent only when positive, and OrgIds only when non-empty.
		if (model.UserID > 0) {
			data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		}
		if(model.LawyerID > 0){
			data.add(new BasicNameValuePair("LawyerID",String.valueOf(model.LawyerID)));
		}
		data.add(new BasicNameValuePair("PageSize", String.valueOf(model.PageSize)));
		data.add(new BasicNameValuePair("Page", String.valueOf(model.CurrentPage)));
		data.add(new BasicNameValuePair("IntKeyword4", String.valueOf(model.IntKeyword4)));
		if(model.OrgIds != null && !TextUtils.isEmpty(model.OrgIds)){
			data.add(new BasicNameValuePair("OrgIds",String.valueOf(model.OrgIds)));
		}
		try {
			// Page 1 clears local rows first (all rows when UserID is zero or below), so the table
			// holds only pages fetched since the last refresh.
			if (model.CurrentPage == 1) {
				DeleteAllLocal(model.UserID);
			}
			String tmp = HttpHelper.invoke("Article", "getItems", true, data);
			JSONObject json = new JSONObject(tmp);
			// A missing total, pagecount or rows key throws and skips the loop; a failure partway
			// through the array keeps the items already added.
			model.RecordCount = json.getInt("total");
			model.PageCount = json.getInt("pagecount");
			JSONArray retArray = json.getJSONArray("rows");
			for (int i = 0; i < retArray.length(); i++) {
				EArticle _m = new EArticle(retArray.getJSONObject(i));
				list.add(_m);
				Insert(
						_m,
						"ArticleID,Title,Intro,Created,Updated,Tag,PicUrls,Hits,Status,ChannelID,ColumnID,UserID,UserName,Details,Deleted");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Saved even after a JSON failure, using whatever RecordCount and PageCount the request
		// held.
		EDataInfo datainfo = new EDataInfo();
		datainfo.RecordCount = model.RecordCount;
		datainfo.PageSize = model.PageSize;
		datainfo.PageCount = model.PageCount;
		datainfo.CurrentPage = model.CurrentPage;
		datainfo.TableName = DATABASE_TABLE;
		dbHelper.setDataInfo(datainfo);
		return list;
	}
	
	public List<EArticle> getItems(ERequest request){
		List<EArticle> result = new ArrayList<EArticle>();
		synchronized (dbHelper) {
		try{
			OpenDB();
			// A TableName replaces the default; it is wrapped in double quotes with inner quotes
			// doubled, so a"b becomes "a""b".
			String Sql = "SELECT * FROM " + (TextUtils.isEmpty(request.TableName) ? DATABASE_TABLE : "\"" + request.TableName.replace("\"", "\"\"") + "\"");
			String Condition = "";
			List<String> args = new ArrayList<String>();
			if(request.UserID > 0){
				Condition = DBHelper.JoinSqlCondition(Condition, " [UserID]=" + request.UserID);
			}
			if (!TextUtils.isEmpty(request.OrgIds)) {
				String _cond = "";
				StringBuilder placeholders = new StringBuilder();
				// Each non-empty trimmed id adds a ? and an argument: "5, 7,," gives "?,?" bound
				// to 5 and 7.
				for (String orgId : request.OrgIds.split(",")) {
					String id = orgId.trim();
					if (id.length() == 0) {
						continue;
					}
					if (placeholders.length() > 0) {
						placeholders.append(",");
					}
					placeholders.append("?");
					args.add(id);
				}
				_cond = DBHelper.JoinSqlCondition(_cond, String.format("UserID IN (%1$s)", placeholders.toString()));
				int realIntkeyword4;
				// OR-ing with 2 leaves the value unchanged only when bit 2 is already set: 3 gives
				// 3, so ChannelID=3, while 1 gives 3, so ChannelID=2.
				realIntkeyword4 = request.IntKeyword4 | 2;
				if (realIntkeyword4 == request.IntKeyword4) {
					_cond = DBHelper.JoinSqlCondition(_cond, "ChannelID=3");
				} else {
					_cond = DBHelper.JoinSqlCondition(_cond, "ChannelID=2",1);
				}
				// The org clause is wrapped in parentheses before it is joined to the UserID
				// condition.
				Condition = DBHelper.JoinSqlCondition(Condition,String.format("(%1$s)", _cond));
			}
			if(!TextUtils.isEmpty(Condition)){
				Sql = Sql + " WHERE " + Condition ;
			}
			Sql = Sql + " ORDER BY [Tag] desc,[Updated] desc";
			// CurrentPage counts from 1: page 3 with size 20 gives Limit 20 Offset 40; zero or
			// below reads all rows.
			if(request.CurrentPage > 0) {
				Sql = Sql + " Limit " + String.valueOf(request.PageSize) + " Offset " + String.valueOf((request.CurrentPage - 1) * request.PageSize);
			}
			Helper.Debug(TAG, Sql);
			Cursor Cur = db.rawQuery(Sql, args.toArray(new String[args.size()]));
			while (Cur.moveToNext()) {
				EArticle model = new EArticle(Cur);
				result.add(model);
			}
			Cur.close();
			CloseDB();
			
			// Totals come from the last getRemoteItems for this table, not from counting local
			// rows.
			EDataInfo info = dbHelper.getDataInfo(DATABASE_TABLE);
			if(info != null){
				request.RecordCount = info.RecordCount;
				request.PageCount = info.PageCount;
			}
		}catch(Exception ex){
			// Failures are printed and the rows read so far are returned.
			ex.printStackTrace();
		}
		}
		return result;
	}
}
