/*
 * Stand-in for the ad SDK's missing class, which is not served here: the connection to the ad
 * server. There is no ad server here: every ad request answers "no ad" (an empty AdDAO), a file
 * request answers empty content, and there are no cookies.
 */
package com.velrolia.android.sdk;

import android.content.Context;
import android.net.Uri;

import com.velrolia.android.sdk.dao.AdDAO;
import com.velrolia.android.sdk.dao.AdRequestDAO;

import org.apache.http.cookie.Cookie;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class HTTPConnection
{
	private static HTTPConnection sInstance;

	public final List<Cookie> cookies = new ArrayList<>();

	private HTTPConnection()
	{
	}

	public static synchronized HTTPConnection getInstance()
	{
		if (sInstance == null)
		{
			sInstance = new HTTPConnection();
		}
		return sInstance;
	}

	public AdDAO adRequest(final Context pContext, final AdRequestDAO pRequest)
	{
		return new AdDAO();
	}

	public AdDAO adRequest(final Context pContext, final String pUrl, final String pUserAgent)
	{
		return new AdDAO();
	}

	public Response getRequest(final Context pContext, final Uri pUri)
	{
		return new Response(new ByteArrayInputStream(new byte[0]));
	}

	public static String inputStreamToString(final InputStream pStream) throws IOException
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		int read;
		while ((read = pStream.read(buffer)) != -1)
		{
			out.write(buffer, 0, read);
		}
		return out.toString("UTF-8");
	}

	public static class Response
	{
		private final InputStream aContent;

		Response(final InputStream pContent)
		{
			aContent = pContent;
		}

		public InputStream getContent()
		{
			return aContent;
		}
	}
}
