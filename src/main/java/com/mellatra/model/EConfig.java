/*
 * Holds one record of the Configs table, whose ConfData text is a JSON document parsed lazily on
 * first access and cached in a private field. The typed getters take either a single name or a
 * parent plus a name, and pass the parsed object to JsonUtils. All of them except the one-argument
 * getString first confirm that ConfData parsed, and throw a JSONException if it did not. The JSON
 * constructor leaves missing dates null, while cursor-read dates are always set.
 */
package com.mellatra.model;

import android.database.Cursor;

import com.mellatra.idal.FieldInfo;
import com.mellatra.idal.TableInfo;
import com.mellatra.utils.JsonUtils;
import com.mellatra.utils.TimeHelper;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

@TableInfo("Configs")
public class EConfig {
	@FieldInfo
	public String ConfData;

	@FieldInfo(IsPrimaryKey=FieldInfo.Boolean.TRUE)
	public int ConfID;
	@FieldInfo(Length=50)
	public String ConfKey;

	@FieldInfo
	public Date Created;
	@FieldInfo(Length=50)
	public String MD5Sum;
	@FieldInfo
	public Date Updated;
	@FieldInfo(Length=50)
	public String Version;
	
	/**
	 * Filled by getJSONObject and never cleared, so changing ConfData after the first successful
	 * parse does not affect the getters.
	 */
	private JSONObject json;
	public EConfig(){
		
	}
	/**
	 * A null argument leaves every field at its default; absent keys give "" for text, 0 for
	 * ConfID and null for dates.
	 */
	public EConfig(JSONObject json) {
		if (json != null) {
			try {

				this.ConfData = json.isNull("ConfData")?"":json.getString("ConfData");
				this.ConfID = json.isNull("ConfID")?0:json.getInt("ConfID");
				this.ConfKey = json.isNull("ConfKey")?"":json.getString("ConfKey");
				this.Created = json.isNull("Created")?null:TimeHelper.strToDate(json.getString("Created"));
				this.MD5Sum = json.isNull("MD5Sum")?"":json.getString("MD5Sum");
				this.Updated = json.isNull("Updated")?null:TimeHelper.strToDate(json.getString("Updated"));
				this.Version = json.isNull("Version")?"":json.getString("Version");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public EConfig(Cursor cursor){
		try {
			this.ConfData = cursor.getString(cursor.getColumnIndex("ConfData"));
			this.ConfID = cursor.getInt(cursor.getColumnIndex("ConfID"));
			this.ConfKey = cursor.getString(cursor.getColumnIndex("ConfKey"));
			// Dates are stored as millisecond counts. Any failure while reading the cursor is
			// logged and leaves the remaining fields unset.
			this.Created =  new Date(cursor.getLong(cursor.getColumnIndex("Created")));
			this.MD5Sum = cursor.getString(cursor.getColumnIndex("MD5Sum"));
			this.Updated = new Date(  cursor.getLong(cursor.getColumnIndex("Updated")));
			this.Version = cursor.getString(cursor.getColumnIndex("Version"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	public JSONObject getJSONObject() {
		// A successful parse is kept for later calls. Text that is not valid JSON is logged and
		// leaves json null, so the next call parses again.
		if(json == null){
			try {
				json = new JSONObject(ConfData);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	public String getString(String name) throws JSONException {
		getJSONObject();
		return JsonUtils.getString(json, name);

	}

	public String getString(String parent, String name) throws JSONException {
		requireJSONObject();
		return JsonUtils.getString(json, parent, name);
	}

	public Integer getInt(String name) throws JSONException {
		requireJSONObject();
		return JsonUtils.getInt(json, name);
	}

	public Integer getInt(String parent, String name) throws JSONException {
		requireJSONObject();
		return JsonUtils.getInt(json, parent, name);
	}
	
	public boolean getBoolean(String parent, String name) throws JSONException {
		requireJSONObject();
		return JsonUtils.getBoolean(json, parent, name);
	}
	
	public boolean getBoolean(String path) throws JSONException {
		requireJSONObject();
		return JsonUtils.getBoolean(json, path);
	}
	public long getLong(String path) throws JSONException {
		requireJSONObject();
		return JsonUtils.getLong(json, path);
	}

	public long getLong(String parent, String name) throws JSONException {
		requireJSONObject();
		return JsonUtils.getLong(json, parent, name);
	}
	
	public float getFloat(String path) throws JSONException {
		requireJSONObject();
		return JsonUtils.getFloat(json, path);
	}

	public float getFloat(String parent, String name) throws JSONException {
		requireJSONObject();
		return JsonUtils.getFloat(json, parent, name);
	}
	
	public Object get(String name) throws JSONException {
		requireJSONObject();
		return json.get(name);
	}

	/**
	 * Forces the lazy parse and turns a failed one into a JSONException with a fixed message, so
	 * the getters never pass a null object on.
	 */
	private void requireJSONObject() throws JSONException {
		if (getJSONObject() == null) {
			throw new JSONException("ConfData is not valid JSON");
		}
	}
	
}
