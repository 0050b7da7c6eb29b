/*
 * Wraps the server's account calls: login, profile fetch, profile update and password change. Each
 * method builds a list of form name/value pairs and passes it to HttpHelper.invoke under "Account"
 * with an action name. It then parses the reply text as JSON. A JSONException is printed and the
 * method returns null, so callers must check for null. No state is kept between calls.
 */
package com.mellatra.bll;

import com.mellatra.model.EMessage;
import com.mellatra.model.EUserInfo;
import com.mellatra.utils.HttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Account {

	/**
	 * AccountType is always sent as the fixed value "3" alongside the phone and password. The raw
	 * reply object is returned as is.
	 */
	public JSONObject doLogon(String CellPhone,String Password){
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("CellPhone", CellPhone));
		data.add(new BasicNameValuePair("UserPassword", Password));
		data.add(new BasicNameValuePair("AccountType", "3"));
		JSONObject obj = null;
		try {
			obj = new JSONObject(HttpHelper.invoke("Account", "Join", true, data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static EUserInfo getInfo(int UserID) 
	{
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		
		EUserInfo model = null;
		try 
		{
			JSONObject json = new JSONObject(HttpHelper.invoke("Account", "GetInfo", true, data));
			// If parsing fails before EUserInfo is built, model stays null and null is returned.
			model = new EUserInfo(json);
		} 
		catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return model;
	}

	public static JSONObject update(EUserInfo model,String Fields){
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		
		try {
			// If toPostData throws, data keeps the empty list made above, so the request still
			// goes out with only UserID and _Fields.
			data = HttpHelper.toPostData(model,Fields);
		} catch (IllegalAccessException e1) {
			e1.printStackTrace();
		} catch (IllegalArgumentException e1) {
			e1.printStackTrace();
		}
		data.add(new BasicNameValuePair("UserID", String.valueOf(model.UserID)));
		// The same Fields string that chose the posted properties is also sent under the name
		// _Fields.
		data.add(new BasicNameValuePair("_Fields", Fields));
		
		JSONObject obj = null;
		try {
			obj = new JSONObject(HttpHelper.invoke("Account", "SetInfo", true, data));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	
	public static EMessage ChangePassword(int UserID,String oldPassword,String newPassword){
		EMessage ret = null;
		List<NameValuePair> data = new ArrayList<NameValuePair>();
		data.add(new BasicNameValuePair("UserID", String.valueOf(UserID)));
		data.add(new BasicNameValuePair("oldPassword", oldPassword));
		data.add(new BasicNameValuePair("newPassword", newPassword));
		try {
			// The parsed reply is wrapped in EMessage, and null is returned on a JSON failure.
			ret = new EMessage(new JSONObject(HttpHelper.invoke("Account", "ChangePassword", true, data)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
