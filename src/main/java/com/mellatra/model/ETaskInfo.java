/*
 * Holds one task row for the "Task" table and builds it in one of three ways: from a raw JSON
 * string through JsonConvert in fromJson, from a JSONObject with capitalized keys, or from the
 * current row of a database Cursor. Each builder prints the exceptions it catches and carries on,
 * so a caller can get back null or a partly filled object instead of an error. The sort position
 * sortid is computed from the Status bit flags by InitSortid after JSON input. The Cursor path
 * reads a stored sortid column instead. Fields without @FieldInfo are filled by none of these
 * builders.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.JsonProperty;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonConvert;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("Task")
public class ETaskInfo {

	/**
	 * Leaves every field at its Java default. sortid is therefore 0, not the 99 fallback, because
	 * InitSortid is not called.
	 */
	public ETaskInfo() {
		super();
	}

	// Sort position taken from the lowest status flag set (2..64), 99 if none
	private void InitSortid() {
		// Each test checks whether a flag is already set, since OR-ing the flag into Status leaves
		// it unchanged only in that case. For Status 12 (8|4), 12|2 is 14, so the first test
		// fails, while 12|4 is 12, giving sortid 2. Status 1, 0, or bits above 64 alone fall
		// through to 99.
		if ((Status | 2) == Status) {
			sortid = 1;
		} else if ((Status | 4) == Status) {
			sortid = 2;
		} else if ((Status | 8) == Status) {
			sortid = 3;
		} else if ((Status | 16) == Status) {
			sortid = 4;
		} else if ((Status | 32) == Status) {
			sortid = 5;
		} else if ((Status | 64) == Status) {
			sortid = 6;
		} else {
			sortid = 99;
		}
	}

	/**
	 * Converts the string with JsonConvert.toModel and then derives sortid from the converted
	 * Status. It returns null when the conversion throws one of the four caught exceptions, so
	 * callers must check for null. Other runtime exceptions pass through.
	 */
	public static ETaskInfo fromJson(String data) {
		JsonConvert<ETaskInfo> jconvert = new JsonConvert<ETaskInfo>();
		try {
			ETaskInfo model = jconvert.toModel(ETaskInfo.class, data);
			// Runs after conversion so that it sees the converted Status value.
			model.InitSortid();
			return model;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached only after one of the caught exceptions has been printed.
		return null;
	}

	public ETaskInfo(JSONObject json) {
		if (json != null) {
			try {
				serviceType = json.isNull("serviceType") ? 0 : json
						.getInt("serviceType");
				// orgID is the only id read as a long, matching its field type.
				orgID = json.isNull("orgID") ? 0 : json.getLong("orgID");
				PayIntegral = json.isNull("PayIntegral") ? 0 : json
						.getInt("PayIntegral");
				LYIntegral = json.isNull("LYIntegral") ? 0 : json
						.getInt("LYIntegral");
				// Float fields are read as strings and parsed with Float.valueOf, so both 12.5 and
				// "12.5" work. A non-numeric string throws NumberFormatException, which the
				// JSONException catch below does not handle.
				Total = json.isNull("Total") ? 0 : Float.valueOf(json
						.getString("Total"));
				// Read from key "discount", while the field's annotation names "userdiscount".
				discount = json.isNull("discount") ? 0 : Float.valueOf(json
						.getString("discount"));

				// Dates go through TimeHelper.strToDate only when the key is present; otherwise
				// the field stays null.
				AcceptTime = json.isNull("AcceptTime") ? null : TimeHelper
						.strToDate(json.getString("AcceptTime"));
				CellPhone = json.isNull("CellPhone") ? "" : json
						.getString("CellPhone");
				ColumnID = json.isNull("ColumnID") ? 0 : json
						.getInt("ColumnID");
				CompleteTime = json.isNull("CompleteTime") ? null : TimeHelper
						.strToDate(json.getString("CompleteTime"));
				ConfirmTime = json.isNull("ConfirmTime") ? null : TimeHelper
						.strToDate(json.getString("ConfirmTime"));
				Created = json.isNull("Created") ? null : TimeHelper
						.strToDate(json.getString("Created"));
				CurrentSubTask = json.isNull("CurrentSubTask") ? 0 : json
						.getInt("CurrentSubTask");
				Descriptions = json.isNull("Descriptions") ? "" : json
						.getString("Descriptions");
				Email = json.isNull("Email") ? "" : json.getString("Email");
				EstEarnings = json.isNull("EstEarnings") ? 0 : Float
						.valueOf(json.getString("EstEarnings"));
				FullName = json.isNull("FullName") ? "" : json
						.getString("FullName");
				Intro = json.isNull("Intro") ? "" : json.getString("Intro");
				LawFirmID = json.isNull("LawFirmID") ? 0 : json
						.getInt("LawFirmID");
				LawFirmName = json.isNull("LawFirmName") ? "" : json
						.getString("LawFirmName");
				LawTelephone = json.isNull("LawTelephone") ? "" : json
						.getString("LawTelephone");
				LFEarnings = json.isNull("LFEarnings") ? 0 : Float.valueOf(json
						.getString("LFEarnings"));
				LYEarnings = json.isNull("LYEarnings") ? 0 : Float.valueOf(json
						.getString("LYEarnings"));
				Name = json.isNull("Name") ? "" : json.getString("Name");
				NickName = json.isNull("NickName") ? "" : json
						.getString("NickName");
				OriginID = json.isNull("OriginID") ? 0 : json
						.getInt("OriginID");
				OwnerLawyerID = json.isNull("OwnerLawyerID") ? 0 : json
						.getInt("OwnerLawyerID");
				ParentID = json.isNull("ParentID") ? 0 : json.getInt("ParentID");
				Price = json.isNull("Price") ? 0 : Float.valueOf(json
						.getString("Price"));
				ProductID = json.isNull("ProductID") ? 0 : json
						.getInt("ProductID");
				QQ = json.isNull("QQ") ? "" : json.getString("QQ");
				Rating = json.isNull("Rating") ? 0 : Float.valueOf(json
						.getString("Rating"));
				Rating1 = json.isNull("Rating1") ? 0 : Float.valueOf(json
						.getString("Rating1"));
				Rating2 = json.isNull("Rating2") ? 0 : Float.valueOf(json
						.getString("Rating2"));
				Rating3 = json.isNull("Rating3") ? 0 : Float.valueOf(json
						.getString("Rating3"));
				Rating4 = json.isNull("Rating4") ? 0 : Float.valueOf(json
						.getString("Rating4"));
				Rating5 = json.isNull("Rating5") ? 0 : Float.valueOf(json
						.getString("Rating5"));

				RealName = json.isNull("RealName") ? "" : json
						.getString("RealName");
				Service1 = json.isNull("Service1") ? 0 : json
						.getInt("Service1");
				Service2 = json.isNull("Service2") ? 0 : json
						.getInt("Service2");
				Service3 = json.isNull("Service3") ? 0 : json
						.getInt("Service3");
				// Must be assigned before InitSortid runs at the end of this block.
				Status = json.isNull("Status") ? 0 : json.getInt("Status");
				TaskBeginTime = json.isNull("TaskBeginTime") ? null : TimeHelper
						.strToDate(json.getString("TaskBeginTime"));
				TaskID = json.isNull("TaskID") ? 0 : json.getInt("TaskID");
				TaskName = json.isNull("TaskName") ? "" : json
						.getString("TaskName");
				TaskType = json.isNull("TaskType") ? 0 : json
						.getInt("TaskType");
				Telephone = json.isNull("Telephone") ? "" : json
						.getString("Telephone");
				Updated = json.isNull("Updated") ? null : TimeHelper
						.strToDate(json.getString("Updated"));
				UserID = json.isNull("UserID") ? 0 : json.getInt("UserID");
				UserIP = json.isNull("UserIP") ? "" : json.getString("UserIP");
				OrderNum = json.isNull("OrderNum") ? "" : json
						.getString("OrderNum");
				PaymentType = json.isNull("PaymentType") ? 0 : json
						.getInt("PaymentType");

				SendTo = json.isNull("SendTo") ? 0 : json.getInt("SendTo");

				Kind = json.isNull("Kind") ? 0 : json.getInt("Kind");
				PushRegionID = json.isNull("PushRegionID") ? 0 : json
						.getInt("PushRegionID");

				freeTag = json.isNull("freeTag") ? 0 : json.getInt("freeTag");

				RatingRemark = json.isNull("RatingRemark") ? "" : json
						.getString("RatingRemark");

				// Runs only if every read above succeeded. After a JSONException, the fields not
				// yet reached keep their defaults and sortid stays 0.
				InitSortid();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads each column by name from the cursor's current row, so the query must include all of
	 * them. These include NewMsg, LastUpdated, sortid, orderType, CompanyName and Details, which
	 * the JSONObject constructor never sets. Any exception stops reading at that column, leaves
	 * later fields at their defaults, and is only printed.
	 */
	public ETaskInfo(Cursor c) {
		try {
			serviceType = c.getInt(c.getColumnIndex("serviceType"));
			// getLong matches the long field; getInt would cut off values above Integer.MAX_VALUE.
			orgID = c.getLong(c.getColumnIndex("orgID"));
			PayIntegral = c.getInt(c.getColumnIndex("PayIntegral"));
			LYIntegral = c.getInt(c.getColumnIndex("LYIntegral"));
			Total = c.getFloat(c.getColumnIndex("Total"));
			discount = c.getFloat(c.getColumnIndex("discount"));
			// Date columns are treated as epoch milliseconds, so a stored 0 becomes the 1970 epoch
			// Date rather than null, unlike the JSON path.
			AcceptTime = new Date(c.getLong(c.getColumnIndex("AcceptTime")));
			CellPhone = c.getString(c.getColumnIndex("CellPhone"));

			ColumnID = c.getInt(c.getColumnIndex("ColumnID"));
			NewMsg = c.getInt(c.getColumnIndex("NewMsg"));
			CompleteTime = new Date(c
					.getLong(c.getColumnIndex("CompleteTime")));
			ConfirmTime = new Date(c.getLong(c.getColumnIndex("ConfirmTime")));
			Created = new Date(c.getLong(c.getColumnIndex("Created")));
			CurrentSubTask = c.getInt(c.getColumnIndex("CurrentSubTask"));
			Descriptions = c.getString(c.getColumnIndex("Descriptions"));
			Email = c.getString(c.getColumnIndex("Email"));
			EstEarnings = c.getFloat(c.getColumnIndex("EstEarnings"));
			FullName = c.getString(c.getColumnIndex("FullName"));
			Intro = c.getString(c.getColumnIndex("Intro"));
			LawFirmID = c.getInt(c.getColumnIndex("LawFirmID"));
			LawFirmName = c.getString(c.getColumnIndex("LawFirmName"));
			LawTelephone = c.getString(c.getColumnIndex("LawTelephone"));
			LFEarnings = c.getFloat(c.getColumnIndex("LFEarnings"));
			LYEarnings = c.getFloat(c.getColumnIndex("LYEarnings"));
			Name = c.getString(c.getColumnIndex("Name"));
			NickName = c.getString(c.getColumnIndex("NickName"));
			OriginID = c.getInt(c.getColumnIndex("OriginID"));
			OwnerLawyerID = c.getInt(c.getColumnIndex("OwnerLawyerID"));
			ParentID = c.getInt(c.getColumnIndex("ParentID"));
			Price = c.getFloat(c.getColumnIndex("Price"));
			ProductID = c.getInt(c.getColumnIndex("ProductID"));
			QQ = c.getString(c.getColumnIndex("QQ"));
			Rating = c.getFloat(c.getColumnIndex("Rating"));
			Rating1 = c.getFloat(c.getColumnIndex("Rating1"));
			Rating2 = c.getFloat(c.getColumnIndex("Rating2"));
			Rating3 = c.getFloat(c.getColumnIndex("Rating3"));
			Rating4 = c.getFloat(c.getColumnIndex("Rating4"));
			Rating5 = c.getFloat(c.getColumnIndex("Rating5"));
			RealName = c.getString(c.getColumnIndex("RealName"));
			Service1 = c.getInt(c.getColumnIndex("Service1"));
			Service2 = c.getInt(c.getColumnIndex("Service2"));
			Service3 = c.getInt(c.getColumnIndex("Service3"));
			Status = c.getInt(c.getColumnIndex("Status"));
			// TaskBeginTime and LastUpdated go through TimeHelper.getDate rather than new Date.
			TaskBeginTime = TimeHelper.getDate(c.getLong(c
					.getColumnIndex("TaskBeginTime")));
			TaskID = c.getInt(c.getColumnIndex("TaskID"));
			TaskName = c.getString(c.getColumnIndex("TaskName"));
			TaskType = c.getInt(c.getColumnIndex("TaskType"));
			Telephone = c.getString(c.getColumnIndex("Telephone"));
			Updated = new Date(c.getLong(c.getColumnIndex("Updated")));
			UserID = c.getInt(c.getColumnIndex("UserID"));
			UserIP = c.getString(c.getColumnIndex("UserIP"));

			LastUpdated = TimeHelper.getDate(c.getLong(c
					.getColumnIndex("LastUpdated")));
			SendTo = c.getInt(c.getColumnIndex("SendTo"));
			Kind = c.getInt(c.getColumnIndex("Kind"));
			PushRegionID = c.getInt(c.getColumnIndex("PushRegionID"));
			// Takes the stored sort position as it is instead of recomputing it from Status. A row
			// saved with an outdated sortid keeps that value.
			sortid = c.getInt(c.getColumnIndex("sortid"));
			freeTag = c.getInt(c.getColumnIndex("freeTag"));

			orderType = c.getInt(c.getColumnIndex("orderType"));

			CompanyName = c.getString(c.getColumnIndex("CompanyName"));

			Details = c.getString(c.getColumnIndex("Details"));

			RatingRemark = c.getString(c.getColumnIndex("RatingRemark"));
			PaymentType = c.getInt(c.getColumnIndex("PaymentType"));
			OrderNum = c.getString(c.getColumnIndex("OrderNum"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@FieldInfo
	@JsonProperty("serviceType")
	public int serviceType;
	@FieldInfo
	public long orgID;
	@FieldInfo
	@JsonProperty("payIntegral")
	public int PayIntegral;
	@FieldInfo
	@JsonProperty("lyIntegral")
	public int LYIntegral;
	@FieldInfo
	@JsonProperty("total")
	public float Total;
	@FieldInfo
	@JsonProperty("userdiscount")
	public float discount;

	@FieldInfo
	@JsonProperty("acceptTime")
	public Date AcceptTime;
	@FieldInfo(Length = 50)
	@JsonProperty("cellPhone")
	public String CellPhone;
	@FieldInfo
	@JsonProperty("columnId")
	public int ColumnID;
	@FieldInfo
	public int NewMsg;
	@FieldInfo
	@JsonProperty("completeTime")
	public Date CompleteTime;
	@FieldInfo
	@JsonProperty("confirmTime")
	public Date ConfirmTime;
	@FieldInfo
	@JsonProperty("created")
	public Date Created;
	@FieldInfo
	@JsonProperty("currentSubTask")
	public int CurrentSubTask;
	@FieldInfo(Length = 500)
	@JsonProperty("descriptions")
	public String Descriptions;
	@FieldInfo(Length = 50)
	@JsonProperty("email")
	public String Email;
	@FieldInfo
	@JsonProperty("estEarnings")
	public float EstEarnings;
	@FieldInfo(Length = 50)
	@JsonProperty("ownerLawyer.realName")
	public String FullName;
	@FieldInfo(Length = 1000)
	@JsonProperty("intro")
	public String Intro;
	@FieldInfo
	@JsonProperty("ownerLawyer.ownerOrg.userBase.userid")
	public int LawFirmID;
	@FieldInfo(Length = 100)
	@JsonProperty("ownerLawyer.ownerOrg.orgName")
	public String LawFirmName;
	@FieldInfo(Length = 50)
	@JsonProperty("ownerLawyer.userBase.defTelephone")
	public String LawTelephone;
	@FieldInfo
	@JsonProperty("lfEarnings")
	public float LFEarnings;
	@FieldInfo
	@JsonProperty("lyEarnings")
	public float LYEarnings;
	@FieldInfo(Length = 50)
	public String Name;
	@FieldInfo(Length = 50)
	@JsonProperty("nickName")
	public String NickName;
	@FieldInfo
	public int OriginID;
	@FieldInfo
	@JsonProperty("ownerLawyer.userBase.userid")
	public int OwnerLawyerID;
	@FieldInfo
	@JsonProperty("parentId")
	public int ParentID;
	@FieldInfo
	@JsonProperty("price")
	public float Price;
	@FieldInfo
	@JsonProperty("productid")
	public int ProductID;
	@FieldInfo(Length = 50)
	@JsonProperty("qq")
	public String QQ;
	@FieldInfo
	@JsonProperty("rating")
	public float Rating;
	@FieldInfo
	@JsonProperty("rating1")
	public float Rating1;
	@FieldInfo
	@JsonProperty("rating2")
	public float Rating2;
	@FieldInfo
	@JsonProperty("rating3")
	public float Rating3;
	@FieldInfo
	@JsonProperty("rating4")
	public float Rating4;
	@FieldInfo
	@JsonProperty("rating5")
	public float Rating5;
	@FieldInfo(Length = 50)
	@JsonProperty("ownerUser.realName")
	public String RealName;
	@FieldInfo
	@JsonProperty("service1")
	public int Service1;
	@FieldInfo
	@JsonProperty("service2")
	public int Service2;
	@FieldInfo
	@JsonProperty("service3")
	public int Service3;
	/**
	 * Bit flags, of which InitSortid considers only 2 through 64. Changing Status after
	 * construction does not update sortid.
	 */
	@FieldInfo
	@JsonProperty("status")
	public int Status;
	@FieldInfo
	public Date TaskBeginTime;
	/**
	 * The only field in this class marked as primary key.
	 */
	@FieldInfo(IsPrimaryKey = FieldInfo.Boolean.TRUE)
	@JsonProperty("taskId")
	public int TaskID;
	@FieldInfo(Length = 50)
	@JsonProperty("taskName")
	public String TaskName;
	@FieldInfo
	@JsonProperty("taskType")
	public int TaskType;
	@FieldInfo(Length = 50)
	public String Telephone;
	@FieldInfo
	public Date Updated;
	@FieldInfo
	@JsonProperty(requestKey = "userid", value = "ownerUser.userid")
	public int UserID;
	@FieldInfo(Length = 50)
	public String UserIP;

	@FieldInfo
	public Date LastUpdated;
	@FieldInfo
	public int SendTo;
	@FieldInfo
	@JsonProperty("kind")
	public int Kind;
	@FieldInfo
	@JsonProperty("pushRegionId")
	public int PushRegionID;

	/**
	 * Holds 1 to 6 from Status, 99 when none of those flags is set, or 0 when it was never
	 * computed (default constructor or an interrupted JSON read).
	 */
	@FieldInfo
	public int sortid;

	@FieldInfo
	public int freeTag;

	public String ColumnName;

	public int Hits;

	public int LawyerNewMsg;
	public int UserNewMsg;

	public long Privilege;

	@FieldInfo
	public int orderType;

	@FieldInfo(Length = 200)
	public String CompanyName;
	@FieldInfo
	@JsonProperty("paymentType")
	public int PaymentType;
	@FieldInfo
	public String Details;
	@FieldInfo(Length = 50)
	@JsonProperty("orderNum")
	public String OrderNum;

	@FieldInfo(Length = 200)
	public String RatingRemark;

	public String CompanyRegionName;
}
