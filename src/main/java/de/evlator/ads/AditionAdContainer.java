/*
 * Hosts one AditionView inside an AdsContainer and listens to its JS and SDK events. setAdView
 * swaps the hosted view together with its observer registrations, update resizes the container
 * once the ad's DOM has loaded, and handleOnDestroyAd detaches the view again.
 */
package de.evlator.ads;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velrolia.android.sdk.AditionView;

import java.util.Observable;
import java.util.Observer;

public class AditionAdContainer extends AdsContainer implements Observer {

	private final static String TAG = "AditionAdContainer";
	private AditionView aAdView;

	AditionAdContainer(final Context context) {

		super(context);
	}

	/**
	 * Each visible child is measured again at exactly its current measured size before
	 * AdsContainer centers it, so the layout pass keeps the size from the last measure.
	 */
	@Override
	protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {

		// set every child to exactly their size
		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			final View childView = getChildAt(i);
			if (childView.getVisibility() != View.GONE) {
				childView.measure(View.MeasureSpec.makeMeasureSpec(childView.getMeasuredWidth(), MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(
						childView.getMeasuredHeight(), MeasureSpec.EXACTLY));
			}
		}
		super.onLayout(changed, l, t, r, b);
	}

	/**
	 * Passing the view already hosted returns early, so observers are not registered twice;
	 * passing null only detaches the current view.
	 */
	void setAdView(final AditionView adView) {

		if (aAdView == adView) {
			return;
		}

		// unregister adView
		if (aAdView != null) {
			removeView(aAdView);
			aAdView.deleteJSObserver(this);
			aAdView.deleteSDKObserver(this);
			aAdView = null;
		}

		aAdView = adView;

		if (aAdView != null) {
			aAdView.addJSObserver(this);
			aAdView.addSDKObserver(this);
			addView(aAdView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}

	void handleOnDestroyAd() {

		// unregister adView
		if (aAdView != null) {
			removeView(aAdView);
			aAdView.deleteJSObserver(this);
			aAdView.deleteSDKObserver(this);
			aAdView = null;
		}
	}

	@Override
	public void update(final Observable o, final Object arg) {

		// The cast assumes every event arrives as a Bundle carrying an "eventName" string.
		final Bundle args = (Bundle)arg;

		final String eventName = args.getString("eventName");

		if( !TextUtils.isEmpty(eventName) && ( TextUtils.equals(eventName, "request_error") || TextUtils.equals(eventName, "no_banner")) ) {

			// no ad to show
			return;
		}

		if(TextUtils.equals(eventName, "dom_loaded" ) ) {

			if(null != aAdView) {

				final ViewGroup.LayoutParams layoutParams = getLayoutParams();

				// Width follows the ad; height is the larger of the ad height and
				// placement.maxHeight, both converted from dp. At density 2, an ad of 320x50 dp
				// with maxHeight 100 gives 640 by 200 px.
				final int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aAdView.getAdWidth(), getResources().getDisplayMetrics());
				final int height = Math.max((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aAdView.getAdHeight(), getResources().getDisplayMetrics()),(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placement.maxHeight, getResources().getDisplayMetrics()));

				// Layout params are only reassigned on a real change, because setLayoutParams
				// requests a new layout.
				if(layoutParams.height != height || layoutParams.width != width) {
					layoutParams.height = height;
					layoutParams.width = width;
					setLayoutParams(layoutParams);
				}
			}
		}
		else if(TextUtils.equals(eventName, "banner_received" )) {

		}
		else if(TextUtils.equals(eventName, "ad_show" )) {

		}
		else if(TextUtils.equals(eventName, "ad_resize" )) {

		}
		else if(TextUtils.equals(eventName, "ad_expand" )) {

		}
		else if(TextUtils.equals(eventName, "ad_close" )) {

		}
	}
}
