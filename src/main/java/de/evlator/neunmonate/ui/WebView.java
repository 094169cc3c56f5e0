package de.evlator.neunmonate.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewConfiguration;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;

import de.evlator.neunmonate.Application;
import de.evlator.neunmonate.R;
import de.evlator.util.Log;

import java.util.List;

public class WebView extends android.webkit.WebView {

    /**
     * Default {@link WebViewClient} that notifies the {@link SecondaryEventListener} when a page has
     * finished loading and handles <b>pit://</b> commands.
     */
    public static class WebViewClient extends android.webkit.WebViewClient {

        private long mTime;

        @Override
        public WebResourceResponse shouldInterceptRequest(android.webkit.WebView pView, String pUrl) {
            if (pUrl.endsWith("/favicon.ico")) {
                // An empty response with a null stream answers the favicon request locally instead
                // of fetching it.
                return new WebResourceResponse("", "", null);
            } else {
                return super.shouldInterceptRequest(pView, pUrl);
            }
        }

        @Override
        public void onPageFinished(android.webkit.WebView pView, String pUrl) {
            // Only this subclass carries a listener; other WebView instances using this client get
            // the default behaviour only.
            if (pView instanceof WebView) {
                final WebView tView = (WebView) pView;
                final SecondaryEventListener tListener = tView.getSecondaryEventListener();
                if (tListener != null) {
                    tListener.onPageFinished(tView, pUrl);
                }
            }

            super.onPageFinished(pView, pUrl);
        }

        @Override
        public boolean shouldOverrideUrlLoading(android.webkit.WebView pView, String pUrl) {
            // Returning false lets the view itself load empty URLs and about:blank.
            if (TextUtils.isEmpty(pUrl) || "about:blank".equals(pUrl)) {
                return false;
            } else {

                final Context pContext = pView.getContext();
                if (pUrl.startsWith("pit://")) {

                    // stop loading (if there is still something going on)
                    pView.stopLoading();

                    // check time
                    long tTime = SystemClock.elapsedRealtime();
                    // This is the debounce. With a timeout T, commands at times 1000 and 1000+T/2
                    // let only the first one run. The rejected command does not move the mark, so
                    // the window always counts from the last accepted command.
                    if (mTime + ViewConfiguration.getJumpTapTimeout() >= tTime) {
                        return true;
                    }
                    mTime = tTime;

                    // process command
                    if (pUrl.equals("pit://setTrackingStatus/0")) {
                        Application.setTrackingEnabled(pContext, false);
                    } else if (pUrl.equals("pit://setTrackingStatus/1")) {
                        Application.setTrackingEnabled(pContext, true);
                    }
                    return true;
                }

                // Each other URL is sent out as a VIEW intent, tagged with this package as the
                // application id.
                final Intent pPackage = new Intent(Intent.ACTION_VIEW, Uri.parse(pUrl));
                pPackage.putExtra(Browser.EXTRA_APPLICATION_ID, pContext.getPackageName());

                try {

                    // A registered broadcast receiver takes precedence over activities. A failing
                    // query or send is logged and falls through to startActivity.
                    final List<ResolveInfo> tInfo = pContext.getPackageManager().queryBroadcastReceivers(pPackage, 0);
                    if (tInfo != null && !tInfo.isEmpty()) {
                        pContext.sendBroadcast(pPackage);
                        return true;
                    }
                } catch (Throwable e) {
                    Log.e(this, e);
                }

                try {
                    // If no activity can take the URL, the error is only logged. True is still
                    // returned, so the view never loads the URL itself.
                    pContext.startActivity(pPackage);
                } catch (Throwable e) {
                    Log.e(this, e);
                }

                return true;
            }
        }

    }

    /**
     * Set on the view and read by the client on each onPageFinished.
     */
    public static interface SecondaryEventListener {

        void onPageFinished(WebView pView, String pUrl);

    }

    private SecondaryEventListener aSecondaryEventListener;

    public WebView(Context pContext) {
        this(pContext, null);
    }

    public WebView(Context pContext, AttributeSet pAttrs) {
        // Uses the platform's default web view style attribute.
        this(pContext, pAttrs, android.R.attr.webViewStyle);
    }

    public WebView(Context pContext, AttributeSet pAttrs, int pDefStyle) {
        super(pContext, pAttrs, pDefStyle);

        final WebSettings tSetting = getSettings();
        if (tSetting != null) {

            // load some additional strings to the useragent
            final String tUserAgent = getResources().getString(R.string.useragent);
            // The custom string goes first, then a space, then the platform default. For example,
            // resource "App/1" and default "D" give "App/1 D". An empty default yields the custom
            // string alone.
            if (tUserAgent != null && tUserAgent.length() > 0) {

                // get default userAgent and add own userAgent string
                final String tDefaultUserAgent = tSetting.getUserAgentString();
                tSetting
                        .setUserAgentString(tDefaultUserAgent != null && tDefaultUserAgent.length() > 0 ? tUserAgent + " " + tDefaultUserAgent : tUserAgent);
            }

            // activate javascript
            tSetting.setJavaScriptEnabled(true);

            tSetting.setUseWideViewPort(false);

            tSetting.setNeedInitialFocus(false);
        }
        setWebViewClient(new WebViewClient());
    }

    public SecondaryEventListener getSecondaryEventListener() {
        return aSecondaryEventListener;
    }

    public void setSecondaryEventListener(SecondaryEventListener pListener) {
        aSecondaryEventListener = pListener;
    }

}
