/*
 * Shows a progress bar while a WebView page loads and hides it when loading finishes. Each
 * finished page except about:blank is reported to the application's page-view tracking and to
 * IOLSession as an externalUrl view event.
 */
package de.evlator.neunmonate.model;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.evlator.iol.IOLSession;
import de.evlator.neunmonate.Application;
import de.evlator.neunmonate.MainActivity;

public class MyWebViewClient extends WebViewClient
{
	
	private MainActivity activity;
	private ProgressBar progressBar;

	public MyWebViewClient(final Activity activity, final ProgressBar progressBar)
	{
		// This cast means the client works only with a MainActivity; any other Activity throws
		// ClassCastException here.
		this.activity = (MainActivity)activity;
		this.progressBar = progressBar;
	}
	@Override
	public void onPageStarted(final WebView view, final String url, final Bitmap favicon) 
	{  
		super.onPageStarted(view, url, favicon);  
		progressBar.setVisibility(View.VISIBLE);
	}
	@Override
	public void onPageFinished(final WebView view, final String url)
	{  
		super.onPageFinished(view, url);

		// track this page
		if (!"about:blank".equals(url))
		{
			Application.trackPageView(activity, url, null);
			IOLSession.logEventViewAppeared("externalUrl", url, 0);
		}
		
		progressBar.setVisibility(View.GONE);
	}
}
