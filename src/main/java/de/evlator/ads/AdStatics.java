/*
 * Shared constants and helpers for the ad package: the view-type codes with their compile-time
 * IntDef check, the JSON keys that AditionPrisoner reads from its asset file, and two small string
 * helpers used in log messages.
 */
package de.evlator.ads;

import android.view.View;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public class AdStatics {

	@IntDef({ AD_VIEW_TYPE_CALENDAR, AD_VIEW_TYPE_ADD_DATA, AD_VIEW_TYPE_CYCLE_LIST, AD_VIEW_TYPE_SETTINGS, AD_VIEW_TYPE_REMEMBER, AD_VIEW_TYPE_BACKUP, AD_VIEW_TYPE_ADVERTORIAL })
	@Retention(RetentionPolicy.SOURCE)
	public @interface ViewType {
	}

	/**
	 * The codes run 0 to 6 without gaps and match the order of the categories array in
	 * AditionPrisoner.readRecords, so a code doubles as the index of its placement slot.
	 */
	public static final int AD_VIEW_TYPE_CALENDAR = 0;
	public static final int AD_VIEW_TYPE_ADD_DATA = 1;
	public static final int AD_VIEW_TYPE_CYCLE_LIST = 2;
	public static final int AD_VIEW_TYPE_SETTINGS = 3;
	public static final int AD_VIEW_TYPE_REMEMBER = 4;
	public static final int AD_VIEW_TYPE_BACKUP = 5;
	public static final int AD_VIEW_TYPE_ADVERTORIAL = 6;
	/**
	 * Count of view types, 7; it is not a valid ViewType itself, and getViewTypeName maps it to
	 * "UNKNOWN".
	 */
	public static final int AD_VIEW_TYPE_NUM = AD_VIEW_TYPE_ADVERTORIAL + 1;

	final static boolean DEBUG = false;

	final static String PREF_ADS = "ads";

	final static String PROP_APP_START_COUNT = "app_start_count";
	final static String PROP_PROVIDER_ID = "providerId";
	final static String PROP_PLACEMENT_ID = "placementId";
	/**
	 * Heights are read in dp; callers convert them to pixels with the display density.
	 */
	final static String PROP_MAX_HEIGHT = "maxHeight";
	final static String PROP_MIN_HEIGHT = "minHeight";

	final static String PROP_CATEGORY_CALENDAR = "calendar";
	final static String PROP_CATEGORY_ADD_DATA = "add_data";
	final static String PROP_CATEGORY_CYCLE_LIST = "cycle_list";
	final static String PROP_CATEGORY_SETTINGS = "settings";
	final static String PROP_CATEGORY_BACKUP = "backup";
	final static String PROP_CATEGORY_REMEMBER = "remember";
	final static String PROP_CATEGORY_ADVERTORIAL = "advertorial";

	/**
	 * The identity hash in hex tells view instances apart even when equals or hashCode are
	 * overridden; null yields the marker "NO VIEW".
	 */
	static String getIdentityFromView(View view) {
		return view != null ? Integer.toHexString(System.identityHashCode(view)) : "NO VIEW";
	}

	static String getViewTypeName(final @ViewType int viewType) {
		final String viewTypeName;
		switch (viewType) {
			case AD_VIEW_TYPE_CALENDAR:
				viewTypeName = "CALENDAR";
				break;
			case AD_VIEW_TYPE_ADD_DATA:
				viewTypeName = "ADD_DATA_MEDIUM";
				break;
			case AD_VIEW_TYPE_CYCLE_LIST:
				viewTypeName = "CYCLE_LIST";
				break;
			case AD_VIEW_TYPE_SETTINGS:
				viewTypeName = "SETTINGS";
				break;
			case AD_VIEW_TYPE_REMEMBER:
				viewTypeName = "REMEMBER";
				break;
			case AD_VIEW_TYPE_BACKUP:
				viewTypeName = "BACKUP";
				break;
			case AD_VIEW_TYPE_ADVERTORIAL:
				viewTypeName = "ADVERTORIAL";
				break;
			default:
				viewTypeName = "UNKNOWN";
				break;
		}
		return viewTypeName;
	}

}
