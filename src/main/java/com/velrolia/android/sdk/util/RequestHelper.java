package com.velrolia.android.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * This helper class is able to generate the parameters for the ad request
 * 
 */
public class RequestHelper {
	/**
	 * Determines the apiset bitmask
	 * 
	 * @param c
	 *            the context
	 * @return the apiset, bitmask:
	 *         <ul>
	 *         <li>0x1 always set</li>
	 *         <li>0x2 Phone</li>
	 *         <li>0x4 Gyroscope</li>
	 *         <li>0x8 Compass</li>
	 *         <li>0x10 GPS</li>
	 *         <li>0x20 Email</li>
	 *         <li>0x40 Phone</li>
	 *         <li>0x80 API level 14 or higher</li>
	 *         </ul>
	 */
	private static int getApiset(Context c) {
		// Bit 0x1 is always set, so the result is at least 1. For example, a phone with GPS on API
		// 14 or higher gives 1|2|16|64|128 = 211, because hasPhoneAbility sets both 0x2 and 0x40.
		int apiset = 1;

		if (RequestHelper.hasPhoneAbility(c)) {
			apiset |= 2;
		}

		if (FeatureHelper.hasSystemFeature(c, PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
			apiset |= 4;
		}

		if (FeatureHelper.hasSystemFeature(c, PackageManager.FEATURE_SENSOR_COMPASS)) {
			apiset |= 8;
		}

		if (FeatureHelper.hasGPS(c)) {
			apiset |= 16;
		}

		if (RequestHelper.hasEmailAbility(c)) {
			apiset |= 32;
		}

		if (RequestHelper.hasPhoneAbility(c)) {
			apiset |= 64;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			apiset |= 128;
		}

		return apiset;
	}

	/**
	 * Generates the MP parameter
	 * 
	 * @param c
	 *            the context
	 * @param maxw
	 *            the max width, -1 if not set
	 * @param maxh
	 *            the max height, -1 if not set
	 * @param trackid
	 *            the trackid
	 * @param lang
	 *            the language
	 * @return the mp parameter
	 */
	public static String getMP(Context c, int maxw, int maxh, String trackid, String lang) {
		// The result is positional, because createCommaSeparetedString drops the keys. The
		// LinkedHashMap insertion order is therefore the field order the server reads, and puts
		// must not be reordered.
		LinkedHashMap<String, String> mp = new LinkedHashMap<String, String>();

		/* SDK version */
		mp.put("sdkvers", String.valueOf(36));
		/* API level */
		mp.put("apilev", String.valueOf(2));
		/* OS */
		mp.put("osname", "Android");
		/* OS version */
		mp.put("osvers", android.os.Build.VERSION.RELEASE);
		/* Device */
		mp.put("dmodel", android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
		/* Class (Density) */
		mp.put("dclass", getDpiName(c));
		/* Language */
		mp.put("lang", lang);
		/* App Name */
		mp.put("appname", RequestHelper.getApplicationName(c));
		/* Tracking ID */
		mp.put("trackid", trackid);

		// A width or height of 0 or less, including -1 for "not set", leaves the field out
		// entirely. Every later field, such as apiset, then moves one position left.
		if (maxw > 0) {
			/* Max Width */
			mp.put("maxw", String.valueOf(maxw));
		}
		if (maxh > 0) {
			/* Max Height */
			mp.put("maxh", String.valueOf(maxh));
		}
		/* APISET */
		mp.put("apiset", String.valueOf(RequestHelper.getApiset(c)));

		return createCommaSeparetedString(mp);
	}

	/**
	 * Generates the GPS parameter
	 * 
	 * @param c
	 *            the context
	 * @return the gps parameter
	 */
	@SuppressWarnings("nls")
    public static String getGPS(Context c) {
		// All five fields are always present, in the order lat, lon, hac, alt, vac. With no known
		// location each is empty, so the result is ",,,,".
		LinkedHashMap<String, String> gps = new LinkedHashMap<String, String>();

		String gpslon = "";
		String gpslat = "";
		String gpshac = "";
		String gpsalt = "";
		String gpsvac = "";

		if (FeatureHelper.hasGPS(c)) {
			LocationManager lm = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);

			if (lm != null) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				// An enabled provider that meets fine accuracy is tried first, then any provider,
				// even a disabled one. Only the last known location is read, and no new fix is
				// requested.
				String provider = lm.getBestProvider(criteria, true);
				if (provider == null) {
					provider = lm.getBestProvider(criteria, false);
				}

				if (provider != null) {
					Location l = lm.getLastKnownLocation(provider);

					if (l != null) {
						gpslon = String.valueOf(l.getLongitude());
						gpslat = String.valueOf(l.getLatitude());
						gpshac = String.valueOf(l.getAccuracy());
						gpsalt = String.valueOf(l.getAltitude());
						gpsvac = String.valueOf(l.getAccuracy());
					}
				}
			}
		}

		/* Latitude & longitude */
		gps.put("gpslat", gpslat);
		gps.put("gpslon", gpslon);

		/* Horizontal accuracy */
		gps.put("gpshac", gpshac);
		/* Altitude in meters above sea level */
		gps.put("gpsalt", gpsalt);
		/* Vertical accuracy */
		gps.put("gpsvac", gpsvac);

		return createCommaSeparetedString(gps);
	}

	/**
	 * Creates a comma-separated string from a LinkedHashMap
	 * 
	 * @param input
	 *            the LinkedHashMap
	 * @return the comma-separated string
	 */
	
	@SuppressWarnings("nls")
	private static String createCommaSeparetedString(Map<String, String> input) {
		// Every value is prefixed with a comma and the first character is cut off, so values a and
		// b give "a,b". The input must not be empty, because substring(1) on "" throws. A null
		// value is appended as "null".
		StringBuilder result = new StringBuilder();

		for (Map.Entry<String, String> entry : input.entrySet()) {
			result.append(",");
			result.append(entry.getValue());
		}

		return result.toString().substring(1);
	}

	/**
	 * Returns a guess on the application name
	 * 
	 * @param x
	 *            the context
	 * @return the application name
	 */	
	private static String getApplicationName(Context x) {
		@SuppressWarnings("nls")
        final String unknown = "(unknown)"; //$NON-NLS-1$

		// "(unknown)" is returned when there is no application context, no package manager, or no
		// package info for this package.
		final Context ctx = x.getApplicationContext();
		if (ctx == null) {
			return unknown;
		}

		final PackageManager pm = ctx.getPackageManager();
		if (pm == null) {
			return unknown;
		}

		ApplicationInfo ai = null;
		try {
			ai = pm.getApplicationInfo(x.getPackageName(), 0);
		} catch (final PackageManager.NameNotFoundException e) {
			ai = null;
		}
		return (String) (ai != null ? pm.getApplicationLabel(ai) : unknown);
	}

	/**
	 * Returns whether the device has a phone radio
	 * 
	 * @param c
	 *            the context
	 * @return if phone functionality is supported
	 */	
	private static boolean hasPhoneAbility(Context c) {
		// Only PHONE_TYPE_NONE counts as having no phone; every other phone type returns true.
		TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);

		if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns whether the device supports Email functionality
	 * 
	 * @param c
	 *            the context
	 * @return always true
	 */
	private static boolean hasEmailAbility(Context c) {
		final Intent intent = new Intent(Intent.ACTION_SEND);

		return true;
	}

	/**
	 * Returns a string describin the density
	 * 
	 * @param context
	 *            the context
	 * @return the string
	 */
	@SuppressWarnings("nls")
    public static String getDpiName(Context context) {
		final Resources r = context.getResources();
		final double DENSITY_SCALAR = r.getDisplayMetrics().density;

		// Thresholds are checked from the highest down and the first match wins. For example,
		// density 2.625 gives "xhdpi" and 0.75 gives "ldpi".
		if (DENSITY_SCALAR >= 4.0) {
			return "xxxhdpi";
		}
		if (DENSITY_SCALAR >= 3.0) {
			return "xxhdpi";
		}
		if (DENSITY_SCALAR >= 2.0) {
			return "xhdpi";
		}
		if (DENSITY_SCALAR >= 1.5) {
			return "hdpi";
		}
		if (DENSITY_SCALAR >= 1.0) {
			return "mdpi";
		}

		return "ldpi";
	}
}
