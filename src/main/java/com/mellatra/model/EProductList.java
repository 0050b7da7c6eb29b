/*
 * Holds one product listing and can be filled in three ways: from a database cursor row, from a
 * flat JSON object with capitalized keys, or from JSON text with lowercase keys and a nested
 * "lawyer" object. Each constructor catches its parse errors and prints them, so fields set before
 * a failure keep their values and later fields keep their defaults. The prices field holds per-key
 * prices as HTML-encoded JSON text. getPrice reads from that text through getPriceJson, which
 * decodes and parses it again on every call.
 */
package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.Helper;
import com.mellatra.utils.HtmlHelper;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("ProductList")
public class EProductList {
	@FieldInfo()
	public long serviceType;
	@FieldInfo()
	public float minPrice;
	@FieldInfo()
	public float maxPrice;
	@FieldInfo(Length = 255)
	public String prices;
	@FieldInfo()
	public int BUserID;
	@FieldInfo(Length = 50)
	public String FullName;
	@FieldInfo()
	public int Kind;
	@FieldInfo()
	public int LawFirmID;
	@FieldInfo(Length = 100)
	public String LawFirmName;
	@FieldInfo()
	public int LawyerLevel;
	@FieldInfo()
	public float Price;
	@FieldInfo()
	public int ProductID;
	@FieldInfo(Length = 50)
	public String ProductName;
	@FieldInfo()
	public int RegionID;
	/**
	 * RegionName has no FieldInfo, and the cursor constructor never reads it; only the two JSON
	 * constructors set it.
	 */
	public String RegionName;
	@FieldInfo()
	public int Status;
	@FieldInfo()
	public int UserID;
	@FieldInfo()
	public int WorkAge;
	@FieldInfo()
	public Date LastUpdated;
	@FieldInfo()
	public int OrdersCount;
	@FieldInfo(Length = 10)
	public String PriceUnit;
	@FieldInfo()
	public int ActivityTag;
	/**
	 * Only the JSONObject constructor sets this flag, from the lowercase "isonline" key; every
	 * other path leaves it false.
	 */
	private boolean online;

	public EProductList(){}
	/**
	 * Columns are looked up by name, so their order in the query does not matter. If one read
	 * throws, the catch stops the filling there and every field after it keeps its default.
	 */
	public EProductList(Cursor c){
		try {
			serviceType = c.getLong(c.getColumnIndex("serviceType"));
			minPrice = c.getFloat(c.getColumnIndex("minPrice"));
			maxPrice = c.getFloat(c.getColumnIndex("maxPrice"));
			prices = c.getString(c.getColumnIndex("prices"));
			BUserID = c.getInt(c.getColumnIndex("BUserID"));
			FullName = c.getString(c.getColumnIndex("FullName"));
			Kind = c.getInt(c.getColumnIndex("Kind"));
			LawFirmID = c.getInt(c.getColumnIndex("LawFirmID"));
			LawFirmName = c.getString(c.getColumnIndex("LawFirmName"));
			LawyerLevel = c.getInt(c.getColumnIndex("LawyerLevel"));
			Price=c.getFloat(c.getColumnIndex("Price"));
			ProductID = c.getInt(c.getColumnIndex("ProductID"));
			ProductName = c.getString(c.getColumnIndex("ProductName"));
			RegionID = c.getInt(c.getColumnIndex("RegionID"));
			Status = c.getInt(c.getColumnIndex("Status"));
			UserID = c.getInt(c.getColumnIndex("UserID"));
			WorkAge = c.getInt(c.getColumnIndex("WorkAge"));
			// LastUpdated is stored as a long and turned back into a Date by TimeHelper.getDate.
			LastUpdated = TimeHelper.getDate(c.getLong(c.getColumnIndex("LastUpdated")));
			OrdersCount =c.getInt(c.getColumnIndex("OrdersCount"));
			PriceUnit =c.getString(c.getColumnIndex("PriceUnit"));
			ActivityTag =c.getInt(c.getColumnIndex("ActivityTag"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when prices is null or empty, or when the decoded text is not valid JSON, so
	 * callers must check for null.
	 */
	public JSONObject getPriceJson(){
		JSONObject obj=null;
		try {
			if(!TextUtils.isEmpty(prices)){
				obj=new JSONObject(HtmlHelper.HtmlDecode(prices));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	/**
	 * Falls back to 0 when there is no prices JSON, when the key is missing or JSON null, or when
	 * the value does not parse as a float. For example, with prices decoding to {"day":"12.5"},
	 * getPrice("day") gives 12.5f and getPrice("week") gives 0.
	 */
	public float getPrice(String key){
		float price=0;
		JSONObject obj=getPriceJson();
		if(obj!=null&&!obj.isNull(key)){
			try {
				// getString also returns numeric JSON values as text, so both 12.5 and "12.5"
				// parse here.
				price=Float.valueOf(obj.getString(key));
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return price;
	}
	
	/**
	 * A null json leaves every field at its default. Each key that is missing or JSON null gives 0
	 * or "". The price fields go through getString and Float.valueOf, so both numbers and numeric
	 * strings are accepted.
	 */
	public EProductList(JSONObject json){
		if(json!=null){
			try {
				ActivityTag=JsonUtils.getInt(json, "ActivityTag");
				serviceType = json.isNull("serviceType") ? 0 : json.getLong("serviceType");
				minPrice = json.isNull("minPrice") ? 0 : Float.valueOf(json
						.getString("minPrice"));
				maxPrice = json.isNull("maxPrice") ? 0 : Float.valueOf(json
						.getString("maxPrice"));
				prices = json.isNull("prices") ? "" : json.getString("prices");
				BUserID = json.isNull("BUserID") ? 0 : json.getInt("BUserID");
				FullName = json.isNull("FullName") ? "" : json
						.getString("FullName");
				Kind = json.isNull("Kind") ? 0 : json.getInt("Kind");
				LawFirmID = json.isNull("LawFirmID") ? 0 : json
						.getInt("LawFirmID");
				LawFirmName = json.isNull("LawFirmName") ? "" : json
						.getString("LawFirmName");
				LawyerLevel = json.isNull("LawyerLevel") ? 0 : json
						.getInt("LawyerLevel");
				Price = json.isNull("Price") ? 0 : Float.valueOf(json
						.getString("Price"));
				ProductID = json.isNull("ProductID") ? 0 : json
						.getInt("ProductID");
				ProductName = json.isNull("ProductName") ? "" : json
						.getString("ProductName");
				RegionID = json.isNull("RegionID") ? 0 : json.getInt("RegionID");
				RegionName = json.isNull("RegionName") ? "" : json
						.getString("RegionName");
				Status = json.isNull("Status") ? 0 : json.getInt("Status");
				UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");
				WorkAge = json.isNull("WorkAge") ? 0 : json.getInt("WorkAge");
				OrdersCount= json.isNull("OrdersCount") ? 0: json.getInt("OrdersCount");
				PriceUnit = json.isNull("PriceUnit") ? "" : json
						.getString("PriceUnit");
				
				// This key is lowercase, unlike the capitalized keys above, and it is read through
				// JsonUtils rather than isNull/get.
				this.setOnline(JsonUtils.getBoolean(json, "isonline"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Parses raw JSON text in a different layout. "id" maps to ProductID, the keys are camelCase,
	 * and the lawyer and region data sit inside the nested "lawyer" object. The full text is
	 * passed to Helper.Debug before parsing.
	 */
	public  EProductList(String content){
		try {
			Helper.Debug("ProductList", content);
			JSONObject json=new JSONObject(content);
			ProductID = JsonUtils.getInt(json, "id");
			ProductName=JsonUtils.getString(json, "productName");
			Status=JsonUtils.getInt(json, "status");
			maxPrice =JsonUtils.getFloat(json, "maxPrice");
			minPrice = JsonUtils.getFloat(json, "minPrice");
			serviceType =JsonUtils.getLong(json, "serviceType");
			prices =JsonUtils.getString(json, "prices");
			Kind =JsonUtils.getInt(json, "kind");
			PriceUnit= JsonUtils.getString(json, "priceUnit");
			// Without a "lawyer" object, BUserID, UserID, ActivityTag, FullName, RegionID and
			// RegionName keep their defaults (0 or null).
			if(!json.isNull("lawyer")){
				JSONObject lawyer=json.getJSONObject("lawyer");
				BUserID=JsonUtils.getInt(lawyer, "userBase","buserid");
				UserID=JsonUtils.getInt(lawyer, "userBase", "userid");
				ActivityTag=JsonUtils.getInt(lawyer, "activityTag");
				FullName=JsonUtils.getString(lawyer, "realName");
				RegionID=JsonUtils.getInt(lawyer, "region","id");
				RegionName=JsonUtils.getString(lawyer, "region","shortName");
			}
			// Price is read last. If "lawyer" is present but is not an object, getJSONObject
			// throws, and Price stays 0.
			Price =JsonUtils.getFloat(json,"price");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public boolean isOnline() {
		return online;
	}
	public void setOnline(boolean online) {
		this.online = online;
	}

}
