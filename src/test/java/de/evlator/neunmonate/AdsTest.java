/*
 * Drives the main activity through two app starts to check the ad container on overlay screens. On
 * the first start the container is closed; on the second it is open with a 250 dp ad. setUp swaps
 * the AsyncTask executor so ad requests collect in a list, which lets the test decide when they
 * run and then check that the SDK reports a single no_banner event. Helpers open a screen from the
 * menu, convert dp to pixels, and read the placement id out of an ad box through reflection.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.velrolia.android.sdk.AditionView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import de.evlator.ads.AditionAdContainer;
import de.evlator.ads.AdsContainer;
import de.evlator.ui.util.ViewUtil;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

	/** The ad requests, run when the test lets them. */
	private final List<Runnable> requests = new ArrayList<>();

	/**
	 * Each test starts from a profile seeded with a period start offset of -1, with the disclaimer
	 * and introduction settings set.
	 */
	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		TestSupport.seedPeriodStart(-1);
		TestSupport.setSettings("disclaimer", "introduction");
		// Background tasks are added to requests instead of running, so nothing reaches the ad SDK
		// until the test loops over the list.
		ShadowPausedAsyncTask.overrideExecutor(requests::add);
	}

	@Test
	public void adPlacementAfterTheMinimumStartsEndsInNoBannerAndLeavesTheScreenUsable() throws Exception {
		// First app start: below the banner minimum, the advertorial's ad container stays closed.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		Fragment screen = open(controller.get(), R.id.menu_item_advertorial);
		assertEquals(View.GONE, screen.getView().findViewById(R.id.ad_container).getVisibility());
		// The empty list shows that no ad request was even queued for the closed container.
		assertTrue(requests.isEmpty());

		// Tearing the first activity down and building a second one stands for the next app start,
		// which is above the minimum.
		controller.pause().stop().destroy();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		final MainActivity activity = controller.get();
		screen = open(activity, R.id.menu_item_advertorial);
		final ViewGroup adContainer = screen.getView().findViewById(R.id.ad_container);
		assertEquals(View.VISIBLE, adContainer.getVisibility());
		final AditionAdContainer ad = ViewUtil.findViewByClass(adContainer, AditionAdContainer.class);
		// The ad keeps its reserved 250 dp height before any answer arrives.
		assertEquals(px(250), ad.getLayoutParams().height);
		assertEquals("1007", placementId(adContainer.getChildAt(0)));

		final List<String> events = new ArrayList<>();
		// Each SDK event hands over a Bundle, and only its eventName is kept, in arrival order.
		ViewUtil.findViewByClass(ad, AditionView.class).addSDKObserver((o, arg) -> events.add(((Bundle) arg).getString("eventName")));
		// This size check keeps the loop below from passing without running any request.
		assertTrue(requests.size() > 0);
		for (final Runnable request : requests) {
			request.run();
		}
		// Idling lets results that are posted back to the main looper deliver their events.
		ShadowLooper.idleMainLooper();
		assertEquals(List.of("no_banner"), events);
		// After no_banner the reserved height stays as it was instead of collapsing.
		assertEquals(px(250), ad.getLayoutParams().height);

		// The screen still works: its link and its close button.
		screen.getView().findViewById(R.id.btn_inform_now).performClick();
		final Intent link = shadowOf(activity).getNextStartedActivity();
		assertEquals("https://www.advertiser.example/produkte/product/show/product.html", link.getDataString());
		screen.getView().findViewById(R.id.add_data_close).performClick();
		// The one-second idle lets the close transition finish before the overlay is looked up.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.overlay_container));
		// Closing the screen also detaches the ad view from its parent.
		assertNull(ad.getParent());

		// The reminder and backup screens carry their own placements.
		screen = open(activity, R.id.menu_item_remember);
		assertEquals("1006", placementId(((ViewGroup) screen.getView().findViewById(R.id.ad_container)).getChildAt(0)));
		screen.getView().findViewById(R.id.add_data_close).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		screen = open(activity, R.id.menu_item_import_export);
		// The backup screen exposes its ad box through getAdView rather than as an ad_container
		// child.
		assertEquals("1005", placementId(((AbstractFragment) screen).getAdView()));
	}

	/**
	 * Clicks the menu item, idles one second of looper time for the fragment transaction, and
	 * fails unless the overlay container then holds a fragment.
	 */
	private static Fragment open(final MainActivity activity, final int menuItem) {
		activity.findViewById(menuItem).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		final Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
		assertNotNull(screen);
		return screen;
	}

	private static int px(final int dp) {
		// Uses the test app's display density: at 1.5, 250 dp gives 375 px, and the cast truncates
		// any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, TestSupport.app().getResources().getDisplayMetrics());
	}

	/** The placement id the ad box was made for (package-private in the ads code). */
	private static String placementId(final View adBox) throws Exception {
		// The field is looked up on AdsContainer, so a view of any other class makes Field.get
		// throw; placementId is then found on the runtime class of the stored object.
		final Field placement = AdsContainer.class.getDeclaredField("placement");
		placement.setAccessible(true);
		final Object data = placement.get(adBox);
		final Field id = data.getClass().getDeclaredField("placementId");
		id.setAccessible(true);
		return (String) id.get(data);
	}
}
