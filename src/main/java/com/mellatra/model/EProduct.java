package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shop product. The JSONObject form has the legacy PascalCase keys, the String form the new
 * camelCase ones (owner under lawyer.userBase.userid). prices is JSON text keyed by service type.
 */
@TableInfo("Product")
public class EProduct {
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	public int ProductID;
	@FieldInfo
	public int UserID;
	@FieldInfo
	public long ColumnID;
	@FieldInfo(Length = 50)
	public String ProductName;
	@FieldInfo
	public String Details;
	@FieldInfo(Length = 500)
	public String Intro;
	@FieldInfo
	public float Price;
	@FieldInfo
	public float minPrice;
	@FieldInfo
	public float maxPrice;
	@FieldInfo(Length = 255)
	public String prices;
	@FieldInfo(Length = 10)
	public String PriceUnit;
	@FieldInfo
	public long serviceType;
	@FieldInfo
	public int Kind;
	@FieldInfo
	public int Status;
	@FieldInfo
	public int OrdersCount;
	@FieldInfo
	public String ProductData;
	@FieldInfo
	public Date Created;
	@FieldInfo
	public Date Updated;

	public EProduct() {
	}

	public EProduct(JSONObject json) {
		if (json != null) {
			try {
				ProductID = json.optInt("ProductID");
				UserID = json.optInt("UserID");
				ColumnID = json.optLong("ColumnID");
				ProductName = json.isNull("ProductName") ? "" : json.getString("ProductName");
				Details = json.isNull("Details") ? "" : json.getString("Details");
				Intro = json.isNull("Intro") ? "" : json.getString("Intro");
				Price = (float) json.optDouble("Price", 0);
				minPrice = (float) json.optDouble("minPrice", 0);
				maxPrice = (float) json.optDouble("maxPrice", 0);
				prices = json.isNull("prices") ? "" : json.getString("prices");
				PriceUnit = json.isNull("PriceUnit") ? "" : json.getString("PriceUnit");
				serviceType = json.optLong("serviceType");
				Kind = json.optInt("Kind");
				Status = json.optInt("Status");
				OrdersCount = json.optInt("OrdersCount");
				ProductData = json.isNull("ProductData") ? "" : json.getString("ProductData");
				Created = json.isNull("Created") ? null : TimeHelper.strToDate(json.getString("Created"));
				Updated = json.isNull("Updated") ? null : TimeHelper.strToDate(json.getString("Updated"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public EProduct(String content) {
		try {
			JSONObject json = new JSONObject(content);
			ProductID = json.optInt("id");
			JSONObject lawyer = json.optJSONObject("lawyer");
			JSONObject user = lawyer == null ? null : lawyer.optJSONObject("userBase");
			UserID = user == null ? 0 : user.optInt("userid");
			ColumnID = json.optLong("columnId");
			ProductName = json.isNull("productName") ? "" : json.getString("productName");
			Details = json.isNull("details") ? "" : json.getString("details");
			Intro = json.isNull("intro") ? "" : json.getString("intro");
			Price = (float) json.optDouble("price", 0);
			minPrice = (float) json.optDouble("minPrice", 0);
			maxPrice = (float) json.optDouble("maxPrice", 0);
			prices = json.isNull("prices") ? "" : json.getString("prices");
			PriceUnit = json.isNull("priceUnit") ? "" : json.getString("priceUnit");
			serviceType = json.optLong("serviceType");
			Kind = json.optInt("kind");
			Status = json.optInt("status");
			OrdersCount = json.optInt("ordersCount");
			ProductData = json.isNull("productData") ? "" : json.getString("productData");
			Created = json.isNull("created") ? null : TimeHelper.strToDate(json.getString("created"));
			Updated = json.isNull("updated") ? null : TimeHelper.strToDate(json.getString("updated"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public EProduct(Cursor c) {
		ProductID = c.getInt(c.getColumnIndex("ProductID"));
		UserID = c.getInt(c.getColumnIndex("UserID"));
		ColumnID = c.getLong(c.getColumnIndex("ColumnID"));
		ProductName = c.getString(c.getColumnIndex("ProductName"));
		Details = c.getString(c.getColumnIndex("Details"));
		Intro = c.getString(c.getColumnIndex("Intro"));
		Price = c.getFloat(c.getColumnIndex("Price"));
		minPrice = c.getFloat(c.getColumnIndex("minPrice"));
		maxPrice = c.getFloat(c.getColumnIndex("maxPrice"));
		prices = c.getString(c.getColumnIndex("prices"));
		PriceUnit = c.getString(c.getColumnIndex("PriceUnit"));
		serviceType = c.getLong(c.getColumnIndex("serviceType"));
		Kind = c.getInt(c.getColumnIndex("Kind"));
		Status = c.getInt(c.getColumnIndex("Status"));
		OrdersCount = c.getInt(c.getColumnIndex("OrdersCount"));
		ProductData = c.getString(c.getColumnIndex("ProductData"));
		Created = TimeHelper.getDate(c.getLong(c.getColumnIndex("Created")));
		Updated = TimeHelper.getDate(c.getLong(c.getColumnIndex("Updated")));
	}

	/** The price of one service type, read from prices the way EProductList does. */
	public float getPrice(String key) {
		EProductList list = new EProductList();
		list.prices = prices;
		return list.getPrice(key);
	}
}
