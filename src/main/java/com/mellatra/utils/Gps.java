/*
 * Reads the last known GPS fix, converts coordinates and reverse-geocodes them through a map web
 * service, and passes LocationListener events on to a caller-supplied OnGpsLocationListener. The
 * constructor stores the context and that listener. The inner GpsLocationListener relays each
 * callback to it, and getLocation() fetches the system LocationManager on every call.
 */
package com.mellatra.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Gps
{
	private Context context;
	private LocationManager GpsManager;
	private OnGpsLocationListener GpsLocationListener;
	
	public Gps(Context context, OnGpsLocationListener GpsLocationListener)
	{
		this.context = context;
		this.GpsLocationListener = GpsLocationListener;
	}
	
	public static String getLocation(Location location)
	{
		// Longitude is sent as x and latitude as y; the reply's x and y come back Base64-encoded
		// and are decoded before the second request.
		String tmp = HttpHelper.GetString(String.format("https://api.map.baidu.com/ag/coord/convert?from=0&to=4&x=%1$s&y=%2$s", String.valueOf(location.getLongitude()), String.valueOf(location.getLatitude())));
		String x = "";
		String y = "";
		try {
			JSONObject json = new JSONObject(tmp);
			x = new String(Base64.decode(json.getString("x")));
			y = new String(Base64.decode(json.getString("y")));
		} catch (JSONException e) {
			e.printStackTrace();
			// Null only when the first reply lacks valid JSON with both fields; otherwise the
			// second response is returned as a raw string.
			return null;
		}
		// location takes the decoded y first, then x, that is latitude then longitude.
		return HttpHelper.GetString(String.format("https://api.map.baidu.com/geocoder?output=json&location=%1$s,%2$s&key=APP_KEY", y, x));
	}
	
	public Location getLocation()
	{
		// 获得LocationManager引用
		GpsManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

		// 用来获得已经存在的GPS信息
		Location location = GpsManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		// Null when no GPS fix is cached; this call does not ask for a new one.
		if (location != null) {
			Helper.Debug("Gps", "Accuracy : " + location.getAccuracy() + "\nAltitude : " + location.getAltitude() + "\nBearing : " + location.getBearing() + "\nSpeed : " + location.getSpeed() + "\nLatitude ：" + location.getLatitude() + "\nLongitude : " + location.getLongitude() + "\nTime : " + location.getTime());
		}
		return location;
	}
	
	/**
	 * Each event is passed on unchanged, and dropped when no listener was given.
	 */
	public class GpsLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			// 位置改变
			if (GpsLocationListener != null)
				GpsLocationListener.onLocationChanged(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			if (GpsLocationListener != null)
				GpsLocationListener.onProviderDisabled(provider);
		}

		@Override
		public void onProviderEnabled(String provider) {
			if (GpsLocationListener != null)
				GpsLocationListener.onProviderEnabled(provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (GpsLocationListener != null)
				GpsLocationListener.onStatusChanged(provider, status, extras);
		}
	}
	
	public interface OnGpsLocationListener {
		public void onLocationChanged(Location location);
		public void onStatusChanged(String provider, int status, Bundle extras);
		public void onProviderEnabled(String provider);
		public void onProviderDisabled(String provider);
	}
}
