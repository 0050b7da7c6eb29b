/*
 * Caches lawyer profiles in a local SQLite table and keeps them in step with a remote API.
 * getRemoteItem and getRemoteItems parse JSON into ELawyer objects and pass each one through
 * Insert. Insert calls Exists and then either updates the row or adds it. getItem reads a row back
 * and merges in task counts from Task. Every query locks on the per-instance dbHelper and opens
 * and closes the connection around its statement, so no connection stays open between calls. The
 * remaining methods turn stored codes into resource strings, check whether a profile may take
 * orders and walk the law firm hierarchy.
 */
package com.mellatra.bll;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.mellatra.lawyer.lib.R;
import com.mellatra.model.EColumn;
import com.mellatra.model.ELawfirm;
import com.mellatra.model.ELawyer;
import com.mellatra.model.EMessage;
import com.mellatra.model.ERequest;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.DBHelper;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HttpHelper;
import com.mellatra.utils.TextHelper;
import com.mellatra.utils.TimeHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lawyer {
	private Context mContext;
	/**
	 * Created lazily by getInstance; the Context passed on the first call is the one kept
	 * afterwards.
	 */
	private static Lawyer m_Instance;
	private SQLiteDatabase db;
	private final String DATABASE_TABLE = "Lawyer";
	private final String DATABASE_NAME = "Lawyer.db";
	private final int DATABASE_VERSION = 13;
	/**
	 * This is the schema mark stored for this table, separate from the file-level
	 * DATABASE_VERSION; CreateTable rebuilds the table whenever the stored mark differs from it.
	 */
	private final int TABLE_VERSION = 15;
	private DBHelper dbHelper;

	public static Lawyer getInstance(Context cxt) {
		if (m_Instance == null) {
			m_Instance = new Lawyer(cxt);
		}
		return m_Instance;
	}

	// 构造函数
	public Lawyer(Context mContext) {
		this.mContext = mContext;
		dbHelper = new DBHelper(mContext, DATABASE_NAME, null, DATABASE_VERSION);
		// Runs on every construction so that the table exists before any query.
		CreateTable();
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

	/**
	 * 创建数据表
	 */
	public void CreateTable() {
		synchronized (dbHelper) {
			try {
				// The mark is written only when creation succeeds, so a failed creation is tried
				// again the next time an instance is built.
				if (dbHelper.GetVersion(DATABASE_TABLE) != TABLE_VERSION) {
					if (dbHelper.CreateTable(ELawyer.class)) {
						dbHelper.SetVersion(DATABASE_TABLE, TABLE_VERSION);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 判断是否存在
	 * 
	 * @param UserID
	 */
	public boolean Exists(int UserID) {
		synchronized (dbHelper) {
			boolean ret = false;
			OpenDB();
			String sql = "SELECT [UserID] FROM " + DATABASE_TABLE + " WHERE [UserID]=?";
			try {
				Cursor c = db.rawQuery(sql, new String[] { String.valueOf(UserID) });
				if (c.getCount() > 0) {
					ret = true;
				} else {
					ret = false;
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing in finally keeps the open/close pairing even when the query throws; ret
				// then stays false.
				CloseDB();
			}
			return ret;
		}
	}

	/**
	 * 增加
	 * 
	 * @param model
	 */
	public void Add(ELawyer model) {
		synchronized (dbHelper) {
			dbHelper.CreateItem(model);
		}
	}

	public void Update(ELawyer model, String Condition, String Fields, String Reject) {
		synchronized (dbHelper) {
			dbHelper.UpdateItem(model, Condition, Fields, Reject);
		}
	}

	/**
	 * Ignores null models and UserID values below 1, stamps LastUpdated with the current date, and
	 * lets Exists choose between Update and Add. The check and the write take the lock separately,
	 * so the two steps are not atomic.
	 */
	public void Insert(ELawyer model) {
		if (model == null) {
			return;
		}
		if (model.UserID < 1) {
			return;
		}
		model.LastUpdated = TimeHelper.getDate();
		if (Exists(model.UserID)) {
			Update(model, "", "", "");
		} else {
			Add(model);
		}
	}

	public List<ELawyer> getItems(ERequest model) {
		synchronized (dbHelper) {
			List<ELawyer> result = new ArrayList<ELawyer>();
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE.toString();
			String cond = "";
			// A keyword of zero or less adds no filter; positive values go into the SQL as literal
			// integers.
			if (model.IntKeyword1 > 0) {
				cond = DBHelper.JoinSqlCondition(cond, "WorkAge=" + model.IntKeyword1);
			}
			if (model.IntKeyword2 > 0) {
				cond = DBHelper.JoinSqlCondition(cond, "LawyerLevel=" + model.IntKeyword2);
			}
			if (!TextUtils.isEmpty(cond)) {
				Sql += " WHERE " + cond;
			}
			// Pages start at 1: CurrentPage 3 with PageSize 10 gives Limit 10 Offset 20, and
			// CurrentPage 0 returns every matching row.
			if (model.CurrentPage > 0) {
				Sql += " Limit " + String.valueOf(model.PageSize) + " Offset " + String.valueOf((model.CurrentPage - 1) * model.PageSize);
			}
			Helper.Debug(DATABASE_TABLE, Sql);

			try {
				Cursor c = db.rawQuery(Sql, null);
				while (c.moveToNext()) {
					ELawyer item = new ELawyer(c);
					result.add(item);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CloseDB();
			}
			return result;
		}
	}

	public ELawyer getItem(int UserID) {
		ELawyer model = null;
		synchronized (dbHelper) {
			OpenDB();
			String Sql = "SELECT * FROM " + DATABASE_TABLE.toString() + " WHERE UserID=?";
			try {
				Cursor c = db.rawQuery(Sql, new String[] { String.valueOf(UserID) });
				while (c.moveToNext()) {
					model = new ELawyer(c);
				}
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				CloseDB();
			}
		}
		// 获取工单统计
		if (model != null) {
			try {
				ELawyer _item = Task.getInstance(mContext).getStatistics(UserID);
				model.TaskCount1 = _item.TaskCount1;
				model.TaskCount2 = _item.TaskCount2;
				model.TaskCount3 = _item.TaskCount3;
				model.TaskCount4 = _item.TaskCount4;
				model.TaskCount5 = _item.TaskCount5;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return model;
	}

	/**
	 * Calls the lawyer API with method getinfo and passes both the Lawyer and the UserInfo objects
	 * through their own Insert, which refreshes the local cache. Returns null when the reply has
	 * no Lawyer object or cannot be parsed.
	 */
	public ELawyer getRemoteItem(int UserID) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userid", String.valueOf(UserID)));
		params.add(new BasicNameValuePair("method", "getinfo"));
		ELawyer model = null;

		try {
			JSONObject json = HttpHelper.GetJson(com.mellatra.Config.getApi("lawyer"), true, "", params);
			if (!json.isNull("Lawyer")) {
				model = new ELawyer(json.getJSONObject("Lawyer"));
				Insert(model);
			}
			if (!json.isNull("UserInfo")) {
				EUserInfo user = new EUserInfo(json.getJSONObject("UserInfo"));
				UserInfo.getInstance(mContext).Insert(user);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return model;
	}

	/**
	 * 线程获取信息
	 */
	public void getRemoteItemThread(final int UserID) {
		try {
			new Thread() {
				@Override
				public void run() {
					getRemoteItem(UserID);
				}
			}.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取律师数据
	 * 
	 * @param model
	 *            请求信息
	 * @throws Exception
	 */
	public List<ELawyer> getRemoteItems(ERequest model) throws Exception {
		List<ELawyer> list = new ArrayList<ELawyer>();
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		data.add(new BasicNameValuePair("Page", String.valueOf(model.CurrentPage)));
		data.add(new BasicNameValuePair("Status", "-1"));
		data.add(new BasicNameValuePair("IntKeyword1", String.valueOf(model.IntKeyword1)));
		data.add(new BasicNameValuePair("IntKeyword2", String.valueOf(model.IntKeyword2)));
		data.add(new BasicNameValuePair("IntKeyword3", String.valueOf(model.IntKeyword3)));
		data.add(new BasicNameValuePair("IntKeyword4", String.valueOf(model.IntKeyword4)));
		data.add(new BasicNameValuePair("ColumnIds", model.ColumnIds));
		data.add(new BasicNameValuePair("RegionID", String.valueOf(model.RegionID)));
		if (!TextUtils.isEmpty(model.Keyword4)) {
			data.add(new BasicNameValuePair("Keyword4", model.Keyword4));
		}

		String tmp = HttpHelper.invoke("Lawyer", "doSearch", true, data);
		if (TextUtils.isEmpty(tmp)) {
			throw new Exception(mContext.getString(R.string.network_connection_failure));
		}
		try {
			JSONObject json = new JSONObject(tmp);
			model.RecordCount = json.getInt("total");
			model.PageCount = json.getInt("pagecount");
			JSONArray array = json.getJSONArray("rows");
			for (int i = 0; i < array.length(); i++) {
				ELawyer item = new ELawyer(array.getJSONObject(i));
				list.add(item);

				// 更新数据
				Insert(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * Only a reply with Code 200 copies ColumnIds into AuditColumnIds and updates that single
	 * field locally; a reply that is not JSON becomes an EMessage with Code 500 and the parser's
	 * message.
	 */
	public EMessage setColumn(ELawyer model) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		data.add(new BasicNameValuePair("ColumnIds", model.ColumnIds));
		data.add(new BasicNameValuePair("AuditColumnDate", TimeHelper.toString(model.AuditColumnDate)));

		EMessage msg;
		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Lawyer", "SetColumn", true, data)));
			// 申请成功，更新律师数据
			if (msg != null && msg.Code == 200) {
				model.AuditColumnIds = model.ColumnIds;
				Update(model, "", "AuditColumnIds", "");
			}
		} catch (JSONException e) {
			msg = new EMessage();
			msg.Code = 500;
			msg.Message = e.getMessage();
		}
		return msg;
	}

	public EMessage setRemoteItem(ELawyer model, String Fields) {
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		try {
			// If building the fields fails, the list stays empty and the request still goes out
			// with only UserID and _Fields.
			data = HttpHelper.toPostData(model, Fields);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		data.add(new BasicNameValuePair("_Fields", Fields));
		EMessage msg;
		try {
			msg = new EMessage(new JSONObject(HttpHelper.invoke("Lawyer", "SetInfo", true, data)));
		} catch (JSONException e) {
			msg = new EMessage();
			msg.Code = 500;
			msg.Message = e.getMessage();
		}
		return msg;
	}

	/**
	 * Index 0 holds the prepended unlimited label, so each code maps to the resource array shifted
	 * by one. Codes of 4 or more are clamped to 3, and negative or out-of-range codes fall back to
	 * index 0; for example, 5 becomes 3 and returns the array's third entry.
	 */
	public String getLawyerType(int value) {
		List<String> _list = TextHelper.getStringList(mContext, R.array.law_user_type_values);
		_list.add(0, mContext.getString(R.string.unlimited));
		if (value >= 4) {
			value = 3;
		}

		if (value >= 0 && value < _list.size()) {
			return _list.get(value);
		} else {
			return _list.get(0);
		}
	}

	/**
	 * Uses the same shifted lookup as getLawyerType but without the clamp, so 0 and out-of-range
	 * values return the unlimited label.
	 */
	public String getWorkAge(int value) {
		List<String> _list = TextHelper.getStringList(mContext, R.array.law_user_workage_values);
		_list.add(0, mContext.getString(R.string.unlimited));
		if (value >= 0 && value < _list.size()) {
			return _list.get(value);
		} else {
			return _list.get(0);
		}
	}

	public String getStatus(int value) {
		String[] _array = mContext.getResources().getStringArray(R.array.law_user_status_values);
		String result;
		// (value|bit)==value holds when the bit is already set; bit 4 is tested before bit 8, so a
		// value of 12 yields _array[1].
		if ((value | 4) == value) {
			result = _array[1];
		} else if ((value | 8) == value) {
			result = _array[2];
		} else {
			result = _array[0];
		}
		return result;
	}

	public String getColumnNames(String ColumnIds, String delimiter) {
		if (TextUtils.isEmpty(delimiter)) {
			delimiter = "、";
		}
		List<String> result = new ArrayList<String>();
		LawColumn col = new LawColumn(mContext);
		for (EColumn item : col.getItems(ColumnIds)) {
			result.add(item.Title);
		}
		return TextUtils.join(delimiter, result.toArray());
	}

	/**
	 * 检查律师数据是否完善
	 * 
	 * @param UserID
	 */
	public EMessage CheckUserData(int UserID) {
		EMessage msg = new EMessage();
		msg.Code = 200;
		ELawyer model = getItem(UserID);
		if (model == null) {
			msg.Code = 404;
			msg.Message = "请先登录";
		} else if ((model.Status | 4) != model.Status) {
			msg.Code = 201;
			msg.SubCode = 1;
			msg.Message = "您的资料未审核，暂不能接单";
		} else if (TextUtils.isEmpty(model.ColumnIds)) {
			msg.Code = 201;
			msg.SubCode = 2;
			msg.Message = "请先设置您的专业方向";
		} else if (TextUtils.isEmpty(model.FullName)) {
			msg.Code = 201;
			msg.SubCode = 3;
			msg.Message = "请设置姓名";
		} else if (model.LockEndTime != null && model.LockEndTime.getTime() > TimeHelper.getDate().getTime()) {
			msg.Code = 201;
			msg.SubCode = 4;
			msg.Message = String.format("由于您订单处理超时，系统限制您接单， 将于 %1$s 解除限制", TimeHelper.toString(model.LockEndTime, "yyyy-MM-dd HH:mm"));
		}
		return msg;
	}

	/**
	 * 根据服务标签
	 * 
	 * @param model
	 *            律师
	 * @return tags
	 */
	public String[] getColumnTags(ELawyer model) {
		String _ids[] = null;
		if (model != null && !TextUtils.isEmpty(model.ColumnIds)) {
			// A ColumnIds value of "3,7" yields {"lawcol_3", "lawcol_7"}; the method returns null,
			// not an empty array, when there is no model or no ids.
			String ids[] = model.ColumnIds.split(",");
			_ids = new String[ids.length];
			for (int i = 0; i < ids.length; i++) {
				_ids[i] = "lawcol_" + ids[i];
			}
		}
		return _ids;
	}

	/**
	 * 是否是另一方的上级
	 * 
	 * @param UserID
	 *            当前用户ID
	 * @param DestUserID
	 *            另一方ID
	 * @return 是否是上级
	 */
	public boolean IsParent(int UserID, int DestUserID) {
		// DestUserID counts as a parent when it equals the lawyer's LawFirmID, the firm's ParentID
		// or any entry in the firm's comma-separated Parents list. The result is false when either
		// the lawyer or the firm is missing locally.
		boolean result = false;
		ELawyer model = getItem(UserID);
		if (model != null) {
			if (DestUserID == model.LawFirmID) {
				result = true;
			} else {
				ELawfirm lawf = Lawfirm.getInstance(mContext).getItem(model.LawFirmID);
				if (lawf != null) {
					// 直系上级
					if (lawf.ParentID == DestUserID) {
						result = true;
					} else {
						List<String> l = new ArrayList<String>();
						// Empty segments are dropped, so ",5,9," gives [5, 9].
						for (String s : lawf.Parents.split(",")) {
							if (!TextUtils.isEmpty(s)) {
								l.add(s);
							}
						}
						if (l.size() > 0 && l.contains(String.valueOf(DestUserID))) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}
}
