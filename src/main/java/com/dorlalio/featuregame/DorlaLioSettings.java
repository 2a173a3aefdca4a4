/*
 * Builds and caches, once per process, a protobuf request describing the device and host app:
 * IMEI, Wi‑Fi MAC, device and model names, package name and the Android platform type. getInstance
 * creates the single instance on its first call and fills the request. Later calls return that
 * same instance whatever context they pass. FeatureView reads mPackageName for resource lookups
 * and passes getRequest() to FetchManager.connect.
 */
package com.dorlalio.featuregame;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

public class DorlaLioSettings {
	/**
	 * Context from the first getInstance call, kept for the life of the process through the static
	 * instance and used for the system-service lookups below.
	 */
	Context mContext;
	private static DorlaLioSettings mInstance = null;
	
	String mMacAddress = null;
	public String mPackageName = null;
	public String appid = null;
	boolean mIsDebug = false;
	Featuregame.FeatrueGameRequest request = null;
	
	private DorlaLioSettings(Context context) {
		mContext = context;
	}
	
	/**
	 * The first call's context must be an Activity because it is cast below. Any later call
	 * ignores its context and returns the existing instance.
	 */
	public static DorlaLioSettings getInstance(Context context) {
		if ( mInstance == null ) {
			mInstance = new DorlaLioSettings(context);
			
	        Featuregame.FeatrueGameRequest.Builder builder = Featuregame.FeatrueGameRequest
			.newBuilder();
			
			// Each identifier is set only when non-null, so a missing value is left out of the
			// request instead of being passed to the builder.
			String id = mInstance.getImei();
			if (id != null) {
				builder.setImei(id);
			}
			
		    String macAddress = mInstance.getMacAddress();
			if (macAddress != null) {
				builder.setMac(macAddress);
			}
			
			builder.setDevice(Build.DEVICE);
			builder.setPackagename(context.getPackageName());
			builder.setModel(Build.MODEL);
			builder.setPlatformtype(Featuregame.FeatrueGameRequest.PlatformType.PM_ANDROID);
			
			Featuregame.FeatrueGameRequest req = builder.build();
		           
		    DisplayMetrics dm = new DisplayMetrics();
		    // Throws ClassCastException when the first caller passes a non-Activity context, and
		    // then no instance is left half-built with a request.
		    Activity fromActivity = (Activity)context;
		    fromActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		    
		    // The request is built once here, so device changes after the first call never reach
		    // it.
		    mInstance.setRequest(req);
			mInstance.mPackageName = context.getPackageName();
			mInstance.mIsDebug = false;	/*  debug set to normal */
		}
		
		return mInstance;
	}
	
	/**
	 * Reads the MAC of the current Wi‑Fi connection. Both missing connection info and an empty
	 * address come back as null, so callers need only a null check.
	 */
	public String getMacAddress() {
		WifiManager wifiManager = (WifiManager) mInstance.mContext.getSystemService(Context.WIFI_SERVICE);
		
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		
		String address = null;
		if ( wifiInfo == null ) {
			address = null;
		} else {
			address = wifiInfo.getMacAddress();
		}
		
		if (address == null || address.length() == 0) {
			address = null;
		}
		
		return address;
	}
	
	/**
	 * Returns whatever TelephonyManager reports, which may be null.
	 */
	private String getImei() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String id = tm.getDeviceId();
		
		return id;
	}
	
	private void setRequest(Featuregame.FeatrueGameRequest request) {
		this.request = request;
	}
	
	public Featuregame.FeatrueGameRequest getRequest() {
		return request;
	}

}
