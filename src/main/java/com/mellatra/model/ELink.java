package com.mellatra.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A menu entry. The text form is JSON-like, e.g. {ID=1,Title="..",Icon=123,NeedLogin=true}; Icon,
 * Background, Color and Layout are resource ids.
 */
public class ELink {
	public int ID;
	public String Title;
	public String SubText;
	public String Tips;
	public String Url;
	public int Icon;
	public String IconUrl;
	public int Background;
	public String BackgroundUrl;
	public int Color;
	public int Height;
	public int Layout;
	public boolean NeedLogin;
	public boolean Spacing;
	public Class<?> Activity;

	public ELink(int id, String title, int icon, int layout) {
		ID = id;
		Title = title;
		Icon = icon;
		Layout = layout;
	}

	public ELink(String json) {
		try {
			JSONObject j = new JSONObject(json);
			ID = j.optInt("ID");
			Title = j.optString("Title");
			SubText = j.optString("SubText");
			Tips = j.optString("Tips");
			Url = j.optString("Url");
			Icon = j.optInt("Icon");
			IconUrl = j.optString("IconUrl");
			Background = j.optInt("Background");
			BackgroundUrl = j.optString("BackgroundUrl");
			Color = j.optInt("Color");
			Height = j.optInt("Height");
			Layout = j.optInt("Layout");
			NeedLogin = j.optBoolean("NeedLogin");
			Spacing = j.optBoolean("Spacing");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ELink setActivity(Class<?> activity) {
		Activity = activity;
		return this;
	}

	public boolean isSpacing() {
		return Spacing;
	}
}
