/*
 * Holds the SDK-wide constants: version numbers, log tags, the ad server and error reporting
 * hosts, preference keys, size limits and the permission list. It also holds the lock around ad
 * HTTP requests and the event names passed to the SDK event dispatcher. Every field is final
 * except USE_RESOURCE_ASSETS, a public global flag.
 */
package com.velrolia.android.sdk;

import android.Manifest;

public class Constants {
    public static final int VERSION_NUMBER = 36;
	public static final int ADSDK_API = 6;
	
	// logging tags
	public static final String LOG_TAG = "AdSDK";
	public static final String LOG_TAG_CONSOLE = "AdSDKConsoleLog";
	
	public static final String ADSERVER_SCHEME = "https";
	public static final String ADSERVER_HOSTNAME = "adsdk.adserver.example";
	
	// local web server port
	public static final int LOCAL_SERVER_PORT = 54321;
	/**
	 * Not final and not initialised, so it is false until set at runtime.
	 */
	public static boolean USE_RESOURCE_ASSETS;
	
	// prefs
	public static final String PREFS = "adition.sdk.prefs";
	public static final String PREF_HTTPD_PORT = "ADSDK_PORT";
	
	// interval and limits
	public static final int MAX_PROFILE_TARGETING_KEYS = 100;
	public static final int MAX_PROFILE_TARGETING_CHARACTERS = 12000;
	static final int LOC_INTERVAL = 1000;
	
	// Permissions To Be Checked
	
	static final String[] POSSIBLE_PERMISSIONS = new String[]{
		Manifest.permission.INTERNET, 
		Manifest.permission.ACCESS_NETWORK_STATE,
		Manifest.permission.CALL_PHONE,
		Manifest.permission.CAMERA,
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.SEND_SMS, 
		Manifest.permission.WRITE_EXTERNAL_STORAGE};
	
	// locks
	static final Object HTTP_LOCK = new Object();
	
	// Error Reporting URL
	static final String ERROR_REPORTING_URL = "https://diag.adserver.example";
	public static final String PREF_ERROR_REPORT_LEVEL = "ADSDK_REPORT_LEVEL";
	
	/**
	 * Event names are sent as plain strings; for example AdRequestTask fires banner_received or
	 * no_banner after each request.
	 */
	public static final String EVENT_BANNER_RECEIVED = "banner_received";
	public static final String EVENT_NO_BANNER = "no_banner";
	public static final String EVENT_AD_SHOW = "ad_show";
	public static final String EVENT_AD_CLOSE = "ad_close";
	public static final String EVENT_AD_EXPAND = "ad_expand";
	public static final String EVENT_AD_RESIZE = "ad_resize";	
	public static final String EVENT_DOM_LOADED = "dom_loaded";
	public static final String EVENT_REQUEST_ERROR = "request_error";
}
