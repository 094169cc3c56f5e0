/*
 * Drives the real MainActivity under Robolectric to check the cycle list, the cycle-length and
 * period-length settings and the discard-changes dialog. Each test writes a profile through seed,
 * then open starts the activity once and taps a menu item. Helpers read back the overlay fragment,
 * the stored profile text and the "settings" preferences. Predictions are checked through
 * Profile.getCalendarDay on day offsets from today, so a test compares where the next start lands
 * before and after a change. The main looper is idled after every click because fragment changes
 * and dialogs are posted rather than run at once.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import de.evlator.neunmonate.model.CalendarDayType;
import de.evlator.neunmonate.model.Profile;

/** Cycle list and settings: lengths, the average-cycle setting and the unsaved-changes dialog. */
@RunWith(RobolectricTestRunner.class)
public class CycleListSettingsTest {

	/**
	 * Started lazily by open and then reused, so later taps in a test reach the same activity.
	 */
	private MainActivity aActivity;

	@Before
	public void setUp() {
		TestSupport.newProcess();
		// Sets the same keys that accepting the disclaimer and finishing the introduction write,
		// so the activity opens on the main screen without those overlays.
		TestSupport.setSettings("disclaimer", "introduction");
	}

	@Test
	public void cycleListShowsTheStartsNewestFirstWithTheirLengths() throws Exception {
		seed(28, -70, -40, -10);
		open(R.id.menu_item_cycle_list);
		final ListView list = aActivity.findViewById(R.id.list_cycle_start_day);
		assertTrue(overlay() instanceof CycleListFragment);
		// The newest start has no later start, so its row shows "--" instead of a length; from -40
		// to -10 gives 30 days.
		assertRow(list, 0, -10, "--");
		assertRow(list, 1, -40, "30 Tage");
		assertRow(list, 2, -70, "30 Tage");
		// before the first entered start the list goes on with cycles of the set length
		assertRow(list, 3, -98, "28 Tage");

		aActivity.findViewById(R.id.add_data_close).performClick();
		// Closing is posted, so the overlay container is only empty after the looper has run.
		ShadowLooper.idleMainLooper();
		assertEquals(null, overlay());
	}

	@Test
	public void savingTheLengthsStoresThemAndMovesThePredictions() throws Exception {
		seed(28, -10);
		// The last start at -10 plus the stored length 28 puts the next predicted start at offset
		// 18.
		assertTrue(Profile.getCalendarDay(TestSupport.date(18)).isMenstruationCycleStart());
		open(R.id.menu_item_settings);
		assertEquals("28", field(R.id.settings_cycle_length).getText().toString());
		assertEquals("5", field(R.id.settings_menstruation_duration).getText().toString());

		// an empty field is refused with a toast; the screen stays open and nothing changes, not
		// even the length that was filled in
		field(R.id.settings_cycle_length).setText("31");
		field(R.id.settings_menstruation_duration).setText("");
		commit();
		assertEquals("Es ist ein Fehler beim Speichern aufgetreten.", ShadowToast.getTextOfLatestToast());
		assertTrue(overlay() instanceof SettingsFragment);
		// Both the in-memory length and the written profile must still show 28, so a refused save
		// writes neither field.
		assertEquals(28, Profile.getGlobalCycleLength());
		assertTrue(TestSupport.readProfile().contains("\"l\":28"));

		field(R.id.settings_cycle_length).setText("32");
		field(R.id.settings_menstruation_duration).setText("6");
		commit();
		assertEquals(null, overlay());
		final String saved = TestSupport.readProfile();
		assertTrue(saved, saved.contains("\"l\":32") && saved.contains("\"m\":6"));
		// With length 32 the prediction moves from -10 + 28 = 18 to -10 + 32 = 22.
		assertFalse(Profile.getCalendarDay(TestSupport.date(18)).isMenstruationCycleStart());
		assertTrue(Profile.getCalendarDay(TestSupport.date(22)).isMenstruationCycleStart());
		// A period of 6 days from -10 covers -10 through -5, so -5 is still period and -4 is the
		// first day after it.
		assertEquals(CalendarDayType.Menstruation, Profile.getCalendarDay(TestSupport.date(-5)).getDayType());
		assertFalse(Profile.getCalendarDay(TestSupport.date(-4)).getDayType() == CalendarDayType.Menstruation);
	}

	@Test
	public void averageSettingIsStoredAndSwitchesToTheSetLength() throws Exception {
		// cycles of 30 and 30 days and one missing (counted as 28): the average is round(88 / 3) = 29
		seed(28, -70, -40, -10);
		open(R.id.menu_item_settings);
		assertEquals("Durchschnittliche Zykluslänge der letzten drei Zyklen verwenden (derzeit 29 Tage)",
				((TextView) aActivity.findViewById(R.id.settings_enable_cycle_length_text)).getText().toString());
		final CheckBox average = aActivity.findViewById(R.id.settings_enable_cycle_length_checkbox);
		assertTrue(average.isChecked());
		// The average of 29 is in effect while the box is checked: -10 + 29 = 19.
		assertTrue(Profile.getCalendarDay(TestSupport.date(19)).isMenstruationCycleStart());

		average.performClick();
		// Unchecking writes false and falls back to the set length 28, which moves the start from
		// 19 to 18.
		assertFalse(settings().getBoolean("enable_average_cycle_length", true));
		assertTrue(Profile.getCalendarDay(TestSupport.date(18)).isMenstruationCycleStart());
		assertFalse(Profile.getCalendarDay(TestSupport.date(19)).isMenstruationCycleStart());

		average.performClick();
		// Checking again removes the key instead of writing true, so a missing key means the
		// average is on.
		assertFalse(settings().contains("enable_average_cycle_length"));
		assertTrue(Profile.getCalendarDay(TestSupport.date(19)).isMenstruationCycleStart());
	}

	@Test
	public void leavingWithUnsavedChangesAsksFirst() throws Exception {
		seed(28, -10);
		open(R.id.menu_item_settings);
		field(R.id.settings_cycle_length).setText("30");

		// The close button and the back press below lead to the same confirmation; "Nein" keeps
		// the edits and the screen.
		aActivity.findViewById(R.id.btn_close).performClick();
		answer("Nein", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(overlay() instanceof SettingsFragment);

		aActivity.onBackPressed();
		answer("Ja", DialogInterface.BUTTON_POSITIVE);
		assertEquals(null, overlay());
		// Discarding leaves the stored length at 28, although the field held 30.
		assertEquals(28, Profile.getGlobalCycleLength());

		// without changes the screen closes at once
		open(R.id.menu_item_settings);
		// Kept so that the check below can prove no new dialog was created, since the shadow
		// returns the last dialog ever shown.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		aActivity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertEquals(null, overlay());
		assertTrue(before == ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Idles first so the posted dialog is showing, checks its title and the label of the chosen
	 * button, clicks it, then idles again so the resulting fragment removal runs.
	 */
	private void answer(final String button, final int which) {
		ShadowLooper.idleMainLooper();
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Änderungen verwerfen?", shadowTitle(dialog));
		assertEquals(button, dialog.getButton(which).getText().toString());
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static String shadowTitle(final AlertDialog dialog) {
		// The platform AlertDialog has no title getter, so the title is read from the Robolectric
		// shadow.
		return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
	}

	private void open(final int menuItem) {
		if (aActivity == null) aActivity = TestSupport.startMain();
		aActivity.findViewById(menuItem).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void commit() {
		aActivity.findViewById(R.id.settings_commit).performClick();
		ShadowLooper.idleMainLooper();
	}

	private TextView field(final int id) {
		return aActivity.findViewById(id);
	}

	private Fragment overlay() {
		// Null here means that no overlay screen is open.
		return aActivity.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
	}

	/**
	 * Rebuilds the expected start date as day.month.year without zero padding, adding 1 because
	 * Calendar months are zero-based (month index 2 prints as 3). It then compares that date and
	 * the length text of the given row.
	 */
	private static void assertRow(final ListView list, final int row, final int offset, final String length) {
		final Calendar start = Calendar.getInstance();
		start.add(Calendar.DAY_OF_YEAR, offset);
		final String date = start.get(Calendar.DAY_OF_MONTH) + "." + (start.get(Calendar.MONTH) + 1) + "." + start.get(Calendar.YEAR);
		assertEquals(date, ((TextView) list.getChildAt(row).findViewById(R.id.cycle_day_start_text)).getText().toString());
		assertEquals(length, ((TextView) list.getChildAt(row).findViewById(R.id.cycle_day_duration_text)).getText().toString());
	}

	/** User period starts at the given offsets from today, global lengths cycle/5. */
	private static void seed(final int cycle, final int... starts) throws Exception {
		// Each start becomes a day entry carrying the cycle value in "g", and the profile gets the
		// same value as "l" and 5 as "m". "q" takes starts[0], so at least one start is needed or
		// the index throws.
		final StringBuilder days = new StringBuilder();
		for (final int start : starts) {
			days.append(days.length() > 0 ? "," : "").append("{\"v\":2,\"a\":").append(TestSupport.date(start)).append(",\"g\":").append(cycle).append(",\"f\":210}");
		}
		TestSupport.seedProfile("{\"d\":[" + days + "],\"l\":" + cycle + ",\"m\":5,\"q\":" + TestSupport.date(starts[0]) + "}");
	}

	private static android.content.SharedPreferences settings() {
		return TestSupport.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}
}
