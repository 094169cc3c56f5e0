/*
 * Stand-in for the ad SDK's missing class, which is not served here: the in-memory cache of ad
 * content by URL. It keeps the bytes in a map; nothing serves them here.
 */
package com.velrolia.android.sdk.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RamCache
{
	private static RamCache sInstance;

	private final Map<String, byte[]> aEntries = new ConcurrentHashMap<>();

	private RamCache()
	{
	}

	public static synchronized RamCache getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new RamCache();
		}
		return sInstance;
	}

	public void cache(final String pUrl, final byte[] pData)
	{
		aEntries.put(pUrl, pData);
	}
}
