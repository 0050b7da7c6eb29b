/*
 * Bundles the parameters of one query request: paging, ordering, keywords, IDs and form-style
 * QueryData. It is Java-serializable. The transient JsonData travels as its JSON text, which
 * writeObject appends after the default fields and readObject parses back.
 */
package com.mellatra.model;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ERequest implements Serializable {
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
	/**
	 * Transient because JSONObject is not Serializable. Its text form is carried by writeObject
	 * and readObject instead.
	 */
	public transient JSONObject JsonData;
	public int UserID;
	public Long orgId;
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

	/**
	 * Writes null when JsonData is null, so readObject can tell "no data" from an empty object.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(JsonData == null ? null : JsonData.toString());
	}

	/**
	 * The reads must match the order used in writeObject: default fields first, then the JSON
	 * string.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String json;
		try {
			json = (String) in.readObject();
		} catch (OptionalDataException e) {
			// An OptionalDataException with eof set means the stream ends with no trailing object.
			// That case is treated as no JsonData, and any other case is rethrown.
			if (!e.eof) {
				throw e;
			}
			json = null; // no JSON text in the stream
		}
		try {
			JsonData = json == null ? null : new JSONObject(json);
		} catch (JSONException e) {
			throw new InvalidObjectException(e.getMessage());
		}
	}
}
