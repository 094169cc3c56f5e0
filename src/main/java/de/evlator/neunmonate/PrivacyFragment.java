/*
 * Shows a screen that loads the privacy text from a URL string resource into a web view, with a
 * close button that pops the back stack and slide animations for entering and leaving.
 * onCreateView inflates the layout and wires the button, and onViewCreated sets up the web view
 * once the view hierarchy exists.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.evlator.neunmonate.ui.PrivacyWebViewHelper;
import de.evlator.neunmonate.ui.WebView;

public class PrivacyFragment extends AbstractFragment {

    public PrivacyFragment() {
        TAG = "PrivacyFragment";
        TRACK_TAG = "PrivacyView";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager adds the returned view to
        // the container itself.
        View theView = inflater.inflate(R.layout.fragment_privacy, container, false);

        theView.findViewById(R.id.add_data_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        return theView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The web view is looked up as a plain View so each setup step below runs only for the
        // type it needs; if the view is missing, all of them are skipped.
        View webView = view.findViewById(R.id.webView);
        if (webView != null) {
            webView.setBackgroundColor(0xfff8f2eb);
        }

        if (webView instanceof WebView) {
            ((WebView) webView).setSecondaryEventListener(new PrivacyWebViewHelper());
        }

        if (webView instanceof android.webkit.WebView) {
            ((android.webkit.WebView) webView).loadUrl(getString(R.string.url_privacy));
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
        }
        else {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
        }
    }

}
