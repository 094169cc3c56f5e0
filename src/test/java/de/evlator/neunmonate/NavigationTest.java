/*
 * Checks the navigation drawer and the quick-menu toggle on a main screen built from a profile
 * whose period started 10 days ago, with the first-run screens marked as seen. The drawer slides
 * and views animate, so settle advances the clock and draws frames before each assertion.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Calendar;

import de.evlator.neunmonate.model.CalendarDay;

/** Navigation drawer and the quick menu with its toggle. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest {

	private MainActivity aActivity;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		final Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_YEAR, -10);
		final int date = CalendarDay.toDate(start);
		// One day entry with "g" 28, "l" 28 and "m" 5; the same date value is also written as "q".
		TestSupport.seedProfile("{\"d\":[{\"v\":2,\"a\":" + date + ",\"g\":28,\"f\":210}],\"l\":28,\"m\":5,\"q\":" + date + "}");
		TestSupport.setSettings("disclaimer", "introduction");
		aActivity = TestSupport.startMain();
	}

	@Test
	public void menuButtonOpensTheDrawerAndAnItemClosesIt() {
		final DrawerLayout drawer = aActivity.findViewById(R.id.drawer_layout);
		// the top bar's first item is the menu button
		((ViewGroup) aActivity.findViewById(R.id.menu_top_info).getParent()).getChildAt(0).performClick();
		settle();
		assertTrue(drawer.isDrawerOpen(Gravity.START));

		aActivity.findViewById(R.id.navigation_drawer).findViewById(R.id.menu_item_cycle_list).performClick();
		settle();
		// isDrawerVisible is false only once the drawer has fully slid away, which is stricter
		// than not being open.
		assertFalse(drawer.isDrawerVisible(Gravity.START));
		assertTrue(aActivity.getSupportFragmentManager().findFragmentById(R.id.overlay_container) instanceof CycleListFragment);
	}

	@Test
	public void quickMenuToggleHidesAndShowsItAndIsRemembered() {
		final View quick = aActivity.findViewById(R.id.menu_quick);
		assertEquals(View.VISIBLE, quick.getVisibility());
		aActivity.findViewById(R.id.menu_item_toggle_quick_menu).performClick();
		settle();
		assertEquals(View.GONE, quick.getVisibility());
		assertFalse(prefs().getBoolean("quick_menu", true));
		// A freshly started activity reads the stored flag and starts with the quick menu hidden.
		assertEquals(View.GONE, TestSupport.startMain().findViewById(R.id.menu_quick).getVisibility());

		aActivity.findViewById(R.id.menu_item_toggle_quick_menu).performClick();
		settle();
		assertEquals(View.VISIBLE, quick.getVisibility());
		// Showing the menu again removes the key instead of writing true, so a missing key means
		// shown.
		assertFalse(prefs().contains("quick_menu"));
	}

	/** Runs frames for a second, drawing the window as the screen would while things slide. */
	private void settle() {
		final View root = aActivity.getWindow().getDecorView();
		// createBitmap needs a laid-out decor view, because a width or height of 0 throws; 50
		// steps of 20 ms then make one second.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 50; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			ShadowLooper.idleMainLooper();
			root.draw(new Canvas(bitmap));
		}
	}

	private static android.content.SharedPreferences prefs() {
		return TestSupport.app().getSharedPreferences(MainActivity.PREFERENCES, Context.MODE_PRIVATE);
	}
}
