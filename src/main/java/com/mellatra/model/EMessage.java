package com.mellatra.model;

import org.json.JSONObject;

/**
 * Reply of the legacy server calls: Code 200 is success, SubCode and ItemID carry a new status or
 * id, Data a string (an URL, an id or a session).
 */
public class EMessage {
	public int Code;
	public String Message;
	public int SubCode;
	public String SubMessage;
	public String Data;
	public int ItemID;

	public EMessage() {
	}

	public EMessage(int code) {
		Code = code;
	}

	public EMessage(JSONObject json) {
		if (json != null) {
			Code = json.optInt("Code");
			Message = json.isNull("Message") ? "" : json.optString("Message");
			SubCode = json.optInt("SubCode");
			SubMessage = json.isNull("SubMessage") ? "" : json.optString("SubMessage");
			Data = json.isNull("Data") ? "" : json.optString("Data");
			ItemID = json.optInt("ItemID");
		}
	}
}
