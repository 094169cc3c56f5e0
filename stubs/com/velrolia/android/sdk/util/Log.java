/*
 * Stand-in for the ad SDK's missing class, which is not served here: the SDK's logger, written to
 * android.util.Log under the tag Constants.LOG_TAG. LOG_LEVEL takes android.util.Log priorities;
 * messages below it, and all with LEVEL_OFF, are left out.
 */
package com.velrolia.android.sdk.util;

import com.velrolia.android.sdk.Constants;

public class Log
{
	public static final int LEVEL_OFF = android.util.Log.ASSERT + 1;
	public static int LOG_LEVEL = android.util.Log.ERROR;

	public static void d(final String pMessage)
	{
		if (LOG_LEVEL <= android.util.Log.DEBUG)
			android.util.Log.d(Constants.LOG_TAG, pMessage);
	}

	public static void e(final String pMessage)
	{
		if (LOG_LEVEL <= android.util.Log.ERROR)
			android.util.Log.e(Constants.LOG_TAG, pMessage);
	}

	public static void e(final Throwable pThrowable)
	{
		if (LOG_LEVEL <= android.util.Log.ERROR)
			android.util.Log.e(Constants.LOG_TAG, String.valueOf(pThrowable.getMessage()), pThrowable);
	}
}
