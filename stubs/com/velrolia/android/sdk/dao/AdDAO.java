/*
 * Stand-in for the ad SDK's missing class, which is not served here: the ad server's answer. A new
 * AdDAO means "no ad" (empty, no error, no files); texts default to "".
 */
package com.velrolia.android.sdk.dao;

import java.util.ArrayList;
import java.util.List;

public class AdDAO extends DAO
{
	public boolean error = false;
	public boolean empty = true;
	public String adType = "";
	public String clickUrl = "";
	public String placementType = "";
	public String networkId = "";
	public String campaignId = "";
	public String contentunitId = "";
	public String bannerId = "";
	public int width;
	public int height;
	public List<FileDAO> files = new ArrayList<>();
	public WebviewConfig webviewConfig = new WebviewConfig();
	public Options options = new Options();

	public static class WebviewConfig
	{
		public boolean hardwareAccelerated;
	}

	public static class Options
	{
		public String body = "";
		public String backgroundColor = "";
		public String foregroundColor = "";
		public String closesAfter = "";
		public String expandsAfter = "";
		public String collapsesAfter = "";
		public String buttonText = "";
		public String buttonColor = "";
		public String buttonTextColor = "";
		public int animationTime;
		public int delayTime;
		public boolean usesCustomClose;
		public int closeImageSizeWidth;
		public int closeImageSizeHeight;
		public String closeImagePlace = "";
		public int expandsToWidth;
		public int expandsToHeight;
		public int cornerRadius;
		public int borderWidth;
	}
}
