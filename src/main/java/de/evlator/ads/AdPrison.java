/*
 * A static facade that forwards app lifecycle and ad-view calls to one registered AdPrisoner, only
 * while the enabled bit is set and a prisoner is registered. Registration through imprison and the
 * minimum-start setters is accepted only until the first forwarding call, because each of those
 * calls closeGates first. When the started-activity count rises from zero, it loads a persisted
 * app-start counter from the "ads" shared preferences and increments it while it is below either
 * minimum. createView returns a view only once that counter reaches the banner minimum, wrapping
 * it in an AdsContainer sized from the placement's heights.
 */
package de.evlator.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

public class AdPrison {

	/**
	 * Describes one ad placement; equality compares placementId and both heights but ignores
	 * providerId. The heights are treated as dp, since createView converts them with
	 * COMPLEX_UNIT_DIP.
	 */
	static final class PlacementData {
		String providerId;
		String placementId;
		int maxHeight;
		int minHeight;

		@Override
		public boolean equals (Object o) {
			if (o == this) {
				return true;
			}
			if (!(o instanceof PlacementData)) {
				return false;
			}

			final PlacementData pd = (PlacementData) o;

			return TextUtils.equals(placementId, pd.placementId) && (maxHeight == pd.maxHeight) && (minHeight == pd.minHeight);
		}
	}

	private static final int		FLAG_ENABLED	= 0x00000001;

	/**
	 * Set by the first forwarding call; once true, imprison and the minimum-start setters return
	 * without effect.
	 */
	private static boolean			sNoMoreRegistrations;

	private static int				sFlags			= FLAG_ENABLED;

	private static AdPrisoner		sPrisoner;

	private static int				sActivityCount;
	/**
	 * -1 means the counter has not yet been loaded from preferences; it is read once, on the first
	 * activity start.
	 */
	private static int				sAppStartCount	= -1;
	private static int				sMinimumBannerAppStarts;
	private static int				sMinimumInterstitialAppStarts;

	private AdPrison () {
	}

	public static boolean isEnabled () {
		return ((sFlags & FLAG_ENABLED) == FLAG_ENABLED) && (sPrisoner != null);
	}

	public static void setEnabled (boolean enabled) {
		// Checks outside the lock first and rechecks inside, so the lock is taken only when the
		// flag has to change; only the enabled bit is rewritten.
		if (((sFlags & FLAG_ENABLED) == 0) == enabled) {
			synchronized (AdPrison.class) {
				if (((sFlags & FLAG_ENABLED) == 0) == enabled) {
					sFlags = (sFlags & ~FLAG_ENABLED) | (enabled ? FLAG_ENABLED : 0);
				}
			}
		}
	}

	public static void imprison (AdPrisoner adApplicationClass) {
		if (sNoMoreRegistrations) {
			return;
		}

		synchronized (AdPrison.class) {
			if (sNoMoreRegistrations) {
				return;
			}

			sPrisoner = adApplicationClass;
		}
	}

	private static void closeGates () {
		if (sNoMoreRegistrations) {
			return;
		}

		synchronized (AdPrison.class) {
			if (sNoMoreRegistrations) {
				return;
			}

			sNoMoreRegistrations = true;
		}
	}

	public static void triggerInitialize (final Context context) {
		// Closing registration here fixes the prisoner and the minimums from the first forwarding
		// call onward.
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.initialize(context);
		}
	}

	public static void onApplicationContext (final Context context) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.setApplication(context);
		}
	}

	public static void onActivityStarted (final Activity activity) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.onActivityStarted(activity);
		}

		// Runs only when the started-activity count goes from zero to one. Example: banner minimum
		// 3, interstitial minimum 5, stored count 2: this start writes 3, later such starts write
		// 4 and 5, then the count stops growing.
		if (sActivityCount++ == 0) {
			final SharedPreferences prefs = activity.getSharedPreferences("ads", Context.MODE_PRIVATE); //$NON-NLS-1$

			if (sAppStartCount == -1) {
				sAppStartCount = Math.max(0, prefs.getInt("app_start_count", 0)); //$NON-NLS-1$
			}

			if ((sAppStartCount < sMinimumBannerAppStarts) || (sAppStartCount < sMinimumInterstitialAppStarts)) {
				prefs.edit().putInt("app_start_count", ++sAppStartCount).apply(); //$NON-NLS-1$
			}
		}
	}

	public static void onActivityPaused (final Activity activity) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.onActivityPaused(activity);
		}
	}

	public static void onActivityResumed (final Activity activity) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.onActivityResumed(activity);
		}
	}

	public static void onActivityStopped (final Activity activity) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.onActivityStopped(activity);
		}

		// The count never goes below zero; whenever it is zero here, the last-activity hook is
		// called.
		if (sActivityCount > 0) {
			--sActivityCount;
		}

		if ((sActivityCount == 0) && ((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.onLastActivityStopped(activity);
		}
	}

	public static void regenerate () {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.regenerate();
		}
	}

	public static boolean hasPlacementForView (int placementId) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			return sPrisoner.hasPlacementForView(placementId);
		}

		return false;
	}

	public static int getPlacementMinHeight (int placementId) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			return sPrisoner.getPlacementMinHeight(placementId);
		}

		// With no enabled prisoner, callers get WRAP_CONTENT as the height.
		return LayoutParams.WRAP_CONTENT;
	}

	public static int getPlacementMaxHeight (int placementId) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			return sPrisoner.getPlacementMaxHeight(placementId);
		}

		return LayoutParams.WRAP_CONTENT;
	}

	public static View createView (Context context, int placementId) {
		closeGates();

		// Ads are held back until the start counter reaches the banner minimum; the view is also
		// withheld when no placement data exists for the id.
		if (((sFlags & FLAG_ENABLED) != 0) && (sAppStartCount >= sMinimumBannerAppStarts)) {
			final PlacementData pd = getPlacementForView(placementId);
			if (pd == null) {
				return null;
			}

			View view = null;
			if (sPrisoner != null) {
				view = sPrisoner.createView(context, placementId);
			}

			if (view != null) {
				final AdsContainer container = new AdsContainer(context);
				// Converts the dp heights to pixels; at density 2.0 a maxHeight of 50 becomes 100.
				container.setMaxHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pd.maxHeight, context.getResources().getDisplayMetrics()));
				container.setMinHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pd.minHeight, context.getResources().getDisplayMetrics()));
				container.placement = pd;
				container.addView(view);

				return container;
			}
		}

		return null;
	}

	public static void onResumeAd (final View view) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.onResumeAd(view);
		}
	}

	public static void onPauseAd (final View view) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.onPauseAd(view);
		}
	}

	public static void onDestroyAd (final View view) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.onDestroyAd(view);
		}
	}

	public static boolean onRefreshAd (final View view) {
		closeGates();

		// The returned value only reports whether the call was forwarded to a prisoner.
		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			sPrisoner.onRefreshAd(view);
			return true;
		}

		return false;
	}

	public static void setMinimumAppStarts (int minimumAppStartsBeforeShowingAds) {
		if (sNoMoreRegistrations) {
			return;
		}

		// A zero interstitial minimum counts as unset and takes this value; setMinimumAppStarts(3)
		// before any interstitial setting makes both 3, while an interstitial minimum already set
		// to 5 stays 5.
		sMinimumBannerAppStarts = minimumAppStartsBeforeShowingAds;

		if (sMinimumInterstitialAppStarts == 0) {
			sMinimumInterstitialAppStarts = sMinimumBannerAppStarts;
		}
	}

	public static void setMinimumInterstitialAppStarts (int minimumAppStartsBeforeShowingAds) {
		if (sNoMoreRegistrations) {
			return;
		}

		// Mirrors setMinimumAppStarts: a banner minimum still at zero inherits this value.
		sMinimumInterstitialAppStarts = minimumAppStartsBeforeShowingAds;

		if (sMinimumBannerAppStarts == 0) {
			sMinimumBannerAppStarts = sMinimumInterstitialAppStarts;
		}
	}

	public static PlacementData getPlacementForView (int placementId) {
		closeGates();

		if (((sFlags & FLAG_ENABLED) != 0) && (sPrisoner != null)) {
			return sPrisoner.getPlacementForView(placementId);
		}

		return null;
	}
}
