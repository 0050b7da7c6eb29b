/*
 * Manages a user's friend relations: a local Friend table in Friend.db plus remote calls that add,
 * accept, reject, search and delete friends. Each remote action posts UserID and PeerUserID and
 * parses the reply into an EMessage. Only when Code is 200 does it mirror the change locally
 * through Insert or DeleteItem. Insert treats a row as existing when either its FriendID or its
 * UserID/PeerUserID pair is stored, and updates instead of adding in that case. Local queries lock
 * on this instance's dbHelper and open and close the database around each statement; because every
 * Friend builds its own DBHelper, separate instances do not share that lock.
 */
package com.mellatra.bll;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EChatMessage;
import com.mellatra.model.EFriend;
import com.mellatra.model.EMessage;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.PinyinUtils;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Friend {
	private final String DATABASE_TABLE = "Friend";
	private final String DATABASE_NAME = "Friend.db";
	private final int DATABASE_VERSION = 3;
	public DBHelper dbHelper;
	private SQLiteDatabase db;
	private Context mContext;

	public Friend(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		CreateTable();
	}
	
	public void CreateTable(){
		synchronized (dbHelper) {
			try {
				// DATABASE_VERSION, currently 3, doubles as the table version, so the table is
				// created again only when the recorded version differs; that version is written
				// only after CreateTable reports success.
				if (dbHelper.GetVersion(DATABASE_TABLE) != DATABASE_VERSION) {
					if (dbHelper.CreateTable(EFriend.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, DATABASE_VERSION);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void OpenDB() {
		if(db == null || !db.isOpen()){
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if(db != null && db.isOpen()){
			db.close();
		}
	}
	
	public void Add(EFriend model) {
		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(EFriend model, String Condition, String Fields,String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}
	
	public boolean Exists(int UserID,int PeerUserID) {
		synchronized (dbHelper) {
			OpenDB();
			boolean result = false;
			String sql = "SELECT [FriendID] FROM " + DATABASE_TABLE + " WHERE [UserID]=? AND [PeerUserID]=?";
			Cursor c = db.rawQuery(sql,new String[] { String.valueOf(UserID), String.valueOf(PeerUserID) });
			result = c.getCount() > 0;
			c.close();
			CloseDB();
			return result;
		}
	}
	
	public boolean Exists(int FriendID){
		synchronized (dbHelper) {
			OpenDB();
			boolean result = false;
			String sql = "SELECT [FriendID] FROM "+ DATABASE_TABLE + " WHERE [FriendID]=?";
			Cursor c = db.rawQuery(sql, new String[] { String.valueOf(FriendID) });
			result = c.getCount() > 0;
			c.close();
			CloseDB();
			return result;
		}
	}
	
	/**
	 * Changes only the row for this direction of the pair; the row with the two IDs swapped is
	 * untouched.
	 */
	public void setStatus(int UserID,int PeerUserID,int Status){
		synchronized (dbHelper) {
			OpenDB();
			String sql = "UPDATE "+DATABASE_TABLE+" SET [Status]=? WHERE [UserID]=? AND [PeerUserID]=?";
			db.execSQL(sql, new String[]{String.valueOf(Status),String.valueOf(UserID),String.valueOf(PeerUserID)});
			CloseDB();
		}
	}
	
	public void Insert(EFriend model){
		// Either match sends the model to the update path, which passes an empty condition and
		// Fields and names Alif as the Reject argument; Alif is the column setNickName fills from
		// the nickname.
		if(!Exists(model.FriendID) && !Exists(model.UserID,model.PeerUserID)){
			Add(model);
		}else{
			Update(model, "", "", "Alif");
		}
	}
	
	public void DeleteItem(int UserID,int PeerUserID){
		synchronized (dbHelper) {
			OpenDB();
			String sql = "DELETE FROM "+DATABASE_TABLE+" WHERE [UserID]=? AND [PeerUserID]=?";
			db.execSQL(sql, new String[]{String.valueOf(UserID),String.valueOf(PeerUserID)});
			CloseDB();
		}
	}
	
	public void DeleteItem(int FriendID){
		synchronized (dbHelper) {
			OpenDB();
			String sql = "DELETE FROM "+DATABASE_TABLE+" WHERE [FriendID]=?";
			db.execSQL(sql, new String[]{String.valueOf(FriendID)});
			CloseDB();
		}
	}
	
	@SuppressLint("DefaultLocale")
	public void setNickName(int FriendID,String NickName){
		synchronized (dbHelper) {
			String Sql = "UPDATE [" + DATABASE_TABLE + "] SET NickName=?,Alif=? WHERE FriendID=?";
			OpenDB();
			String Alif = "";
			// A null or empty nickname clears Alif. Otherwise Alif is the upper-cased first
			// character of getFirstLetter's result, which must be non-empty for substring(0, 1).
			// Alif is the sort key getItems orders by.
			if (!TextUtils.isEmpty(NickName)) {
				Alif = PinyinUtils.getFirstLetter(NickName).substring(0, 1).toUpperCase();
			}
			db.execSQL(Sql, new String[] {NickName,Alif,String.valueOf(FriendID)});
			CloseDB();
		}
	}
	
	public EFriend getVerifyItem(int UserID,int PeerUserID){
		synchronized (dbHelper) {
			OpenDB();
			EFriend model = null;
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " WHERE UserID=? AND PeerUserID=?";
			// Parameters are bound crosswise, so this reads the reverse-direction row, the one
			// whose UserID is PeerUserID and whose PeerUserID is UserID. If several rows match,
			// the last one read wins.
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(PeerUserID),String.valueOf(UserID) });
			while (c.moveToNext()) {
				model = new EFriend(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}
	
	public EFriend getItem(int UserID,int PeerUserID){
		synchronized (dbHelper) {
			OpenDB();
			EFriend model = null;
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			Sql += " WHERE UserID=? AND PeerUserID=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(UserID),String.valueOf(PeerUserID) });
			// Keeps the last matching row; returns null when none match.
			while (c.moveToNext()) {
				model = new EFriend(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}
	
	public EFriend getItem(int FriendID){
		synchronized (dbHelper) {
			OpenDB();
			EFriend model = null;
			String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [FriendID]=?";
			Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(FriendID) });
			while (c.moveToNext()) {
				model = new EFriend(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}
	
	/**
	 * 得到全部好友
	 * 
	 * @return
	 */
	public List<EFriend> getItems(int UserID) {
		synchronized (dbHelper) {
		List<EFriend> result = new ArrayList<EFriend>();
		// Lists only Status 2 rows, the status doAccept writes, in ascending Alif order.
		String Sql = "SELECT * FROM " + DATABASE_TABLE + " WHERE [UserID]=? AND [Status]=2 ORDER BY Alif asc";
		OpenDB();
		Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(UserID) });
		while (c.moveToNext()) {
			EFriend model = new EFriend(c);
			// Duplicates are dropped using EFriend's equals, so each add scans the list built so
			// far.
			if (!result.contains(model)) {
				result.add(model);
			}
		}
		c.close();
		CloseDB();
		return result;
		}
	}
	
	/**
	 * 从云端得到我的所有好友
	 */
	public void getRemoteItems(int UserID) {
		// User IDs below 1 skip the request. A reply that fails to parse is ignored silently, and
		// rows already inserted stay in place.
		if (UserID >= 1) {
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
			try {
				JSONArray array = new JSONArray(HttpHelper.invoke("Friend", "GetItems", true, data));
				for (int i = 0; i < array.length(); i++) {
					EFriend item = new EFriend(array.getJSONObject(i));
					Insert(item);
				}
			} catch (JSONException e) {
			}
		}
	}
	
	/**
	 * 云端返回404时，本地也同步删除该联系人及聊天记录
	 * @param msg
	 * @param UserID
	 * @param PeerUserID
	 */
	public void AnalyzeFailure(EMessage msg,int UserID,int PeerUserID){
		if(msg != null && msg.Code == 404){
			// The arguments are passed in reverse, so the friend row removed is the one whose
			// UserID is PeerUserID and whose PeerUserID is UserID, while the chat history is
			// deleted with UserID first.
			DeleteItem(PeerUserID, UserID);
			ChatMessage chat = new ChatMessage(mContext);
			chat.DeleteItem(UserID, PeerUserID);
		}
	}
	
	/**
	 * 同意请求
	 * @param UserID
	 * @param PeerUserID
	 * @return
	 */
	public EMessage doAccept(int UserID,int PeerUserID) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		list.add(new BasicNameValuePair("PeerUserID",String.valueOf(PeerUserID)));
		EMessage msg = null;
		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Friend","doAccept", true, list)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// msg stays null when the reply is not a JSON object, and the caller receives that null.
		if(msg != null && msg.Code == 200){
			EFriend model = new EFriend();
			model.FriendID = msg.ItemID;
			// Status 2 is the value getItems filters on, so an accepted friend appears in that
			// list at once.
			model.Status = 2;
			model.Created = TimeHelper.getDate();
			model.Updated = TimeHelper.getDate();
			model.PeerUserID = PeerUserID;
			model.UserID = UserID;
			Insert(model);
		}
		return msg;
	}
	
	/**
	 * 拒绝请求
	 * @param UserID
	 * @param PeerUserID
	 * @return
	 */
	public EMessage doReject(int UserID,int PeerUserID) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		list.add(new BasicNameValuePair("PeerUserID",String.valueOf(PeerUserID)));
		EMessage msg = null;
		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Friend","doReject", true, list)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(msg != null && msg.Code == 200){
			// The local row for this direction is removed only after the server confirms with 200.
			DeleteItem(UserID, PeerUserID);
		}
		return msg;
	}
	
	/**
	 * 添加好友
	 * @param UserID
	 * @param PeerUserID
	 * @return
	 */
	public EMessage doAdd(int UserID,int PeerUserID) {
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		list.add(new BasicNameValuePair("PeerUserID",String.valueOf(PeerUserID)));
		EMessage msg = null;
		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Friend","doAdd", true, list)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(msg != null && msg.Code == 200){
			EFriend item = new EFriend();
			item.Created = TimeHelper.getDate();
			item.Updated = item.Created;
			// The server's SubCode becomes the local status; the friend shows in getItems only
			// when that value is 2.
			item.Status = msg.SubCode;
			item.FriendID = msg.ItemID;
			item.UserID = UserID;
			item.PeerUserID = PeerUserID;
			Insert(item);
		}
		return msg;
	}
	
	/**
	 * 搜索好友
	 * @param FriendID
	 * @param Keyword
	 * @return
	 */
	public JSONObject Search(int FriendID,String Keyword){
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("Keyword", Keyword));
		list.add(new BasicNameValuePair("FriendID", String.valueOf(FriendID)));
		// Null when the reply cannot be parsed.
		JSONObject json = null;
		try {
			json = new JSONObject(HttpHelper.invoke("Friend", "Search", true, list));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
	
	/**
	 * 别人添加我为好友时，系统的通知消息
	 * @param context
	 * @param msg
	 * @return
	 */
	public static int RequestMessage(Context context,EChatMessage msg){
		int result = 0;
		if(msg != null && msg.Data != null){
			// 1204 is returned whenever a payload is present, even if reading its fields fails; 0
			// means msg or its Data was null.
			result = 1204;
			EFriend model = new EFriend();
			try {
				model.UserID = msg.Data.getInt("UserID");
				model.PeerUserID = msg.Data.getInt("PeerUserID");
				model.Status = msg.Data.getInt("Status");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Runs even when a field above failed to parse: fields read before the failure keep
			// their values, later ones keep their defaults, and the partial model is still
			// inserted.
			model.FriendID = msg.ItemID;
			model.Created = TimeHelper.getDate();
			model.Updated = model.Created;
			// A fresh Friend is built because the method is static; it has its own DBHelper and
			// therefore its own lock.
			Friend db = new Friend(context);
			db.Insert(model);
		}
		return result;
	}
	
	/**
	 * 云端删除自己一方的好友，成功后本地同步删除
	 * @param UserID
	 * @param PeerUserID
	 * @return
	 */
	public EMessage DeleteRemoteItem(int UserID,int PeerUserID){
		List<NameValuePair> list = new ArrayList<NameValuePair>();
		list.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		list.add(new BasicNameValuePair("PeerUserID", String.valueOf(PeerUserID)));
		EMessage msg;
		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Friend", "DeleteItem", true, list)));
		} catch (JSONException e) {
			// A parse failure becomes a Code 500 message, so the result is never null and the
			// local row is kept.
			msg = new EMessage();
			msg.Code = 500;
		}
		if(msg.Code == 200){
			DeleteItem(UserID, PeerUserID);
		}
		return msg;
	}
}
