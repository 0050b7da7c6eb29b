/*
 * Holds one chat message as a row of the ChatMessage table, built from a JSON object or a database
 * cursor and sortable by creation time. The annotated fields are mapped to columns and JSON paths.
 * Icon, IsFirstMsg, NewMsg and IsLongText carry no @FieldInfo, and the cursor constructor never
 * reads them. The JSON constructor reads capitalised keys such as Body and MessageID and falls
 * back to empty strings and zeros. The cursor constructor copies the stored columns directly.
 */
package com.mellatra.model;

import android.database.Cursor;
import android.text.TextUtils;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.JsonProperty;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.TimeHelper;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** 表的名称：ChatMessage */
@TableInfo("ChatMessage")
public class EChatMessage implements Comparable<EChatMessage>,Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Icon, IsFirstMsg and NewMsg are set only by callers; neither constructor touches them.
	 */
	public int Icon;
	public boolean IsFirstMsg;
	public int NewMsg;
	@JsonProperty("body")
	@FieldInfo(Length=5000)
	public String Body;
	@JsonProperty("created")
	@FieldInfo
	public Date Created;
	@JsonProperty(value="fromUser.userid",requestKey="fromuserid")
	@FieldInfo
	public int FromUserID;
	@JsonProperty(value="fromUser.nickName")
	@FieldInfo(Length=50)
	public String FromUserName;
	@JsonProperty("groupID")
	@FieldInfo
	public int GroupID;
	@JsonProperty("id")
	@FieldInfo(IsPrimaryKey=FieldInfo.Boolean.TRUE)
	public long MessageID;
	@JsonProperty("msgid")
	@FieldInfo
	public long MsgID;
	@JsonProperty("msgType")
	@FieldInfo
	public int MsgType;
	@JsonProperty(value="status")
	@FieldInfo
	public int Status;
	@JsonProperty(value="toUser.userid",requestKey="touserid")
	@FieldInfo
	public int ToUserID;
	@JsonProperty(value="toUser.nickName")
	@FieldInfo(Length=50)
	public String ToUserName;
	@JsonProperty("filePath")
	@FieldInfo(Length=200)
	public String FilePath;
	//文件的服务器端ID
	@JsonProperty("fileKey")
	@FieldInfo(Length=50)
	public String FileKey;
	@JsonProperty("dataType")
	@FieldInfo
	public int DataType;
	@JsonProperty("title")
	@FieldInfo(Length=50)
	public String Title;
	@JsonProperty("itemID")
	@FieldInfo
	public int ItemID;
	@JsonProperty("data")
	@FieldInfo
	public JSONObject Data;//json格式
	
	public boolean IsLongText;
	public EChatMessage(){
		
	}
	public EChatMessage(JSONObject json){
		try {
			// A key that is absent or JSON null yields "" or 0. A JSONException on any key skips
			// every later assignment, so those fields keep their defaults.
			this.Body = json.isNull("Body")?"":json.getString("Body");
			this.FilePath = json.isNull("FilePath")?"":json.getString("FilePath");
			this.FromUserID = json.isNull("FromUserID")? 0:json.getInt("FromUserID");
			DataType = json.isNull("DataType")?0:json.getInt("DataType");
			this.FromUserName =json.isNull("FromUserName")?"":json.getString("FromUserName");
			this.GroupID = json.isNull("GroupID")? 0:json.getInt("GroupID");
			this.MessageID = json.isNull("MessageID")? 0:json.getLong("MessageID");
			this.MsgID = json.isNull("MsgID")? 0: json.getLong("MsgID");
			this.MsgType = json.isNull("MsgType")? 0 : json.getInt("MsgType");
			this.Status = json.isNull("Status")? 0:  json.getInt("Status");
			this.ToUserID = json.isNull("ToUserID") ? 0 : json.getInt("ToUserID");
			this.ToUserName = json.isNull("ToUserName")? "" : json.getString("ToUserName");
			this.ItemID = json.isNull("ItemID")? 0 : json.getInt("ItemID");
			FileKey = json.isNull("FileKey")?"":json.getString("FileKey");
			// Created stays null when the key is missing; otherwise its text is converted by
			// TimeHelper.strToDate.
			if(!json.isNull("Created"))
				this.Created = TimeHelper.strToDate(json.getString("Created"));
			// IsLongText is filled only here, from the key LongText, and stays false otherwise.
			if(!json.isNull("LongText")){
				this.IsLongText = json.getBoolean("LongText");
			}
			Title = json.isNull("Title")?"":json.getString("Title");
			// A nested object is taken as is. A string is parsed only if it is non-empty and not
			// the literal text "" or null, so {"Data":"null"} leaves Data null. Data comes last,
			// so a parse failure here leaves every other field already set.
			if(!json.isNull("Data")){
				if(json.get("Data") instanceof JSONObject){
					Data =json.getJSONObject("Data");
				}else{
					if(!TextUtils.isEmpty(json.getString("Data")))
					if(!json.getString("Data").equals("\"\"")&&!json.getString("Data").equals("null")){
						String tmp = json.getString("Data");
						Data = new JSONObject(tmp);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public EChatMessage(Cursor cursor){
		Body = cursor.getString(cursor.getColumnIndex("Body"));
		// Created is rebuilt from a millisecond count, so this path always yields a non-null Date,
		// unlike the JSON path.
		Created = new Date(cursor.getLong(cursor.getColumnIndex("Created")));
		FromUserID = cursor.getInt(cursor.getColumnIndex("FromUserID"));
		FromUserName = cursor.getString(cursor.getColumnIndex("FromUserName"));
		GroupID = cursor.getInt(cursor.getColumnIndex("GroupID"));
		MessageID = cursor.getLong(cursor.getColumnIndex("MessageID"));
		MsgID = cursor.getLong(cursor.getColumnIndex("MsgID")) ;
		MsgType = cursor.getInt(cursor.getColumnIndex("MsgType"));
		Status = cursor.getInt(cursor.getColumnIndex("Status"));
		ToUserID = cursor.getInt(cursor.getColumnIndex("ToUserID"));
		ToUserName = cursor.getString(cursor.getColumnIndex("ToUserName"));
		FilePath = cursor.getString(cursor.getColumnIndex("FilePath"));
		FileKey = cursor.getString(cursor.getColumnIndex("FileKey"));
		DataType = cursor.getInt(cursor.getColumnIndex("DataType"));
		Title = cursor.getString(cursor.getColumnIndex("Title"));
		ItemID = cursor.getInt(cursor.getColumnIndex("ItemID"));
		String tmp = cursor.getString(cursor.getColumnIndex("Data"));
		// An empty or null column leaves Data null, and text that fails to parse is logged and
		// also leaves it null.
		if(!TextUtils.isEmpty(tmp)){
			try {
				Data = new JSONObject(tmp);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	public int getIcon() {
		return Icon;
	}

	public void setIcon(int icon) {
		this.Icon = icon;
	}

	public int getMsgType() {
		return MsgType;
	}

	public void setMsgType(int msgtype) {
		this.MsgType = msgtype;
	}

	public int getToUserID() {
		return ToUserID;
	}

	public void setToUserID(int touserid) {
		this.ToUserID = touserid;
	}

	public int getFromUserID() {
		return FromUserID;
	}

	public void setFromUserID(int fromuserid) {
		this.FromUserID = fromuserid;
	}

	public String getToUserName() {
		return ToUserName;
	}

	public void setToUserName(String toUserName) {
		this.ToUserName = toUserName;
	}

	public String getFromUserName() {
		return FromUserName;
	}

	public void setFromUserName(String FromUserName) {
		this.FromUserName = FromUserName;
	}

	public int getGroupID() {
		return GroupID;
	}

	public void setGroupID(int groupID) {
		this.GroupID = groupID;
	}

	public String getBody() {
		return Body;
	}

	public void setBody(String body) {
		this.Body = body;
	}

	public Date getCreated() {
		return Created;
	}

	public void setCreated(Date created) {
		this.Created = created;
	}
	@Override
	public int compareTo(EChatMessage another) {
		// Orders by Created, oldest first: a message 1,500 ms older gives -1500. A null Created
		// sorts before any date, and a gap wider than int range (2,147,483,647 ms, about 24.8 days)
		// is clamped to the int limit.
		int ret =0;
		// Any exception, for example when another itself is null, is logged and the pair compares
		// as 0.
		try{
			if(Created==null||another.Created==null){
				// One missing date gives 0-1 = -1 or 1-0 = 1; both missing gives 0-0, so the two
				// compare equal.
				ret = (Created==null?0:1)-(another.Created==null?0:1);
			}else{
				long x = Created.getTime()-another.Created.getTime();
				ret = (int)Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, x));
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
	}
}
