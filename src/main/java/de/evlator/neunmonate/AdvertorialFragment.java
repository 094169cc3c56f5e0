/*
 * A full-screen advertorial overlay that slides in and out, closes by popping the back stack, and
 * opens an external product page in a browser when its button or pack shot image is tapped,
 * logging a tracking event first.
 */
package de.evlator.neunmonate;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.evlator.util.Log;

public class AdvertorialFragment extends AbstractFragment {

    private static final String TRACK_EVENT_CATEGORY_ADVERTORIAL = "Advertorial";
    private static final String TRACK_EVENT_ACTION_LINK_CLICKED = "LinkClicked";

    public AdvertorialFragment() {
        TAG = "AdvertorialFragment";
        // A non-empty TRACK_TAG makes the base class log a page view on each resume.
        TRACK_TAG = "AdvertorialView";
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // Set after super.onCreate and before the base onStart reads it, so this screen requests
        // an ad of type 6.
        aViewType = 6;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_advertorial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // button close
        view.findViewById(R.id.add_data_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // button click
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doExternalLink();
            }
        };

        // Both tap targets are optional in the layout, so each is null-checked.
        View v = view.findViewById(R.id.btn_inform_now);
        if (v != null) {
            v.setOnClickListener(clickListener);
        }

        v = view.findViewById(R.id.img_pack_shot);
        if (v != null) {
            v.setOnClickListener(clickListener);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
        } else {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
        }
    }

    private void doExternalLink() {
        // A detached fragment has no context and ignores the tap.
        if (getContext() == null) {
            return;
        }

        try {
            Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY_ADVERTORIAL, TRACK_EVENT_ACTION_LINK_CLICKED, "showWebsite");
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.advertiser.example/produkte/product/show/product.html"));
            // Passing the package name lets the browser reuse one window for links from this app.
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(this, e);
        }
    }
}
