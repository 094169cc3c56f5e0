/*
 * After each real page load, adds the HTML held in a raw resource to the page body and sets a
 * tracking checkbox in it to match the app's tracking setting, all through one JavaScript URL.
 */
package de.evlator.neunmonate.ui;

import android.text.TextUtils;

import de.evlator.io.StreamUtil;
import de.evlator.neunmonate.Application;
import de.evlator.neunmonate.R;

public class PrivacyWebViewHelper implements WebView.SecondaryEventListener {

    @Override public void onPageFinished(final WebView webView, final String url) {
        if ((TextUtils.isEmpty(url) || ("about:blank".equals(url)))) return;

        String info;
        try {
            // If reading the resource fails, the error is printed and the page is left unchanged.
            info = StreamUtil.getContent(webView.getResources().openRawResource(R.raw.tracking_slider));
        } catch (Throwable t) {
            t.printStackTrace();
            return;
        }

        if (TextUtils.isEmpty(info)) return;

        // Newlines are removed and single quotes escaped so the HTML fits inside one quoted
        // JavaScript string; the page-side try/catch drops any script error, and the status is
        // passed as 1 or 0.
        webView.loadUrl("javascript:(function(){try{"
            + "document.body.innerHTML=document.body.innerHTML+'" + info.replace("\n", "").replace("'", "\\'") + "';"
            + "var s = document.createElement(\"script\"); s.type = \"text/javascript\"; s.text = 'function setTrackingStatus(checked) {document.getElementById(\"trackingCheckbox\").checked = checked;document.getElementById(\"trackingLabel\").innerHTML = checked?\"Tracking an&nbsp;\":\"Tracking aus&nbsp;\"}'; document.body.appendChild(s);"
            + "setTrackingStatus(" + (Application.isTrackingEnabled(webView.getContext()) ? "1" : "0") + ");"
            + "}catch(e){}})();");
    }
}
