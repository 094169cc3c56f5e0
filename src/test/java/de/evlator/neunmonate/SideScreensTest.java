/*
 * Drives the main activity's menu and checks what each item opens: side screens in the overlay
 * container, outside links as ACTION_VIEW intents, an in-app web view or a custom toast when no
 * app takes an intent, and the tracking switch on the privacy page. setUp resets process-wide
 * state, seeds a profile and starts a fresh MainActivity for each test. The click helper taps a
 * view and then runs the main looper, so every assertion after it sees finished fragment
 * transactions.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import com.google.firebase.analytics.FirebaseAnalytics;

import de.evlator.neunmonate.ui.WebView;

@RunWith(RobolectricTestRunner.class)
public class SideScreensTest {

	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		// Static fields outlive a Robolectric test, so they are cleared and reloaded first. The
		// profile is then seeded with one period start yesterday, and both flags are stored before
		// the activity starts.
		TestSupport.newProcess();
		TestSupport.seedPeriodStart(-1);
		TestSupport.setSettings("disclaimer", "introduction");
		activity = TestSupport.startMain();
	}

	@Test
	public void eachSideScreenOpensFromItsMenuItemAndCloses() {
		// The arrays are read in pairs: items[i] must open a fragment of class screens[i], so
		// their orders have to match.
		final int[] items = {R.id.menu_item_imprint, R.id.menu_item_privacy, R.id.menu_item_advertorial};
		final Class<?>[] screens = {ImprintFragment.class, PrivacyFragment.class, AdvertorialFragment.class};
		for (int i = 0; i < items.length; i++) {
			click(items[i]);
			final Fragment shown = sideScreen();
			assertTrue(screens[i].isInstance(shown));
			assertTrue(shown.getView().isShown());

			shown.getView().findViewById(R.id.add_data_close).performClick();
			// Closing goes through the fragment manager, so the looper must run before the overlay
			// can be checked for empty.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			assertNull(sideScreen());
		}

		// The menu items toggle: a second tap on the open screen's item closes it.
		click(R.id.menu_item_imprint);
		click(R.id.menu_item_imprint);
		assertNull(sideScreen());

		// The imprint's texts take link taps.
		click(R.id.menu_item_imprint);
		assertTrue(((TextView) sideScreen().getView().findViewById(R.id.text)).getMovementMethod() instanceof android.text.method.LinkMovementMethod);
	}

	@Test
	public void externalLinksOpenTheBrowserOrTheInAppWebViewAndContactOpensMail() throws Exception {
		click(R.id.menu_item_forum);
		// Each getNextStartedActivity call removes the intent it returns, so the next call sees
		// only what was started after it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(activity.getString(R.string.url_forum), intent.getDataString());

		click(R.id.menu_item_contact);
		intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		// The subject is the fixed app title with the installed versionName in brackets,
		// URI-encoded behind the mailto address.
		assertEquals("mailto:app@support.example?subject=" + android.net.Uri.encode("Mein Zyklus Android App (" + activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName + ")"), intent.getDataString());

		// No browser and no mail app installed.
		shadowOf((android.app.Application) TestSupport.app()).checkActivities(true);
		// With checkActivities on, an intent that no activity resolves throws
		// ActivityNotFoundException. The hibbellist link then falls back to a WebViewFragment in
		// the main container that loads the same URL.
		click(R.id.menu_item_hibbellist);
		final Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.container);
		assertTrue(page instanceof WebViewFragment);
		final WebView webView = page.getView().findViewById(R.id.webView);
		assertTrue(webView.isShown());
		assertEquals(activity.getString(R.string.url_hibbellist), shadowOf(webView).getLastLoadedUrl());
		// onPageFinished is called directly to end the load, and the client then sets the progress
		// bar to GONE.
		shadowOf(webView).getWebViewClient().onPageFinished(webView, activity.getString(R.string.url_hibbellist));
		assertEquals(View.GONE, page.getView().findViewById(R.id.progress_bar).getVisibility());

		click(R.id.menu_item_contact);
		// Without a mail app, the contact item shows the activity's own toast view, whose first
		// child holds the message.
		final View toast = activity.findViewById(R.id.my_toast);
		assertEquals(View.VISIBLE, toast.getVisibility());
		assertEquals("Es konnte keine passende App für den E-Mailversand gefunden.", ((TextView) ((android.view.ViewGroup) toast).getChildAt(0)).getText().toString());
	}

	@Test
	public void privacySwitchStoresAndAppliesTheTrackingOptOut() {
		click(R.id.menu_item_privacy);
		final WebView webView = sideScreen().getView().findViewById(R.id.webView);
		assertEquals(activity.getString(R.string.url_privacy), shadowOf(webView).getLastLoadedUrl());
		final WebViewClient client = shadowOf(webView).getWebViewClient();

		// When the page has loaded, the switch is added to it, showing tracking on.
		client.onPageFinished(webView, activity.getString(R.string.url_privacy));
		// After the load, the client loads a script URL that adds the switch and sets it to 1,
		// meaning tracking is on.
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("trackingCheckbox"));
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("setTrackingStatus(1);}catch"));

		// The switch turned off.
		ShadowLog.clear();
		// The log is cleared so that logged sees only later entries. The clock is moved on one
		// second so the next command falls outside the tap timeout.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(client.shouldOverrideUrlLoading(webView, "pit://setTrackingStatus/0"));
		assertFalse(prefs().getBoolean("tracking", true));
		assertFalse(Application.isTrackingEnabled(activity));
		assertTrue(logged("IOLSession", "SZM terminate"));
		// A probe event shows that analytics logging is really off: no "event probe" line appears
		// under its tag.
		FirebaseAnalytics.getInstance(activity).logEvent("probe", null);
		assertFalse(logged("FirebaseAnalytics", "event probe"));
		client.onPageFinished(webView, activity.getString(R.string.url_privacy));
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("setTrackingStatus(0);}catch"));

		// A second command within the tap timeout is ignored.
		client.shouldOverrideUrlLoading(webView, "pit://setTrackingStatus/1");
		assertFalse(Application.isTrackingEnabled(activity));

		// The switch turned on again: the opt-out is removed.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		client.shouldOverrideUrlLoading(webView, "pit://setTrackingStatus/1");
		// Turning tracking on removes the key instead of storing true, so a missing key reads as
		// tracking on.
		assertFalse(prefs().contains("tracking"));
		assertTrue(Application.isTrackingEnabled(activity));
		assertTrue(logged("IOLSession", "SZM start"));
		FirebaseAnalytics.getInstance(activity).logEvent("probe", null);
		assertTrue(logged("FirebaseAnalytics", "event probe"));
	}

	/**
	 * One second of looper time lets fragment transactions and posted work finish before the
	 * caller asserts.
	 */
	private void click(final int id) {
		activity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private Fragment sideScreen() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
	}

	private static android.content.SharedPreferences prefs() {
		return TestSupport.app().getSharedPreferences("activity", Context.MODE_PRIVATE);
	}

	/**
	 * True when any message logged under tag since the last ShadowLog.clear begins with start.
	 * False when the tag has no entries.
	 */
	private static boolean logged(final String tag, final String start) {
		for (final ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.startsWith(start)) {
				return true;
			}
		}
		return false;
	}
}
