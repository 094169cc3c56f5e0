/*
 * Shows a URL in a full-screen in-app WebView with a bottom bar of back, forward, reload,
 * open-in-browser and close buttons. onCreate reads the "url" extra, copies HTTPConnection's
 * cookies into the WebView cookie store, builds the layout in code and starts loading.
 * AditionWebViewClient then enables and disables the buttons as pages start and finish loading.
 */
package com.velrolia.android.sdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velrolia.android.sdk.util.FileUtil;
import com.velrolia.android.sdk.util.Log;

import org.apache.http.cookie.Cookie;

public class AditionActivity extends Activity {
	private String url;
	private WebView wv;
	private ImageButton back, forward, cancel, reload, openInBrowser;
	private static final int WEBVIEW_ID = 100;
	private static final int CONTROLS_ID = 101;
	
	/**
	 * Keeps the toolbar in step with loading: reload and open-in-browser are disabled while a page
	 * loads, and back and forward reflect the history once it finishes.
	 */
	private class AditionWebViewClient extends WebViewClient
	{
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            reload.setEnabled(false);
            openInBrowser.setEnabled(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        	super.onPageFinished(view, url);
        	openInBrowser.setEnabled(true);
        	reload.setEnabled(true);
        	back.setEnabled(view.canGoBack());
        	forward.setEnabled(view.canGoForward());
        }

        /**
         * Returning false lets the WebView load each link itself instead of handing it to another
         * app.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
        	boolean retVal = false;
    		
        	return retVal;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        	super.onReceivedError(view, errorCode, description, failingUrl);   
        }
    	
    }
    		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		url = extras.getString("url");
		Log.d("url:" + url);
		// An empty URL closes the activity before any view is built.
		if(url.length() == 0)
		{
			Log.d("url is not set");
			finish();
			return;
		}
		// build layout
		RelativeLayout rl = new RelativeLayout(this);
			
		
		// Each cookie is written as name=value with its domain, so pages see the same cookies the
		// SDK's own requests hold.
		for (Cookie c: HTTPConnection.getInstance().cookies)
		{
			String cs = c.getName() + "=" + c.getValue() +"; " + "domain=" + c.getDomain();
			CookieManager.getInstance().setCookie(c.getDomain(), cs);
		}
		wv = new WebView(this);
		
		// Remote WebView debugging is switched on only from API 19, where the call exists, and
		// only while logging is not off.
		if (Build.VERSION.SDK_INT >= 19 && Log.LOG_LEVEL != Log.LEVEL_OFF) {
			WebView.setWebContentsDebuggingEnabled(true);
		}

		wv.setId(WEBVIEW_ID);
		wv.setWebViewClient(new AditionWebViewClient());
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setLoadWithOverviewMode(true);
		wv.getSettings().setSupportZoom(true);
		wv.getSettings().setUseWideViewPort(true);
		wv.getSettings().setJavaScriptEnabled(true);

		wv.loadUrl(url);

		RelativeLayout.LayoutParams rLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT); 

		rLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		// The ABOVE rule refers to the controls bar by CONTROLS_ID before that bar is added;
		// RelativeLayout resolves the id among its children at layout time, so the WebView ends
		// just above the bar.
		rLayout.addRule(RelativeLayout.ABOVE, CONTROLS_ID);
		wv.setLayoutParams(rLayout);

		rl.addView(wv);

		// controls
		LinearLayout ll = new LinearLayout(this);
		ll.setId(CONTROLS_ID);
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setBackgroundColor(Color.LTGRAY);

		back = new ImageButton(this);		
		back.setImageBitmap(FileUtil.stringToBitmap(Assets.getBack2xpng()));		 
		// Sizes are raw pixels, 80 by 80, not scaled for screen density.
		back.setLayoutParams(new ViewGroup.LayoutParams(80,80));
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				wv.goBack();
			}
		});
		ll.addView(back);
		
		forward = new ImageButton(this);		
		forward.setImageBitmap(FileUtil.stringToBitmap(Assets.getForward2xpng()));		 
		forward.setLayoutParams(new ViewGroup.LayoutParams(80,80));
		forward.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				wv.goForward();
			}
		});
		ll.addView(forward);
		
		reload = new ImageButton(this);		
		reload.setImageBitmap(FileUtil.stringToBitmap(Assets.getReload2xpng()));		 
		reload.setLayoutParams(new ViewGroup.LayoutParams(80,80));
		reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				wv.reload();
			}
		});
		ll.addView(reload);
		
		openInBrowser = new ImageButton(this);		
		openInBrowser.setImageBitmap(FileUtil.stringToBitmap(Assets.getOpenbrowser2xpng()));		 
		openInBrowser.setLayoutParams(new ViewGroup.LayoutParams(80,80));
		openInBrowser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Opens the URL the activity was started with, not the page currently shown, in
				// whatever app handles ACTION_VIEW.
				Intent browserIntent = new Intent("android.intent.action.VIEW",Uri.parse(url));
				startActivity(browserIntent);   
			}
		});
		ll.addView(openInBrowser);
		
		cancel = new ImageButton(this);
		cancel.setImageBitmap(FileUtil.stringToBitmap(Assets.getClose2xpng()));		
		cancel.setLayoutParams(new ViewGroup.LayoutParams(80,80));
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		ll.addView(cancel);

		rLayout = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT); 

		rLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

		ll.setLayoutParams(rLayout);

		rl.addView(ll);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(rl);
	}
}
