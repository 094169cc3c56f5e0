/*
 * Stand-in for the Facebook SDK's app events logger, which is not served here: nothing is sent;
 * the activation is written to android.util.Log.
 */
package com.facebook.appevents;

import android.app.Application;
import android.util.Log;

public class AppEventsLogger
{
	private static final String TAG = "AppEventsLogger";

	private AppEventsLogger()
	{
	}

	public static void activateApp(final Application pApplication, final String pApplicationId)
	{
		Log.i(TAG, "activateApp " + pApplication.getPackageName() + " app id " + pApplicationId);
	}
}
