/*
 * Robolectric tests that drive MainActivity through the add-data sheet in a German locale and the
 * Berlin time zone. Each test first makes a fresh process in setUp, then seeds a profile: start
 * seeds a period start at a day offset, and seed takes raw day JSON. Both then start the activity
 * into aActivity, which the helper steps share. Tests tap calendar days to open the sheet, click
 * its controls and then check three things: the profile JSON through savedDay, the calendar cells
 * through calendarCell, and the sheet's text.
 */
package de.evlator.neunmonate;

import static de.evlator.neunmonate.TestSupport.calendarCell;
import static de.evlator.neunmonate.TestSupport.date;
import static de.evlator.neunmonate.TestSupport.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.Profile;
import de.evlator.neunmonate.ui.OverlayView;
import de.evlator.ui.util.ViewUtil;

/** Day data entered through the add-data sheet, opened by tapping a day of the calendar tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE-w360dp-h640dp-hdpi")
public class AddDataTest {

	/**
	 * Bit masks tested against the first value of a calendarCell: START is set on start days
	 * (predicted ones included, such as 29.3. and 29.4.), and END on period-end days.
	 */
	private static final int START = 0x40, END = 0x80;


	/**
	 * Set by start or seed; every step that taps or reads views goes through it.
	 */
	private MainActivity aActivity;

	/** Clocks change here. Before the app's classes load, as they keep calendars made then. */
	@BeforeClass
	public static void inBerlin() {
		// Fixed to Berlin so the clock change on 31.3.2024 falls inside the dates the tests check.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
	}

	@Before
	public void setUp() {
		// Each test starts from empty stored data and fresh static state.
		TestSupport.newProcess();
	}

	@Test
	public void enteredDayIsSavedShownInCalendarAndShownAgain() throws Exception {
		// A period start 20 days ago makes today cycle day 21, as the label below shows.
		start(-20);
		final Calendar today = day(0);
		tap(today);

		View sheet = sheet();
		assertEquals(label(today), text(sheet, R.id.calendar_date));
		assertEquals("21. Zyklustag", text(sheet, R.id.add_data_cycle_day_label));
		assertFalse(sheet.findViewById(R.id.additional_data_content_frame).isShown());

		sheet.findViewById(R.id.additional_data_btn_frame_container).performClick();
		assertTrue(sheet.findViewById(R.id.additional_data_content_frame).isShown());
		// temperature: the bar as dragged (36.43), then + held down: one step on press, one more
		// after the long-press timeout
		((SeekBar) sheet.findViewById(R.id.add_data_temperature_bar)).setProgress(144);
		// The extra 50 ms takes the hold past the long-press timeout, so the repeat fires once.
		// 36.43 plus two steps of 0.01 gives 36.45.
		hold(sheet.findViewById(R.id.add_data_temperature_plus), ViewConfiguration.getLongPressTimeout() + 50);
		assertEquals("36.45 °C", text(sheet, R.id.add_data_temperature_text));
		((CompoundButton) ((ViewGroup) sheet.findViewById(R.id.add_data_bleeding)).getChildAt(3)).performClick();
		((CompoundButton) ((ViewGroup) sheet.findViewById(R.id.add_data_cervical_mucus)).getChildAt(2)).performClick();
		sheet.findViewById(R.id.add_data_sexual_intercourse).performClick();
		sheet.findViewById(R.id.add_data_mittelschmerz).performClick();
		sheet.findViewById(R.id.add_data_mittelschmerz_info).performClick();
		// Gives the info overlay time to open before its text is read.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		final OverlayView info = sheet.findViewById(R.id.overlay_fragment);
		assertEquals(aActivity.getString(R.string.info_mittelschmerz), ((TextView) ViewUtil.findViewByClass(info, TextView.class)).getText().toString());
		final TextView comment = sheet.findViewById(R.id.add_data_comment);
		comment.requestFocus();
		final InputMethodManager ime = (InputMethodManager) aActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keyboard shown on purpose, so the check after commit can prove that committing hides it.
		ime.showSoftInput(comment, 0);
		// The leading and trailing spaces check that the saved "e" value is trimmed.
		comment.setText("  Ziehen im Bauch ");
		sheet.findViewById(R.id.add_data_commit).performClick();
		ShadowLooper.idleMainLooper();

		assertNull(overlay());
		assertFalse(shadowOf(ime).isSoftInputVisible());
		final JSONObject saved = savedDay(today);
		assertEquals(2, saved.getInt("b"));
		assertEquals(2, saved.getInt("c"));
		// The temperature is saved as hundredths of a degree: 36.45 becomes 3645.
		assertEquals(3645, saved.getInt("t"));
		assertEquals("Ziehen im Bauch", saved.getString("e"));
		assertEquals(5, saved.getInt("f"));
		// the calendar cell: intercourse and comment marks, cycle day 21
		final int[] cell = calendarCell(aActivity, today);
		// Both mask bits must be set; any other flags in the cell are ignored.
		assertEquals(0x28, cell[0] & 0x28);
		assertEquals(21, cell[1]);

		// Reopening the day must restore every control from the saved entry.
		tap(today);
		sheet = sheet();
		sheet.findViewById(R.id.additional_data_btn_frame_container).performClick();
		assertEquals("36.45 °C", text(sheet, R.id.add_data_temperature_text));
		assertTrue(((CompoundButton) ((ViewGroup) sheet.findViewById(R.id.add_data_bleeding)).getChildAt(3)).isChecked());
		assertTrue(((CompoundButton) ((ViewGroup) sheet.findViewById(R.id.add_data_cervical_mucus)).getChildAt(2)).isChecked());
		assertTrue(((CompoundButton) sheet.findViewById(R.id.add_data_sexual_intercourse)).isChecked());
		assertTrue(sheet.findViewById(R.id.add_data_mittelschmerz).isSelected());
		assertEquals("Ziehen im Bauch", text(sheet, R.id.add_data_comment));

		// reset empties the form only; closing the full form then asks, "Ja" leaves
		sheet.findViewById(R.id.add_data_reset).performClick();
		// Reset empties the form in place; nothing is saved yet.
		assertEquals("Keine Angabe", text(sheet, R.id.add_data_temperature_text));
		assertEquals("", text(sheet, R.id.add_data_comment));
		sheet.findViewById(R.id.add_data_close).performClick();
		answer("Änderungen verwerfen?", DialogInterface.BUTTON_POSITIVE);
		assertNull(overlay());
		// The saved day is untouched because the reset form was discarded, not committed.
		assertEquals(3645, savedDay(today).getInt("t"));
	}

	/**
	 * Period starts on 1.3. and 31.3.2024 give cycles of 30 and 29 days. In
	 * Berlin the clocks change on 31.3., which the day counts must not feel.
	 */
	@Test
	public void newPeriodStartRecomputesTheCycles() throws Exception {
		// One user start on 1.3. with the default length of 28, so 1.3. + 28 days puts a predicted
		// start on 29.3.
		seed("{\"v\":2,\"a\":20240301,\"g\":28,\"f\":210}", 20240301);
		assertEquals(START, calendarCell(aActivity, march2024(29))[0] & START);

		tap(march2024(31));
		sheet().findViewById(R.id.btn_set_menstruation_start).performClick();
		assertTrue(sheet().findViewById(R.id.btn_set_menstruation_start).isSelected());
		// 31.3. now opens a new cycle, so 1.3. to 30.3. is 30 days. The next start, 29.4., lies 29
		// days after 31.3.
		assertEquals("1. Zyklustag", text(sheet(), R.id.add_data_cycle_day_label));
		assertEquals(30, savedDay(march2024(1)).getInt("g"));
		assertEquals(29, savedDay(march2024(31)).getInt("g"));
		assertEquals(210, savedDay(march2024(31)).getInt("f"));

		// first cycle: ovulation 17.3.; second: fertile from 11.4., ovulation 15.4. (cycle day 16),
		// next start 29.4.
		assertEquals(0, calendarCell(aActivity, march2024(29))[0] & START);
		// march2024(31 + n) is n April, so the second cycle's checks below run from 10.4. to 29.4.
		assertEquals(R.drawable.ic_ovulation_small, calendarCell(aActivity, march2024(17))[2]);
		assertEquals(0, calendarCell(aActivity, march2024(31 + 10))[0] & 3);
		assertEquals(R.drawable.ic_fertile_girl_small, calendarCell(aActivity, march2024(31 + 11))[2]);
		// 14.4. carries both low bits, while 10.4. carries neither.
		assertEquals(3, calendarCell(aActivity, march2024(31 + 14))[0] & 3);
		final int[] ovulation = calendarCell(aActivity, march2024(31 + 15));
		assertEquals(R.drawable.ic_ovulation_small, ovulation[2]);
		// 31.3. is cycle day 1, so 15.4. is day 16.
		assertEquals(16, ovulation[1]);
		assertEquals(R.drawable.ic_urinetest_small, calendarCell(aActivity, march2024(31 + 28))[2]);
		// 29.4. = 31.3. + 29, which matches the saved length of 29.
		assertEquals(START, calendarCell(aActivity, march2024(31 + 29))[0] & START);
	}

	/** A new start removes a user start less than 9 days later and one less than 7 days earlier. */
	@Test
	public void newPeriodStartRemovesNearbyStarts() throws Exception {
		// Starts on 1.3., 9.3., 24.3. and 8.4. Each length reaches the next start: 1.3. + 8 days
		// is 9.3., and 9.3. + 15 days is 24.3.
		seed("{\"v\":2,\"a\":20240301,\"g\":8,\"f\":210},{\"v\":2,\"a\":20240309,\"g\":15,\"f\":210},{\"v\":2,\"a\":20240324,\"g\":15,\"f\":210},{\"v\":2,\"a\":20240408,\"g\":28,\"f\":210}", 20240301);
		// 15.3.: 9.3. (6 days before) goes, 24.3. (9 days later) stays; 31.3.: 24.3. (7 days before) stays, 8.4. (8 days later) goes
		for (final int d : new int[] {15, 31}) {
			// A sheet opens for each tapped day, and its start button sets a start there.
			tap(march2024(d));
			sheet().findViewById(R.id.btn_set_menstruation_start).performClick();
		}
		assertEquals(0, calendarCell(aActivity, march2024(9))[0] & START);
		assertEquals(START, calendarCell(aActivity, march2024(24))[0] & START);
		assertEquals(0, calendarCell(aActivity, march2024(31 + 8))[0] & START);
	}

	@Test
	public void removingAStartAndSettingPeriodEndsFollowTheRules() throws Exception {
		// Starts 30 and 5 days ago. The first lasts 25 days, which reaches the second start
		// exactly.
		seed("{\"v\":2,\"a\":" + date(-30) + ",\"g\":25,\"f\":210},{\"v\":2,\"a\":" + date(-5) + ",\"g\":28,\"f\":210}", date(-30));

		// removing the later start: the first cycle runs on, its next start is predicted on day 29
		tap(day(-5));
		sheet().findViewById(R.id.btn_set_menstruation_start).performClick();
		assertFalse(sheet().findViewById(R.id.btn_set_menstruation_start).isSelected());
		assertEquals(0, calendarCell(aActivity, day(-5))[0] & START);
		// day(-30) is cycle day 1, so day(-2) is day 29. The predicted start falls there because
		// the profile length is 28.
		assertEquals(START, calendarCell(aActivity, day(-2))[0] & START);

		// a period end on day 4 ends the bleeding there; an end on day 3 replaces it
		tap(day(-27));
		// day(-27) is cycle day 4.
		sheet().findViewById(R.id.btn_set_menstruation_end).performClick();
		assertEquals(END, calendarCell(aActivity, day(-27))[0] & END);
		// No icon remains on day 5, because the bleeding ended on day 4.
		assertEquals(0, calendarCell(aActivity, day(-26))[2]);
		tap(day(-28));
		sheet().findViewById(R.id.btn_set_menstruation_end).performClick();
		// day(-28), cycle day 3, takes over the end and clears it from day 4.
		assertEquals(0, calendarCell(aActivity, day(-27))[0] & END);
		assertEquals(END, calendarCell(aActivity, day(-28))[0] & END);

		// the only start, on the first-start date, stays
		tap(day(-30));
		// Clicking the start again on the sole start, at the first-start date, leaves it selected
		// and saved.
		sheet().findViewById(R.id.btn_set_menstruation_start).performClick();
		assertTrue(sheet().findViewById(R.id.btn_set_menstruation_start).isSelected());
		assertEquals(210, savedDay(day(-30)).getInt("f"));
	}

	/** Saving a predicted start keeps it predicted; only "Periode beginnt" makes it a user start. */
	@Test
	public void predictedStartBecomesAUserStartOnlyByItsButton() throws Exception {
		start(-40);
		// A start 40 days ago plus the length of 28 puts the predicted start 12 days ago.
		final Calendar predicted = day(-12);
		tap(predicted);
		sheet().findViewById(R.id.additional_data_btn_frame_container).performClick();
		assertFalse(sheet().findViewById(R.id.btn_set_menstruation_start).isSelected());
		((TextView) sheet().findViewById(R.id.add_data_comment)).setText("Kopfweh");
		sheet().findViewById(R.id.add_data_commit).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(10, savedDay(predicted).getInt("f"));
		// Today still counts from the old start 40 days ago: day 41.
		assertEquals("41. ZT", text(aActivity.getWindow().getDecorView(), R.id.calendar_day_type_info));

		tap(predicted);
		sheet().findViewById(R.id.additional_data_btn_frame_container).performClick();
		assertFalse(sheet().findViewById(R.id.btn_set_menstruation_start).isSelected());
		sheet().findViewById(R.id.btn_set_menstruation_start).performClick();
		sheet().findViewById(R.id.add_data_commit).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(210, savedDay(predicted).getInt("f"));
		// Counted from day(-12) as day 1, today is day 13.
		assertEquals("13. ZT", text(aActivity.getWindow().getDecorView(), R.id.calendar_day_type_info));
		tap(predicted);
		// The saved user start shows as selected when the sheet opens again.
		assertTrue(sheet().findViewById(R.id.btn_set_menstruation_start).isSelected());
	}

	@Test
	public void switchingDaysWithUnsavedChangesAsks() throws Exception {
		start(-20);
		tap(day(0));
		sheet().findViewById(R.id.additional_data_btn_frame_container).performClick();
		// An unsaved change; tapping another day now must ask first.
		sheet().findViewById(R.id.add_data_sexual_intercourse).performClick();

		// "Ja" drops the change and shows the tapped day
		tap(day(-1));
		answer("Änderungen verwerfen?", DialogInterface.BUTTON_POSITIVE);
		assertEquals(label(day(-1)), text(sheet(), R.id.calendar_date));
		// No entry for today exists, so the change was dropped.
		assertFalse(TestSupport.readProfile().contains("\"a\":" + date(0)));

		// "Nein" saves the change, then shows the tapped day
		sheet().findViewById(R.id.add_data_sexual_intercourse).performClick();
		tap(day(0));
		answer("Änderungen verwerfen?", DialogInterface.BUTTON_NEGATIVE);
		assertEquals(label(day(0)), text(sheet(), R.id.calendar_date));
		// The change made on day(-1) was saved before day(0) opened.
		assertEquals(1, savedDay(day(-1)).getInt("f"));
	}

	/** 36.40 on cycle days 1-8, 36.70 on days 9-11 marks a rise over a cover line of 36.40. */
	@Test
	public void temperatureRiseGivesCoverLineAndPossibleOvulation() throws Exception {
		// day(-10) is cycle day 1. The loop gives days -9 to -3 a value of 36.40 and days -2 and
		// -1 a value of 36.70.
		final StringBuilder days = new StringBuilder("{\"v\":2,\"a\":" + date(-10) + ",\"t\":3640,\"g\":28,\"f\":210}");
		for (int i = -9; i < 0; i++) {
			days.append(",{\"v\":2,\"a\":").append(date(i)).append(",\"t\":").append(i < -2 ? 3640 : 3670).append('}');
		}
		// The first-start date is the seeded day(-10).
		seed(days.toString(), date(-10));

		// the third high value, entered but not counted: no rise yet
		enterTemperature(171, true);
		assertEquals(40, savedDay(day(0)).getInt("f"));
		assertFalse(Profile.getCalendarDay(day(-3)).isPossibleOvulation());
		assertEquals(0, Profile.getCalendarDay(day(-10)).getCoverLineTemperature());

		// The same value counted this time completes three highs, and the rise is found.
		enterTemperature(171, false);
		assertTrue(Profile.getCalendarDay(day(-3)).isPossibleOvulationCenter());
		assertTrue(Profile.getCalendarDay(day(-4)).isPossibleOvulation());
		assertTrue(Profile.getCalendarDay(day(-2)).isPossibleOvulation());
		// Only the three days around day(-3) are possible ovulation days.
		assertFalse(Profile.getCalendarDay(day(-5)).isPossibleOvulation());
		assertEquals(3640, Profile.getCalendarDay(day(-10)).getCoverLineTemperature());
	}

	@Test
	public void savingAPregnantMarkShowsThePregnancyDialog() throws Exception {
		start(-20);
		tap(day(0));
		sheet().findViewById(R.id.additional_data_btn_frame_container).performClick();
		sheet().findViewById(R.id.add_data_pregnant).performClick();
		// The dialog must not appear before the entry is saved.
		assertNull(ShadowDialog.getLatestDialog());
		sheet().findViewById(R.id.add_data_commit).performClick();
		ShadowLooper.idleMainLooper();

		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// Confirming closes the dialog and keeps the saved mark.
		dialog.findViewById(R.id.yes).performClick();
		assertFalse(dialog.isShowing());
		assertEquals(100, savedDay(day(0)).getInt("f"));
	}

	// ---- steps ----

	/** Day d of March 2024, counted on into April. */
	private static Calendar march2024(final int d) {
		// clear drops the time and other fields, so only the date is set.
		final Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 1);
		// add rolls past the month end, so d = 32 gives 1 April.
		c.add(Calendar.DAY_OF_MONTH, d - 1);
		return c;
	}

	/**
	 * Seeds a single period start at the given day offset from today. Both dialogs are marked as
	 * seen, so the calendar tab opens directly.
	 */
	private void start(final int startOffset) throws Exception {
		TestSupport.seedPeriodStart(startOffset);
		TestSupport.setSettings("disclaimer", "introduction");
		aActivity = TestSupport.startMain();
	}

	/**
	 * initial becomes the profile's "q" value. The tests pass the date of their earliest start.
	 */
	private void seed(final String days, final int initial) throws Exception {
		TestSupport.seedProfile("{\"d\":[" + days + "],\"l\":28,\"m\":5,\"q\":" + initial + "}");
		TestSupport.setSettings("disclaimer", "introduction");
		aActivity = TestSupport.startMain();
	}

	/**
	 * The whole sheet is used so that the ignore box is reachable. Commit saves today, then the
	 * looper runs the follow-up work.
	 */
	private void enterTemperature(final int progress, final boolean ignore) {
		tap(day(0));
		final View sheet = sheet();
		sheet.findViewById(R.id.additional_data_btn_frame_container).performClick();
		((SeekBar) sheet.findViewById(R.id.add_data_temperature_bar)).setProgress(progress);
		((CompoundButton) sheet.findViewById(R.id.add_data_temperature_ignore)).setChecked(ignore);
		sheet.findViewById(R.id.add_data_commit).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens the sheet for c, or the discard question when the open sheet has changes.
	 */
	private void tap(final Calendar c) {
		TestSupport.tapDay(aActivity, c);
	}

	private static String label(final Calendar c) {
		// Day.Month.Year without leading zeros, for example 5.3.2024, matching R.id.calendar_date.
		return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
	}

	private static String text(final View root, final int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Fragment overlay() {
		// Null when no sheet or overlay is open.
		return aActivity.getSupportFragmentManager().findFragmentById(R.id.overlay_top);
	}

	private View sheet() {
		final Fragment fragment = overlay();
		// Fails at once if the top overlay is something other than the add-data sheet.
		assertTrue(fragment instanceof AddDataTwoStepFragment);
		return fragment.getView();
	}

	private static void hold(final View button, final long millis) {
		final long t = SystemClock.uptimeMillis();
		// Both events share the down time t. UP is sent after the looper ran for millis, so
		// long-press handlers fire in between.
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	private static void answer(final String title, final int button) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The title check makes sure the expected question is being answered.
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		// Lets the work that follows the answer run before the test checks anything.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	private static JSONObject savedDay(final Calendar c) throws Exception {
		// Reads the stored profile fresh on each call, so it reflects every save so far.
		final JSONArray days = new JSONObject(TestSupport.readProfile()).getJSONArray("d");
		for (int i = 0; i < days.length(); i++) {
			if (days.getJSONObject(i).getInt("a") == CalendarDay.toDate(c)) {
				return days.getJSONObject(i);
			}
		}
		// A missing day fails the test and names the date in YYYYMMDD form.
		throw new AssertionError(CalendarDay.toDate(c) + " not saved");
	}
}
