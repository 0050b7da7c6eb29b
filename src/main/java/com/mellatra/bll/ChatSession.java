package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.model.EChatMessage;
import com.mellatra.model.EChatSession;
import com.mellatra.model.ERequest;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

public class ChatSession {

	private final String DATABASE_TABLE = "ChatSession";
	private final String DATABASE_NAME = "ChatMessage.db";
	private final int DATABASE_VERSION = 2;
	/**
	 * Stored per table through dbHelper. Changing it makes CreateTable run again for EChatSession
	 * on the next construction.
	 */
	public final int TABLE_VERSION = 8;
	public DBHelper dbHelper;
	private Context mContext;
	private SQLiteDatabase db;
	private static String TAG = "ChatSession";
	private UserInfo userinfo;

	public ChatSession(Context context) {
		mContext = context;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);

		CreateTable();

		userinfo = new UserInfo(context);
	}

	private static ChatSession m_Instance;

	/**
	 * Shared instance bound to the first context passed.
	 */
	public static ChatSession getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new ChatSession(context);
		}
		return m_Instance;
	}

	/**
	 * Each method opens, queries and closes. OpenDB only reopens when the handle is null or
	 * closed.
	 */
	public void OpenDB() {
		if (db == null || !db.isOpen()) {
			db = dbHelper.get();
		}
	}

	public void CloseDB() {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}

	public void CreateTable() {
		// Locks on this instance's dbHelper, so only calls through the same ChatSession are
		// serialized with each other.
		synchronized (dbHelper) {
			try {
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(EChatSession.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * 清除指定会话
	 * 
	 * @param Ids
	 */
	public void ClearItems(String Ids) {
		synchronized (dbHelper) {
			OpenDB();
			// Ids goes into IN(...) as given, so it must be a comma-separated list of session IDs,
			// for example "3,7,12".
			db.execSQL("DELETE FROM [" + DATABASE_TABLE
					+ "] WHERE [SessionID] IN(" + Ids + ")");
			CloseDB();
		}
	}

	/**
	 * 清除用于类型的会话
	 * */
	public void ClearItems(int DataType) {
		synchronized (dbHelper) {
			OpenDB();
			db.execSQL("DELETE FROM [" + DATABASE_TABLE + "] WHERE [DataType]=?",
					new String[] { String.valueOf(DataType) });
			CloseDB();
		}
	}

	/**
	 * 删除会话
	 * */
	public void DeleteItem(int SessionID) {
		synchronized (dbHelper) {
			OpenDB();
			db.execSQL("DELETE FROM [" + DATABASE_TABLE + "] WHERE [SessionID]=?",
					new String[] { String.valueOf(SessionID) });
			CloseDB();
		}
	}

	public void Add(EChatSession model) {
		synchronized (dbHelper) {
			Helper.Debug(TAG, "添加数据" + model.SessionID);
			dbHelper.CreateItem(model);
		}
	}

	public void Update(EChatSession model, String Condition, String Fields,
			String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/**
	 * 判断用户 是否会话存在
	 * 
	 * @param OwnerID
	 *            会话所属用户ID
	 * @param DestUserID
	 *            会话目标用户ID
	 */
	public boolean Exists(int OwnerID, int DestUserID, int GroupID) {
		synchronized (dbHelper) {
			OpenDB();
			boolean exists = true;
			String Sql = "SELECT [SessionID] FROM " + DATABASE_TABLE;

			// 公共组信息
			String Condition = "[OwnerID]=?";
			// A GroupID above 0 identifies a group session regardless of DestUserID. Otherwise the
			// peer user identifies it.
			if (GroupID > 0) {
				Condition = DBHelper.JoinSqlCondition(Condition, " [GroupID]="
						+ GroupID);
			}
			// 用户之间对话
			else {
				Condition = DBHelper.JoinSqlCondition(Condition,
						" [DestUserID]=" + DestUserID);
			}
			Sql = Sql + " WHERE " + Condition;
			Cursor c = db
					.rawQuery(Sql, new String[] { String.valueOf(OwnerID) });
			if (c.getCount() <= 0) {
				exists = false;
			}
			c.close();
			CloseDB();
			return exists;
		}
	}

	/**
	 * DataType and ItemID of 0 mean no filter on those columns.
	 */
	public int getSessionID(int OwnerID, int DestUserID, int GroupID) {
		return getSessionID(OwnerID, DestUserID, GroupID, 0, 0);
	}

	/**
	 * 根据拥有者 ，目标用户ID 获取会话 ID
	 * 
	 * @param OwnerID
	 *            会话所属用户ID
	 * @param DestUserID
	 *            会话目标用户ID
	 */
	public int getSessionID(int OwnerID, int DestUserID, int GroupID,
			int DataType, int ItemID) {
		synchronized (dbHelper) {
			OpenDB();
			String Sql = "SELECT [SessionID] FROM " + DATABASE_TABLE;

			// 公共组信息
			String Condition = "[OwnerID]=?";
			if (GroupID > 0) {
				Condition = DBHelper.JoinSqlCondition(Condition, " [GroupID]="
						+ GroupID);
			}
			// 用户之间对话
			else {
				Condition = DBHelper.JoinSqlCondition(Condition,
						" [DestUserID]=" + DestUserID);
			}
			if (DataType > 0) {
				Condition = DBHelper.JoinSqlCondition(Condition,
						" [DataType]=" + DataType);
			}
			if (ItemID > 0) {
				Condition = DBHelper.JoinSqlCondition(Condition, " [ItemID]="
						+ ItemID);
			}
			Sql += " WHERE " + Condition;
			int result = 0;
			Cursor c = db
					.rawQuery(Sql, new String[] { String.valueOf(OwnerID) });
			// If several rows match, the last one read wins. 0 means no session was found.
			while (c.moveToNext()) {
				result = c.getInt(0);
			}
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * Expects db to be open already and neither opens nor closes it. Callers call it inside their
	 * dbHelper lock.
	 */
	public int getRecordCount(String Sql) {
		int result = 0;
		Cursor c = db.rawQuery(Sql, null);
		while (c.moveToNext()) {
			result = c.getInt(0);
		}
		c.close();
		return result;
	}

	public EChatSession getItem(int SessionID) {
		synchronized (dbHelper) {
			EChatSession result = null;
			OpenDB();

			Cursor c = db.rawQuery("SELECT * FROM " + DATABASE_TABLE
					+ " WHERE [SessionID]=?",
					new String[] { String.valueOf(SessionID) });
			if (c.moveToNext()) {
				result = new EChatSession(c);
			}
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * 获取会话列表 包含分页
	 * */
	public List<EChatSession> getItems(ERequest model) {
		synchronized (dbHelper) {
			String CountSql = "SELECT COUNT(*) FROM " + DATABASE_TABLE;
			String Sql = "SELECT * FROM " + DATABASE_TABLE;
			String Condition = "";
			// A UserID of 0 or less returns sessions of every owner.
			if (model.UserID > 0) {
				Condition = DBHelper.JoinSqlCondition(Condition, "OwnerID="
						+ model.UserID);
			}
			// CustomCondition is appended as raw SQL.
			if (!TextUtils.isEmpty(model.CustomCondition)) {
				Condition = DBHelper.JoinSqlCondition(Condition,
						model.CustomCondition);
			}
			// 如果条件不为空
			if (!TextUtils.isEmpty(Condition)) {
				Sql += " WHERE " + Condition;
				CountSql += " WHERE " + Condition;
			}
			Sql += " ORDER BY [Updated] desc";
			// CurrentPage counts from 1. With PageSize 20, page 3 gives Limit 20 Offset 40. A page
			// of 0 or less returns all rows.
			if (model.CurrentPage > 0) {
				Sql += " Limit " + String.valueOf(model.PageSize) + " Offset "
						+ String.valueOf((model.CurrentPage - 1) * model.PageSize);
			}
			OpenDB();
			model.RecordCount = this.getRecordCount(CountSql);
			// For example, 45 records with PageSize 20 give 3 pages. With PageSize 0 the double
			// division casts to Integer.MAX_VALUE, or to 0 when there are no records.
			model.PageCount = (int) Math.ceil((double) model.RecordCount
					/ (double) model.PageSize);

			List<EChatSession> result = new ArrayList<EChatSession>();
			Cursor c = db.rawQuery(Sql, null);

			while (c.moveToNext()) {
				result.add(new EChatSession(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
			return result;
		}
	}

	/**
	 * 通过数据类型Type和关联Id 获取会话列表
	 * 
	 * @param UserID
	 *            当前登录用户
	 * @param DataType
	 *            会话数据类型
	 */
	public List<EChatSession> getItems(int UserID, int DataType) {
		synchronized (dbHelper) {
			String Sql = "SELECT * FROM [" + DATABASE_TABLE + "]"
					+ " WHERE [OwnerID]=? AND [DataType]=? Order By Updated desc";
			OpenDB();
			Helper.Debug(TAG, Sql);
			List<EChatSession> result = new ArrayList<EChatSession>();
			Cursor c = db.rawQuery(
					Sql,
					new String[] { String.valueOf(UserID),
							String.valueOf(DataType) });
			while (c.moveToNext()) {
				result.add(new EChatSession(c));
			}
			c.close();
			CloseDB();
			Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
			return result;
		}
	}

	/**
	 * 统计当前用户 指定数据类型的未读消息数量
	 * 
	 * */
	public int getNewCount(int UserID, int DataType) {
		synchronized (dbHelper) {
			// With no matching rows SUM yields NULL, which getInt reads as 0.
			String Sql = "SELECT SUM(NewMsg) FROM [" + DATABASE_TABLE
					+ "] WHERE [OwnerID]=? AND [DataType]=?";
			OpenDB();
			int result = 0;
			Cursor c = db.rawQuery(
					Sql,
					new String[] { String.valueOf(UserID),
							String.valueOf(String.valueOf(DataType)) });
			while (c.moveToNext()) {
				result = c.getInt(0);
			}
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * 统计当前用户 所有没有读取的消息，公共聊天组除外
	 * 
	 * */
	public int getNewCount(int UserID) {
		synchronized (dbHelper) {
			String Sql = "SELECT SUM(NewMsg) FROM [" + DATABASE_TABLE
					+ "] WHERE [OwnerID]=? AND [GroupID]=0";
			OpenDB();
			int result = 0;
			Cursor c = db
					.rawQuery(Sql, new String[] { String.valueOf(UserID) });
			while (c.moveToNext()) {
				result = c.getInt(0);
			}
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * 会话标记为已读
	 * 
	 * @param SessionID
	 */
	public void setRead(int SessionID) {
		synchronized (dbHelper) {
			OpenDB();
			String Sql = "Update [" + DATABASE_TABLE + "]";
			Sql += " Set NewMsg=0 WHERE SessionID=?";
			db.execSQL(Sql, new String[] { String.valueOf(SessionID) });
			CloseDB();
		}
	}

	private void UpdateNewMessage(EChatSession model, Boolean isSend) {
		synchronized (dbHelper) {
			String Sql = "Update [" + DATABASE_TABLE + "] SET ";
			// Only incoming messages raise the unread count. Sent ones just refresh Updated and
			// Intro.
			if (!isSend) {
				Sql += "NewMsg=NewMsg+1,";
			}
			Sql += "[Updated]=?,[Intro]=? WHERE SessionID=?";
			OpenDB();
			Helper.Debug(TAG, Sql);
			db.execSQL(Sql, new String[] { String.valueOf(System.currentTimeMillis()),
					model.Intro, String.valueOf(model.SessionID) });
			CloseDB();
		}

	}

	public void Insert(EChatMessage model, Boolean isSend) {
		// Java monitors are reentrant. getSessionID, Add and UpdateNewMessage take this same
		// dbHelper lock again without blocking.
		synchronized (dbHelper) {
			Helper.Debug(TAG, "插入会话");
			try {
				int SessionID = 0;

				// The sender owns the session for a sent message and the recipient for a received
				// one. Each side looks it up with itself as OwnerID and the other party as
				// DestUserID.
				if (isSend) {
					SessionID = getSessionID(model.FromUserID, model.ToUserID,
							model.GroupID, model.DataType, model.ItemID);
				} else {
					SessionID = getSessionID(model.ToUserID, model.FromUserID,
							model.GroupID, model.DataType, model.ItemID);
				}
				Helper.Debug(TAG, "会话 ID=" + SessionID);
				EChatSession item = new EChatSession();
				item.Created = TimeHelper.getDate();
				item.Updated = item.Created;
				item.DataType = model.DataType;
				item.ItemID = model.ItemID;
				if (isSend) {
					item.NewMsg = 0;
					item.OwnerID = model.FromUserID;
					item.DestUserID = model.ToUserID;
					item.DestUserName = model.ToUserName;
				} else {
					item.OwnerID = model.ToUserID;
					item.DestUserID = model.FromUserID;
					item.DestUserName = model.FromUserName;
					item.NewMsg = 1;
				}
				item.GroupID = model.GroupID;
				item.ItemID = model.ItemID;
				item.Intro = TextHelper.SubString(model.Body, 50);
				// titled with the other party: the receiver of a sent message, the sender of a received one
				item.Title = TextUtils.isEmpty(item.DestUserName) ? model.Title
						: item.DestUserName;
				// 扩展字段
				item.Data = model.Data == null ? "" : model.Data.toString();
				// When neither the other party's name nor Title is set, the title comes from the stored name
				// of the other party.
				if (TextUtils.isEmpty(item.Title)) {
					item.Title = userinfo.getRealName(item.DestUserID);
				}
				item.SessionID = SessionID;

				Helper.Debug(TAG, "会话内容=" + item.Intro);
				// An existing session only gets Updated, Intro and the unread count. Title, Data
				// and the other fields are written only when a new row is added.
				if (SessionID > 0) {
					UpdateNewMessage(item, isSend);
				} else {
					Add(item);
				}

			} catch (Exception e) {
				Helper.Debug(TAG, e.getMessage());
				e.printStackTrace();
			}
		}

	}
}
