package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EDataInfo;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.ETaskInfo;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The lawyer's orders: a local copy in the Task table of Task.db (orders offered to the lawyer but
 * not accepted wait in NewTask), kept in step with the server's Task calls. Status bits: 2 open,
 * 4 accepted, 8 processing, 16 completion asked, 32 confirmed.
 */
public class Task {
	private static String TAG = Task.class.getSimpleName();
	private final String DATABASE_TABLE = "Task";
	private final int TABLE_VERSION = 1;
	private static Task m_Instance;
	private Context mContext;
	public DBHelper dbHelper;
	private SQLiteDatabase db;

	public static Task getInstance(Context context) {
		if (m_Instance == null) {
			m_Instance = new Task(context);
		}
		return m_Instance;
	}

	public Task(Context context) {
		mContext = context;
		// Same file and version as TaskTimeout, whose TimeoutList view joins the Task table.
		dbHelper = new DBHelper(mContext, "Task.db", null, 12);
		CreateTable();
	}

	public void CreateTable() {
		synchronized (dbHelper) {
			for (String table : new String[] { DATABASE_TABLE, "NewTask" }) {
				try {
					if (dbHelper.GetVersion(table) != TABLE_VERSION && dbHelper.CreateTable(ETaskInfo.class, table)) {
						dbHelper.SetVersion(table, TABLE_VERSION);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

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

	private String getTable(String TableName) {
		return TextUtils.isEmpty(TableName) ? DATABASE_TABLE : TableName;
	}

	public boolean Exists(int TaskID) {
		return Exists(DATABASE_TABLE, TaskID);
	}

	private boolean Exists(String TableName, int TaskID) {
		synchronized (dbHelper) {
			OpenDB();
			Cursor c = db.rawQuery("SELECT [TaskID] FROM [" + TableName + "] WHERE [TaskID]=?",
					new String[] { String.valueOf(TaskID) });
			boolean result = c.getCount() > 0;
			c.close();
			CloseDB();
			return result;
		}
	}

	public void Insert(ETaskInfo model) {
		Insert(DATABASE_TABLE, model);
	}

	/** Adds the task to the table, or rewrites the row it already has there. */
	public void Insert(String TableName, ETaskInfo model) {
		if (model == null) {
			return;
		}
		model.LastUpdated = TimeHelper.getDate();
		synchronized (dbHelper) {
			if (Exists(TableName, model.TaskID)) {
				dbHelper.UpdateItem(TableName, model, "", "", "");
			} else {
				dbHelper.CreateItem(TableName, model);
			}
		}
	}

	public void Update(ETaskInfo model, String Condition, String Fields, String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/** Deletes the rows matching Condition (SQL without WHERE) from TableName, Task when empty. */
	public void DeleteItem(String TableName, String Condition) {
		synchronized (dbHelper) {
			OpenDB();
			db.execSQL("DELETE FROM [" + getTable(TableName) + "] WHERE " + Condition);
			CloseDB();
		}
	}

	public ETaskInfo getItemLocal(int TaskID) {
		return getItemLocal(TaskID, DATABASE_TABLE);
	}

	public ETaskInfo getItemLocal(int TaskID, String TableName) {
		synchronized (dbHelper) {
			ETaskInfo model = null;
			OpenDB();
			Cursor c = db.rawQuery("SELECT * FROM [" + getTable(TableName) + "] WHERE [TaskID]=?",
					new String[] { String.valueOf(TaskID) });
			if (c.moveToNext()) {
				model = new ETaskInfo(c);
			}
			c.close();
			CloseDB();
			return model;
		}
	}

	/** Reloads the task from the server and stores it; the local copy when that fails. */
	public ETaskInfo getItem(int TaskID) {
		ETaskInfo model = getRemoteItem(TaskID);
		if (model == null) {
			return getItemLocal(TaskID);
		}
		Insert(model);
		return model;
	}

	/** Task/GetItem. Null when the reply is not the task (a Code other than 0, e.g. 404 deleted). */
	public ETaskInfo getRemoteItem(int TaskID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("TaskID", String.valueOf(TaskID)));
		data.add(new BasicNameValuePair("ismsgs", "0"));
		try {
			JSONObject json = new JSONObject(HttpHelper.invoke("Task", "GetItem", true, data));
			return new EMessage(json).Code == 0 ? new ETaskInfo(json) : null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Local rows of request.TableName (Task when empty). LawyerID filters by owner or, as the
	 * server's getItems does, by an open order sent to him; UserID by client. A positive Status
	 * needs all its bits, a negative one any bit of its absolute value (-48: 16 or 32). IsHistory 1
	 * keeps the finished ones (32 confirmed or 256 timed out), as the server's list does.
	 * Paging counts are left as the server gave them (see getDataInfo).
	 */
	public List<ETaskInfo> getItems(ERequest request) {
		List<String> args = new ArrayList<String>();
		String Condition = "";
		if (request.LawyerID > 0) {
			Condition = DBHelper.JoinSqlCondition(Condition, "([OwnerLawyerID]=? OR [SendTo]=? AND ([Status]&2)<>0)");
			args.add(String.valueOf(request.LawyerID));
			args.add(String.valueOf(request.LawyerID));
		}
		if (request.UserID > 0) {
			Condition = DBHelper.JoinSqlCondition(Condition, "[UserID]=?");
			args.add(String.valueOf(request.UserID));
		}
		if (request.Status != 0) {
			Condition = DBHelper.JoinSqlCondition(Condition, request.Status > 0 ? "([Status]|?)=[Status]" : "([Status]&?)<>0");
			args.add(String.valueOf(Math.abs(request.Status)));
		}
		if (request.IsHistory == 1) {
			Condition = DBHelper.JoinSqlCondition(Condition, "([Status]&?)<>0");
			args.add(String.valueOf(32 | 256));
		}
		if (!TextUtils.isEmpty(request.CustomCondition)) {
			Condition = DBHelper.JoinSqlCondition(Condition, "(" + request.CustomCondition + ")");
		}
		String Sql = "SELECT * FROM [" + getTable(request.TableName) + "]";
		if (!TextUtils.isEmpty(Condition)) {
			Sql += " WHERE " + Condition;
		}
		Sql += " " + (TextUtils.isEmpty(request.OrderExpression)
				? "ORDER BY [Created] " + (request.Ascending ? "asc" : "desc") : request.OrderExpression);
		if (request.CurrentPage > 0) {
			Sql += " Limit ? Offset ?";
			args.add(String.valueOf(request.PageSize));
			args.add(String.valueOf((request.CurrentPage - 1) * request.PageSize));
		}
		List<ETaskInfo> result = new ArrayList<ETaskInfo>();
		synchronized (dbHelper) {
			OpenDB();
			try {
				Cursor c = db.rawQuery(Sql, args.toArray(new String[args.size()]));
				while (c.moveToNext()) {
					result.add(new ETaskInfo(c));
				}
				c.close();
			} finally {
				CloseDB();
			}
		}
		Helper.Debug(TAG, Sql);
		Helper.Debug(TAG, String.format("取到数据:%1$d", result.size()));
		return result;
	}

	/** One page of the lawyer's orders (Task/getItems) into the Task table. */
	public ERequest getRemoteData(ERequest model) throws Exception {
		return getRemoteData(model, "getItems", DATABASE_TABLE);
	}

	/** The new orders offered to the lawyer (Task/GetNewShortItems) into the NewTask table. */
	public ERequest getNewTask(ERequest model) throws Exception {
		return getRemoteData(model, "GetNewShortItems", "NewTask");
	}

	private ERequest getRemoteData(ERequest model, String method, String TableName) throws Exception {
		if (model.CurrentPage < 1) {
			model.CurrentPage = 1;
		}
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("SessionID", model.SessionID));
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		data.add(new BasicNameValuePair("LawyerID", String.valueOf(model.LawyerID)));
		data.add(new BasicNameValuePair("Page", String.valueOf(model.CurrentPage)));
		data.add(new BasicNameValuePair("PageSize", String.valueOf(model.PageSize)));
		data.add(new BasicNameValuePair("Status", String.valueOf(model.Status)));
		data.add(new BasicNameValuePair("IsHistory", String.valueOf(model.IsHistory)));
		data.add(new BasicNameValuePair("NewOrder", String.valueOf(model.NewOrder)));
		data.add(new BasicNameValuePair("ColumnIds", model.ColumnIds));
		data.add(new BasicNameValuePair("RecvType", String.valueOf(model.RecvType)));
		String tmp = HttpHelper.invoke("Task", method, true, data);
		if (TextUtils.isEmpty(tmp)) {
			throw new Exception(mContext.getString(R.string.network_connection_failure));
		}
		JSONObject json = new JSONObject(tmp);
		model.JsonData = json;
		model.RecordCount = json.getInt("total");
		model.PageCount = json.getInt("pagecount");
		if (model.SaveToDB) {
			JSONArray array = json.getJSONArray("rows");
			for (int i = 0; i < array.length(); i++) {
				Insert(TableName, new ETaskInfo(array.getJSONObject(i)));
			}
		}
		EDataInfo info = new EDataInfo();
		info.TableName = TableName;
		info.Version = TABLE_VERSION;
		info.RecordCount = model.RecordCount;
		info.PageCount = model.PageCount;
		info.CurrentPage = model.CurrentPage;
		info.PageSize = model.PageSize;
		dbHelper.setDataInfo(info);
		return model;
	}

	/** Paging of the last fetch into the Task table. */
	public EDataInfo getDataInfo() {
		return getDataInfo(new ERequest());
	}

	/** Paging of the last fetch into request.TableName (Task when empty), as the server counted. */
	public EDataInfo getDataInfo(ERequest request) {
		EDataInfo info = dbHelper.getDataInfo(getTable(request.TableName));
		return info == null ? new EDataInfo() : info;
	}

	/** How many of the user's orders (as lawyer or client) have the Status bit. */
	public int getCount(Long userid, int Status) {
		synchronized (dbHelper) {
			OpenDB();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM [" + DATABASE_TABLE + "] WHERE ([OwnerLawyerID]=? OR [UserID]=?) AND ([Status]|?)=[Status]",
					new String[] { String.valueOf(userid), String.valueOf(userid), String.valueOf(Status) });
			int result = c.moveToNext() ? c.getInt(0) : 0;
			c.close();
			CloseDB();
			return result;
		}
	}

	/**
	 * The lawyer's local order counts: TaskCount all, TaskCount1..5 those with status bit 4
	 * (accepted), 8 (processing), 16 (completion asked), 32 (confirmed), 64.
	 */
	public ELawyer getStatistics(int UserID) {
		ELawyer model = new ELawyer();
		synchronized (dbHelper) {
			OpenDB();
			Cursor c = db.rawQuery("SELECT COUNT(*),SUM(([Status]|4)=[Status]),SUM(([Status]|8)=[Status]),SUM(([Status]|16)=[Status]),"
					+ "SUM(([Status]|32)=[Status]),SUM(([Status]|64)=[Status]) FROM [" + DATABASE_TABLE + "] WHERE [OwnerLawyerID]=?",
					new String[] { String.valueOf(UserID) });
			if (c.moveToNext()) {
				model.TaskCount = c.getInt(0);
				model.TaskCount1 = c.getInt(1);
				model.TaskCount2 = c.getInt(2);
				model.TaskCount3 = c.getInt(3);
				model.TaskCount4 = c.getInt(4);
				model.TaskCount5 = c.getInt(5);
			}
			c.close();
			CloseDB();
		}
		return model;
	}

	/**
	 * The lawyer's expected earnings, as the order details screen works them out: the platform
	 * gives the firm task_config.Proportion percent (40 by default) of Price, and the firm gives
	 * the lawyer the Proportion[TaskType] percent of its Setting (100 when absent or bad).
	 */
	public float getEstEarnings(ETaskInfo model, int LawFirmID) {
		if (model == null || model.Price < 1) {
			return 0;
		}
		JSONObject json = Config.getInstance(mContext).getJSONObject("task_config");
		int Proportion = json == null ? 40 : json.optInt("Proportion", 40);
		float LFEarnings = (model.Price / 100F) * Proportion;
		Proportion = 100;
		ELawfirm elf = Lawfirm.getInstance(mContext).getItem(LawFirmID);
		if (elf != null) {
			Map<String, String> data = HttpHelper.toNameValues(elf.Setting);
			try {
				Proportion = Integer.parseInt(data.get("Proportion[" + model.TaskType + "]"));
			} catch (NumberFormatException e) {
				Proportion = 100;
			}
		}
		return (LFEarnings / 100F) * Proportion;
	}

	private EMessage invoke(String method, List<NameValuePair> data) {
		EMessage msg;
		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Task", method, true, data)));
		} catch (Exception e) {
			e.printStackTrace();
			msg = new EMessage(500);
			msg.Message = mContext.getString(R.string.network_connection_failure);
		}
		return msg;
	}

	/** Accepts the order (Task/doReceiving); SubCode is the new status, ItemID the order to open. */
	public EMessage doReceiving(Integer TaskID, int UserID, String Telephone, Integer ContactID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("userid", String.valueOf(UserID)));
		data.add(new BasicNameValuePair("taskid", String.valueOf(TaskID)));
		data.add(new BasicNameValuePair("telephone", Telephone));
		data.add(new BasicNameValuePair("ContactID", String.valueOf(ContactID)));
		return invoke("doReceiving", data);
	}

	/** Asks the client to confirm the order is done (Task/SetComplete); SubCode is the new status. */
	public EMessage SetComplete(int TaskID, int LawyerID, int UserID, Boolean isTimeout) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("taskid", String.valueOf(TaskID)));
		data.add(new BasicNameValuePair("lawyerid", String.valueOf(LawyerID)));
		data.add(new BasicNameValuePair("userid", String.valueOf(UserID)));
		data.add(new BasicNameValuePair("isTimeout", String.valueOf(isTimeout)));
		return invoke("SetComplete", data);
	}

	/** Reports that the order ran out of time (Task/doSetTimeout). */
	public EMessage SetTimeout(int TaskID, int UserID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("userid", String.valueOf(UserID)));
		data.add(new BasicNameValuePair("taskid", String.valueOf(TaskID)));
		return invoke("doSetTimeout", data);
	}

	/**
	 * Marks the order as being processed (Task/set_processing). A positive new status that has left
	 * the accepted state (bit 4 clear) is stored. Blocking: call it off the UI thread.
	 */
	public void SetProcessing(int TaskID, int UserID, int LawyerID) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("taskid", String.valueOf(TaskID)));
		data.add(new BasicNameValuePair("userid", String.valueOf(UserID)));
		data.add(new BasicNameValuePair("lawyerid", String.valueOf(LawyerID)));
		EMessage msg = invoke("set_processing", data);
		if (msg.Code == 200 && msg.SubCode > 0 && (msg.SubCode | 4) != msg.SubCode) {
			SetStatus(TaskID, msg.SubCode, -1);
		}
	}

	/** Stores a new status, and the rating unless Rating is negative. */
	public void SetStatus(int TaskID, int Status, float Rating) {
		ETaskInfo model = new ETaskInfo();
		model.TaskID = TaskID;
		model.Status = Status;
		model.Rating = Rating;
		Update(model, "", Rating < 0 ? "Status" : "Status,Rating", "");
	}

	/** Flags (1) or clears (0) unread messages on the order. */
	public void SetNewMsg(int TaskID, int NewMsg) {
		ETaskInfo model = new ETaskInfo();
		model.TaskID = TaskID;
		model.NewMsg = NewMsg;
		Update(model, "", "NewMsg", "");
	}

	/** On a new thread: marks the order's chat messages read and sets its unread flag to NewMsg. */
	public void setReadThread(final int TaskID, final Long userid, final boolean NewMsg) {
		new Thread() {
			public void run() {
				ChatMessage.getInstance(mContext).setRead(TaskID, userid.intValue());
				SetNewMsg(TaskID, NewMsg ? 1 : 0);
			}
		}.start();
	}
}
