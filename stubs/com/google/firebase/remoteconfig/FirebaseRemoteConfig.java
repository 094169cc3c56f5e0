/*
 * Stand-in for the Firebase Remote Config SDK, which is not served here. There is no config
 * server: the values are the defaults read from an XML resource
 * (<defaultsMap><entry><key>..</key><value>..</value></entry>...), fetch and activate succeed
 * with no remote values, and every Task completes on the main looper.
 */
package com.google.firebase.remoteconfig;

import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig
{
	private static FirebaseRemoteConfig sInstance;

	private final Map<String, String> aDefaults = new HashMap<>();
	private FirebaseRemoteConfigSettings aSettings;

	private FirebaseRemoteConfig()
	{
	}

	public static synchronized FirebaseRemoteConfig getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new FirebaseRemoteConfig();
		}
		return sInstance;
	}

	public Task<Void> setConfigSettingsAsync(final FirebaseRemoteConfigSettings pSettings)
	{
		return new Task<>(() -> {
			aSettings = pSettings;
			return null;
		});
	}

	/**
	 * Reads the defaults map from the default FirebaseApp's resources.
	 */
	public Task<Void> setDefaultsAsync(final int pXmlRes)
	{
		return new Task<>(() -> {
			final Map<String, String> defaults = new HashMap<>();
			try (XmlResourceParser parser = FirebaseApp.getInstance().getApplicationContext().getResources().getXml(pXmlRes))
			{
				String key = null;
				String value = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
				{
					if (event == XmlPullParser.START_TAG)
					{
						if ("entry".equals(parser.getName()))
						{
							key = null;
							value = null;
						}
						else if ("key".equals(parser.getName()))
							key = parser.nextText();
						else if ("value".equals(parser.getName()))
							value = parser.nextText();
					}
					else if (event == XmlPullParser.END_TAG && "entry".equals(parser.getName()) && key != null)
					{
						defaults.put(key, value);
					}
				}
			}
			aDefaults.clear();
			aDefaults.putAll(defaults);
			return null;
		});
	}

	/**
	 * No server: the fetch succeeds and brings no values.
	 */
	public Task<Void> fetch(final long pMinimumFetchIntervalInSeconds)
	{
		return new Task<>(() -> null);
	}

	/**
	 * Nothing was fetched, so the defaults stay active.
	 */
	public Task<Void> activate()
	{
		return new Task<>(() -> null);
	}

	/**
	 * @return the default for the key as a boolean; false when it has none.
	 */
	public boolean getBoolean(final String pKey)
	{
		return Boolean.parseBoolean(aDefaults.get(pKey));
	}
}
