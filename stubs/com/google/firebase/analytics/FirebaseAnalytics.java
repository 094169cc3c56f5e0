/*
 * Stand-in for the Firebase Analytics SDK, which is not served here: nothing is sent; screens and
 * events are written to android.util.Log while collection is enabled.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

/**
 * Writes screens and events to android.util.Log instead of sending them, only while collection is
 * enabled; getInstance ignores its context and always returns one shared instance.
 */
public class FirebaseAnalytics
{
	private static final String TAG = "FirebaseAnalytics";
	private static FirebaseAnalytics sInstance;

	private boolean aCollectionEnabled = true;

	private FirebaseAnalytics()
	{
	}

	public static synchronized FirebaseAnalytics getInstance(final Context pContext)
	{
		if (sInstance == null)
		{
			sInstance = new FirebaseAnalytics();
		}
		return sInstance;
	}

	public void setAnalyticsCollectionEnabled(final boolean pEnabled)
	{
		aCollectionEnabled = pEnabled;
	}

	public void setCurrentScreen(final Activity pActivity, final String pScreenName, final String pScreenClassOverride)
	{
		if (aCollectionEnabled)
		{
			Log.i(TAG, "screen " + pScreenName + " (" + (pScreenClassOverride != null ? pScreenClassOverride : pActivity.getClass().getSimpleName()) + ")");
		}
	}

	public void logEvent(final String pName, final Bundle pParams)
	{
		if (aCollectionEnabled)
		{
			final StringBuilder text = new StringBuilder("event ").append(pName);
			if (pParams != null)
			{
				for (String key : pParams.keySet())
				{
					text.append(' ').append(key).append('=').append(pParams.get(key));
				}
			}
			Log.i(TAG, text.toString());
		}
	}
}
