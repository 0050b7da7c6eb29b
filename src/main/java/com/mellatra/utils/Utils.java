/*
 * Saves and reads a guest user id in the given SharedPreferences, returning 0 when none is stored
 * or the preferences are null.
 */
package com.mellatra.utils;

import android.content.SharedPreferences;

public class Utils {
	
	public static void saveGuestUserId(SharedPreferences sp,int id){
		if(sp!=null)
			sp.edit().putInt("guest_user_id", id).commit();
	}
	
	public static int getGuestUserId(SharedPreferences sp){
		if(sp != null)
			return sp.getInt("guest_user_id", 0);
		return 0;
	}
}
