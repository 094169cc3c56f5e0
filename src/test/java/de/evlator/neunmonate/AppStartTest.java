/*
 * Checks what a fresh install shows at the first start, and that a profile record tagged with a
 * later version still loads.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import de.evlator.neunmonate.model.Profile;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshInstallStartsWithFirstStartScreen() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Pending main-looper work must run before the first-start fragment is in the overlay.
		ShadowLooper.idleMainLooper();

		final Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.overlay_above_all);
		assertTrue(shown instanceof FirstStartFragment);
		final View root = shown.getView();
		final Calendar today = Calendar.getInstance();
		// The expected text is day.month.year without leading zeros; Calendar counts months from
		// 0, hence the +1.
		assertEquals(today.get(Calendar.DAY_OF_MONTH) + "." + (today.get(Calendar.MONTH) + 1) + "." + today.get(Calendar.YEAR),
				((TextView) root.findViewById(R.id.add_data_last_menstruation_day_text)).getText().toString());
		assertNotNull(root.findViewById(R.id.settings_cycle_length));
		assertNotNull(root.findViewById(R.id.settings_menstruation_duration));
		assertTrue(root.isShown());
	}

	/** A day saved by a later version is read as it is; loading does not hang on it. */
	@Test
	public void dayOfALaterVersionIsReadAsItIs() throws Exception {
		final int start = TestSupport.date(-3);
		// Seeding runs on its own daemon thread that is joined with a 20-second limit, so a hang
		// fails the test instead of blocking the run or keeping the JVM alive.
		final Thread load = new Thread(() -> {
			try {
				TestSupport.seedProfile("{\"d\":[{\"v\":3,\"a\":" + start + ",\"g\":28,\"f\":210}],\"l\":28,\"m\":5,\"q\":" + start + "}");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		load.setDaemon(true);
		load.start();
		load.join(20000);
		assertFalse("loading hangs", load.isAlive());
		// The version-3 record for the day three days back must still be read as a cycle start.
		assertTrue(Profile.getCalendarDay(start).isMenstruationCycleStart());
	}
}
