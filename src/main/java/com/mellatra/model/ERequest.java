package com.mellatra.model;

import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class ERequest implements Serializable {
	/**
	 * Keep this value unchanged while the serialized form stays compatible.
	 */
	private static final long serialVersionUID = 4355918251664011808L;

	public String SessionID;
	public String OrgIds;
	public String ColumnIds;
	public String TableName;
	public String CustomCondition;
	public String OrderExpression;
	public boolean Ascending;
	public int PageSize;
	public int PageCount;
	public String Keyword1;
	public String Keyword2;
	public String Keyword3;
	public String Keyword4;
	public int CurrentPage;
	public int RecordCount;
	public JSONObject JsonData;
	public int UserID;
	/**
	 * Boxed, so orgId can be null, unlike the int ids.
	 */
	public Long orgId;
	/**
	 * SaveToDB is the only field that starts non-default (true). All others start as 0, false or
	 * null.
	 */
	public boolean SaveToDB = true;
	public boolean isRefresh;
	public int IsHistory;
	public int IntKeyword1;
	public int IntKeyword2;
	public int IntKeyword3;
	public int IntKeyword4;
	public boolean NewOrder;
	public int TaskID;
	public int RegionID;
	public int LawyerID;
	public int GroupID;
	public int FromUserID;
	public int Status;
	public int RecvType;
	public List<NameValuePair> QueryData;
}
