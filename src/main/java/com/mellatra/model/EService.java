/*
 * Holds one service record, keyed by ServiceID, and fills it from a database cursor row or from a
 * JSON object with capitalized keys. Both constructors catch and print their errors, which can
 * leave later fields unset.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("Service")
public class EService {
	@FieldInfo
	public int Balance;
	@FieldInfo
	public Date Created;
	@FieldInfo
	public int ProductID;
	@FieldInfo(IsPrimaryKey=FieldInfo.Boolean.TRUE)
	public int ServiceID;
	@FieldInfo
	public int ServiceType;
	@FieldInfo
	public Date Updated;
	@FieldInfo
	public int UserID;
	@FieldInfo
	public Date LastUpdated;

	public EService(){}
	/**
	 * Created and Updated are read as epoch milliseconds and wrapped directly in Date. LastUpdated
	 * instead goes through TimeHelper.getDate.
	 */
	public EService(Cursor c){
		try {

			Balance=c.getInt(c.getColumnIndex("Balance"));
			Created=new Date(c.getLong(c.getColumnIndex("Created")));
			ProductID=c.getInt(c.getColumnIndex("ProductID"));
			ServiceID=c.getInt(c.getColumnIndex("ServiceID"));
			ServiceType=c.getInt(c.getColumnIndex("ServiceType"));
			Updated=new Date(c.getLong(c.getColumnIndex("Updated")));
			UserID=c.getInt(c.getColumnIndex("UserID"));
			LastUpdated = TimeHelper.getDate(c.getLong(c.getColumnIndex("LastUpdated")));		
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Dates come as strings parsed by TimeHelper.strToDate, and are null when the key is missing
	 * or JSON null. LastUpdated is never set here, and a null json leaves everything at its
	 * defaults.
	 */
	public EService(JSONObject json){
		if(json!=null){
			try {
				Balance= json.isNull("Balance")?0:json.getInt("Balance");
				Created = json.isNull("Created") ? null : TimeHelper.strToDate(json.getString("Created"));
				ProductID= json.isNull("ProductID")?0:json.getInt("ProductID");
				ServiceID =json.isNull("ServiceID")?0:json.getInt("ServiceID");
				ServiceType= json.isNull("ServiceType")?0:json.getInt("ServiceType");
				Updated = json.isNull("Updated") ? null : TimeHelper.strToDate(json.getString("Updated"));
				UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
