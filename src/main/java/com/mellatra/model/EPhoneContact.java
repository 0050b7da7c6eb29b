package com.mellatra.model;

import org.json.JSONObject;

/**
 * A phone book entry. Status: 1 registered, 2 not registered, 3 already a friend.
 */
public class EPhoneContact implements Comparable<EPhoneContact> {
	public String CellPhone;
	public String Name;
	public int Status;
	public int UserID;

	public EPhoneContact() {
	}

	public EPhoneContact(JSONObject json) {
		if (json != null) {
			CellPhone = json.isNull("CellPhone") ? "" : json.optString("CellPhone");
			Status = json.optInt("Status");
			UserID = json.optInt("UserID");
		}
	}

	@Override
	public int compareTo(EPhoneContact another) {
		return Status != another.Status ? Status - another.Status
				: String.valueOf(Name).compareTo(String.valueOf(another.Name));
	}
}
