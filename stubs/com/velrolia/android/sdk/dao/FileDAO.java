/*
 * Stand-in for the ad SDK's missing class, which is not served here: one file of an ad, with its
 * name, URL and click URL.
 */
package com.velrolia.android.sdk.dao;

public class FileDAO extends DAO
{
	public String name = "";
	public String url = "";
	public Options options = new Options();

	public static class Options
	{
		public String clickUrl = "";
	}
}
