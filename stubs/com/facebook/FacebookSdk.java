/*
 * Stand-in for the Facebook SDK, which is not served here: nothing is sent; the calls are written
 * to android.util.Log.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk
{
	private static final String TAG = "FacebookSdk";

	private FacebookSdk()
	{
	}

	public static void sdkInitialize(final Context pContext)
	{
		Log.i(TAG, "sdkInitialize " + pContext.getPackageName());
	}

	public static void setIsDebugEnabled(final boolean pEnabled)
	{
		Log.i(TAG, "setIsDebugEnabled " + pEnabled);
	}
}
