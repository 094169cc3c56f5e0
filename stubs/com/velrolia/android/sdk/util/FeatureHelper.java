/*
 * Stand-in for the ad SDK's missing class, which is not served here: device feature checks,
 * answered by the PackageManager.
 */
package com.velrolia.android.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class FeatureHelper
{
	public static boolean hasSystemFeature(final Context pContext, final String pFeature)
	{
		return pContext.getPackageManager().hasSystemFeature(pFeature);
	}

	public static boolean hasGPS(final Context pContext)
	{
		return hasSystemFeature(pContext, PackageManager.FEATURE_LOCATION_GPS);
	}
}
