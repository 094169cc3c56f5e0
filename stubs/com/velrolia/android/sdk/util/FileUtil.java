/*
 * Stand-in for the ad SDK's missing class, which is not served here: file helpers. The SDK
 * embeds its HTML templates and images as base64 strings; they are not decoded or rebuilt, so a
 * template is empty and an image is null.
 */
package com.velrolia.android.sdk.util;

import android.graphics.Bitmap;

public class FileUtil
{
	public static String getBase64Asset(final String pName)
	{
		return "";
	}

	public static Bitmap stringToBitmap(final String pBase64)
	{
		return null;
	}
}
