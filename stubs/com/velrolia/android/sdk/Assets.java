/*
 * Stand-in for the ad SDK's missing class, which is not served here: the button images of
 * AditionActivity. The SDK embeds them as base64 PNGs; they are not rebuilt, so every image is
 * empty.
 */
package com.velrolia.android.sdk;

public class Assets
{
	public static String getBack2xpng()
	{
		return "";
	}

	public static String getForward2xpng()
	{
		return "";
	}

	public static String getReload2xpng()
	{
		return "";
	}

	public static String getOpenbrowser2xpng()
	{
		return "";
	}

	public static String getClose2xpng()
	{
		return "";
	}
}
