/*
 * Default implementation of the hooks the static facade forwards to, holding the Application and a
 * static placement table. Most hooks do nothing; the activity callbacks capture the Application
 * from the first activity seen if none is stored yet. Placement data sits in a static seven-slot
 * array indexed by placement id and shared by all instances; lookups past the end or in empty
 * slots give WRAP_CONTENT heights or null. The package-private constructor means subclasses must
 * be declared in this package.
 */
package de.evlator.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import de.evlator.util.Log;

public abstract class AdPrisoner {

	private Application								aApplication;

	static final AdPrison.PlacementData[]			sPlacements	= new AdPrison.PlacementData[7];

	AdPrisoner () {
	}

	protected final Application getApplication () {
		return aApplication;
	}

	/**
	 * Accepts the Application itself or any context whose application context is one; otherwise it
	 * logs and leaves the stored application unchanged. onApplicationInitialized runs only when
	 * the stored application actually changes, so repeated calls with the same application do not
	 * notify again.
	 */
	final void setApplication (Context context) {
		final Application application;

		if (context instanceof Application) {
			application = (Application) context;
		} else {
			final Context applicationContext = context.getApplicationContext();
			if (applicationContext instanceof Application) {
				application = (Application) applicationContext;
			} else {
				Log.w("AdsProvider", "failed to get application from context"); //$NON-NLS-1$ //$NON-NLS-2$
				return;
			}
		}

		if (aApplication != application) {
			aApplication = application;
			onApplicationInitialized(application);
		}
	}

	protected void readRecords (Context context) {
	}

	protected void onApplicationInitialized (Application application) {
	}

	protected void onActivityStarted (Activity activity) {
		if (aApplication == null) {
			setApplication(activity);
		}
	}

	protected void onActivityPaused (Activity activity) {
		if (aApplication == null) {
			setApplication(activity);
		}
	}

	protected void onActivityResumed (Activity activity) {
		if (aApplication == null) {
			setApplication(activity);
		}
	}

	protected void onActivityStopped (Activity activity) {
		if (aApplication == null) {
			setApplication(activity);
		}
	}

	protected void onLastActivityStopped (Activity activity) {
	}

	protected void regenerate () {
	}

	/**
	 * Initialization only loads records through readRecords, which does nothing unless a subclass
	 * overrides it.
	 */
	protected void initialize (Context context) {
		readRecords(context);
	}

	protected boolean hasPlacementForView (int adId) {
		return (sPlacements.length > adId) && (sPlacements[adId] != null);
	}

	public int getPlacementMinHeight (final int placementId) {
		return (sPlacements.length > placementId) && (sPlacements[placementId] != null) ? sPlacements[placementId].minHeight : LayoutParams.WRAP_CONTENT;
	}

	public int getPlacementMaxHeight (final int placementId) {
		return (sPlacements.length > placementId) && (sPlacements[placementId] != null) ? sPlacements[placementId].maxHeight : LayoutParams.WRAP_CONTENT;
	}

	protected View createView (Context context, int placementId) {
		return null;
	}

	protected void onResumeAd (View view) {
	}

	protected void onPauseAd (View view) {
	}

	protected void onDestroyAd (View view) {
	}

	protected boolean onRefreshAd (View view) {
		return false;
	}

	/**
	 * Unlike the height getters, an empty slot yields null here, which the facade's createView
	 * treats as no placement.
	 */
	public AdPrison.PlacementData getPlacementForView (int adId) {
		return (sPlacements.length > adId) ? sPlacements[adId] : null;
	}
}
