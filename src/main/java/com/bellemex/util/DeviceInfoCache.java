/*
 * Gathers device, locale, carrier, screen and network facts once and holds them as strings behind
 * getters. Build-based values are set by field initializers and the rest by the constructor from
 * the given Context, so every value is a snapshot from construction that is never refreshed.
 * Unresolvable values stay null, except the identifier, which falls back to "0".
 */
package com.bellemex.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * A cache for deviceInfo. 
 */
public class DeviceInfoCache {
	/**
	 * These four need no Context, so they are resolved from Build or a constant before the
	 * constructor body runs.
	 */
	private String deviceManufacturer = resolveDeviceManufacturer();
	private String deviceModel = resolveDeviceModel();
	private String deviceOSPlatform = resolveDeviceOSPlatform();
	private String deviceVersion = resolveDeviceVersion();
	private String uuid;
	private String deviceLocale;
	private String operator;
	private String countryCode;
	private String screenWidth;
	private String screenHeight;
	private String connectionType;	
	
	/**
	 * Each value is read only once here. A later network switch, locale change or rotation shows
	 * only in a newly built cache.
	 */
	public DeviceInfoCache(Context context){
		uuid = resolveUuid(context);
		deviceLocale = resolveDeviceLocale();
		operator = resolveOperator(context);
		countryCode = resolveCountryCode(context);
		screenWidth = resolveScreenWidth(context);
		screenHeight = resolveScreenHeight(context);
		connectionType = resolveConnectionType(context);		
	}

	public String getDeviceManufacturer() {
		return deviceManufacturer;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceOSPlatform() {
		return deviceOSPlatform;
	}

	public String getDeviceVersion() {
		return deviceVersion;
	}

	public String getUuid() {
		return uuid;
	}

	public String getDeviceLocale() {
		return deviceLocale;
	}

	public String getOperator() {
		return operator;
	}

	public String getCountryCode() {
		return countryCode;
	}

	public String getScreenWidth() {
		return screenWidth;
	}

	public String getScreenHeight() {
		return screenHeight;
	}

	public String getConnectionType() {
		return connectionType;
	}

	private static String resolveDeviceManufacturer() {
    	return Build.MANUFACTURER;
	}
    
    private static String resolveDeviceModel() {
    	return Build.MODEL;
	}
    
    private static String resolveDeviceOSPlatform() {
    	return "Android";
	}
    
    private static String resolveDeviceVersion() {
    	return Build.VERSION.RELEASE;
	}

	private static String resolveUuid(Context context) {
    	// ANDROID_ID can come back null; "0" is used then, so getUuid never returns null.
    	String str = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    	if(str == null)
    		str = "0";
    	return str;
	}
    
    private static String resolveDeviceLocale() {
    	String str = null;
    	Locale locale = Locale.getDefault();
    	if(locale != null){
    		// Joins language and country and lowercases the result, so en and US give "en-us".
    		// With no country set, the result ends in a bare hyphen, as in "en-".
    		str = locale.getLanguage()+"-"+locale.getCountry();
	        str = str.toLowerCase();
	    }
    	return str;
	}
    
	private static String resolveOperator(Context context) {
		String str = null;
		TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
        	String simOperator = telephonyManager.getSimOperator();
        	// Operator strings begin with the three-digit mobile country code, so only the rest is
        	// kept as the network code, e.g. "12345" gives "45". More than three characters are
        	// required, so a three-character SIM value falls through to the network operator.
        	if(simOperator != null && simOperator.length() > 3) {
        		str = simOperator.substring(3);
        	} else {
        		String networkOperator = telephonyManager.getNetworkOperator();
        		if(networkOperator != null && networkOperator.length() > 3) {
        			str = networkOperator.substring(3);
        		}
        	}
        }
		return str;
	}
	
    private static String resolveCountryCode(Context context) {
    	String str = null;
    	TelephonyManager telephonyManager =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null)
        {
        	String simOperator = telephonyManager.getSimOperator();
        	// Keeps the leading three characters, the mobile country code, e.g. "12345" gives
        	// "123". Unlike the operator, exactly three characters are enough here.
        	if(simOperator != null && simOperator.length() >= 3) {
        		str = simOperator.substring(0, 3);
        	} else {
        		String networkOperator = telephonyManager.getNetworkOperator();
        		if(networkOperator != null && networkOperator.length() >= 3) {
        			str = networkOperator.substring(0, 3);
        		}
        	}
        }
        return str;
	}
	
    private static String resolveScreenWidth(Context context) {
    	// Pixel counts become decimal strings, e.g. 1080 gives "1080".
    	return String.valueOf(context.getResources().getDisplayMetrics().widthPixels);
	}
    
    private static String resolveScreenHeight(Context context) {
    	return String.valueOf(context.getResources().getDisplayMetrics().heightPixels);
	}
	
    private static String resolveConnectionType(Context context) {
    	String str = null;
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager != null){
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if(activeNetworkInfo != null){
                // Only Wi-Fi is reported as "wifi". Every other active network type maps to
                // "wwan", and no active network leaves null.
                if(activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI){
                	str = "wifi";
                }else{
                	str = "wwan";
                }
            }
        }
        return str;
	}
}
