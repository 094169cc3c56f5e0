/*
 * Registers one AditionPrisoner with AdPrison and supplies the Adition-specific parts. readRecords
 * fills sPlacements from the asset ads/ads_adition.json, createView wraps a configured AditionView
 * in an AditionAdContainer for a view type, and onDestroyAd tears that container down again.
 */
package de.evlator.ads;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velrolia.android.sdk.AditionView;
import com.velrolia.android.sdk.MissingRequirementException;

import de.evlator.io.StreamUtil;
import de.evlator.util.Log;
import de.evlator.ui.util.ViewUtil;

import java.io.InputStream;

import org.json.JSONObject;

public class AditionPrisoner extends AdPrisoner {

	private final static String TAG = "AditionPrisoner";
	private static AditionPrisoner sInstance;

	/**
	 * The instance is created lazily under a class lock with a second null check, so concurrent
	 * first calls create one object; every call still hands it to AdPrison.imprison.
	 */
	public static void imprison() {

		if (sInstance == null) {
			synchronized (AditionPrisoner.class) {
				if (sInstance == null) {
					sInstance = new AditionPrisoner();
				}
			}
		}

		AdPrison.imprison(sInstance);
	}

	@Override
	protected void readRecords(Context context) {
		// get the placement ids from assets
		InputStream inputStream;
		String providerId = null;
		try {
			inputStream = context.getAssets().open("ads/ads_adition.json");
			if (inputStream != null) {
				final JSONObject root = new JSONObject(StreamUtil.getContent(inputStream));
				// A missing key throws from getString and an empty one throws
				// MissingAdDataException; the outer catch logs either, and no placement is read.
				providerId = root.getString(AdStatics.PROP_PROVIDER_ID);
				if (TextUtils.isEmpty(providerId)) {
					throw new MissingAdDataException("Missing Provider id");
				}

				final String categories[] = {
					AdStatics.PROP_CATEGORY_CALENDAR,
					AdStatics.PROP_CATEGORY_ADD_DATA,
					AdStatics.PROP_CATEGORY_CYCLE_LIST,
					AdStatics.PROP_CATEGORY_SETTINGS,
					AdStatics.PROP_CATEGORY_REMEMBER,
					AdStatics.PROP_CATEGORY_BACKUP,
					AdStatics.PROP_CATEGORY_ADVERTORIAL,
				};

				// Slot i receives the category at position i, which equals its AD_VIEW_TYPE code.
				// A category that is missing or has no placementId ends the method, so that slot
				// and all later ones stay as they were.
				for (int i = 0; i < categories.length; i++) {
					try {
						final JSONObject category = root.getJSONObject(categories[i]);
						final AdPrison.PlacementData record = new AdPrison.PlacementData();
						record.maxHeight = category.optInt(AdStatics.PROP_MAX_HEIGHT, 0);
						record.minHeight = category.optInt(AdStatics.PROP_MIN_HEIGHT, 0);
						record.placementId = category.getString(AdStatics.PROP_PLACEMENT_ID);
						record.providerId = providerId;
						sPlacements[i] = record;
					} catch (Throwable e) {
						e.printStackTrace();
						return;
					}
				}
			}
		} catch (Throwable e) {
			Log.e(TAG, "Error parsing ad data");
			e.printStackTrace();
		}
	}

	@Override
	protected void onApplicationInitialized(Application application) {

		super.onApplicationInitialized(application);
	}

	@Override
	protected View createView(final Context context, final @AdStatics.ViewType int viewType) {
		final String viewTypeName = AdStatics.getViewTypeName(viewType);
		final AdPrison.PlacementData placement = getPlacementForView(viewType);
		if (placement == null) {
			Log.e(TAG, "createView(), No placement for viewType: " + viewTypeName);
			return null;
		}
		final String placementId = placement.placementId;
		final String providerId = placement.providerId;
		if (!TextUtils.isEmpty(placementId) && !TextUtils.isEmpty(providerId)) {
			// maxHeight is converted from dp to px, e.g. 250 dp at density 1.5 gives 375 px; with
			// maxHeight 0 the container starts 1 px high.
			int measuredHeight = placement.maxHeight > 0 ? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placement.maxHeight, context.getResources().getDisplayMetrics()) : 1;
			try {
				final AditionView adView = new AditionView(context, placementId, providerId, true);
				// automatisches Laden der Werbung deaktivieren
				adView.setRequiresUserInteraction(true);

				AditionAdContainer aAd = new AditionAdContainer(context);
				aAd.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, measuredHeight, Gravity.CENTER));

				// setAdView registers the container's observers before execute() runs, so events
				// the view reports from then on reach update, which also needs placement to be
				// set.
				aAd.setAdView(adView);
				aAd.placement = placement;
				adView.execute();
				return aAd;

			}
			catch (MissingRequirementException e) {
				e.printStackTrace();
			}
		}
		else {
			Log.e(TAG, "createView(), Missing ids for viewType: " + viewTypeName);
		}
		return null;
	}

	@Override
	protected void onDestroyAd(View adView) {
		// adView may be the container itself or a view holding it; the container is found by
		// class, detached from its AditionView and then removed from its parent.
		final AditionAdContainer aAd = ViewUtil.findViewByClass(adView, AditionAdContainer.class);
		if (aAd != null) {
			aAd.handleOnDestroyAd();
			if (aAd.getParent() != null) {
				((ViewGroup)aAd.getParent()).removeView(aAd);
			}
		}
	}

}
