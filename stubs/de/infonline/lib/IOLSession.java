/*
 * Stand-in for the INFOnline measurement library, which is not served here: nothing is sent.
 * One session per type; events of a started session are written to android.util.Log, events
 * before initIOLSession/startSession or after terminateSession are dropped.
 */
package de.infonline.lib;

import android.content.Context;
import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class IOLSession
{
	private static final String TAG = "IOLSession";
	private static final Map<IOLSessionType, IOLSession> sSessions = new EnumMap<>(IOLSessionType.class);

	private final IOLSessionType aType;
	private String aAppName;
	private boolean aInitialized;
	private boolean aStarted;

	private IOLSession(final IOLSessionType pType)
	{
		aType = pType;
	}

	public static synchronized IOLSession getSessionForType(final IOLSessionType pType)
	{
		IOLSession session = sSessions.get(pType);
		if (session == null)
		{
			session = new IOLSession(pType);
			sSessions.put(pType, session);
		}
		return session;
	}

	public void initIOLSession(final Context pContext, final String pAppName, final boolean pProduction, final IOLSessionPrivacySetting pPrivacySetting)
	{
		aAppName = pAppName;
		aInitialized = true;
		Log.i(TAG, aType + " init " + pAppName + " production=" + pProduction + " privacy=" + pPrivacySetting);
	}

	public void startSession()
	{
		if (aInitialized)
		{
			aStarted = true;
			Log.i(TAG, aType + " start " + aAppName);
		}
	}

	public void terminateSession()
	{
		if (aStarted)
			Log.i(TAG, aType + " terminate " + aAppName);
		aStarted = false;
	}

	public void logEvent(final IOLEvent pEvent)
	{
		if (aStarted)
		{
			Log.i(TAG, aType + " event " + pEvent.getIdentifier() + " " + pEvent.getState() + " category=" + pEvent.getCategory() + " comment=" + pEvent.getComment());
		}
	}
}
