/*
 * Starts MainActivity with no stored profile and walks the first-start flow. That flow runs from
 * the entry form in the overlay above everything to the disclaimer, then the main screen and the
 * question about an introduction. The enter helper fills the two length fields and commits, and
 * the tests check what lands in the "profile" file and in the "settings" preferences after each
 * screen. Invalid lengths and future dates are refused without writing anything. The last test
 * answers the introduction question and pages through the help pager until it closes.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.ui.util.TypefaceCache;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest {

	@Before
	public void setUp() {
		TestSupport.newProcess();
	}

	/**
	 * Every first-run screen sits in overlay_above_all, so this returns whichever of them is
	 * current, or null once all are done.
	 */
	private static Fragment aboveAll(final MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.overlay_above_all);
	}

	private static void enter(final View root, final String cycleLength, final String duration) {
		((TextView) root.findViewById(R.id.settings_cycle_length)).setText(cycleLength);
		((TextView) root.findViewById(R.id.settings_menstruation_duration)).setText(duration);
		// The commit and the next screen are posted, so the looper is idled before any assertion.
		root.findViewById(R.id.add_data_commit).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void firstStartSavesProfileThenDisclaimerThenMainScreenAndIntroQuestion() throws Exception {
		final MainActivity activity = TestSupport.startMain();
		final View root = aboveAll(activity).getView();
		// the bold label's part after its comma is drawn in normal weight
		final TextView label = root.findViewById(R.id.add_data_cycle_day_label);
		final TextPaint paint = new TextPaint();
		paint.setTypeface(label.getTypeface());
		((Spanned) label.getText()).getSpans(0, label.length(), TypefaceCache.TypefaceCacheStyleSpan.class)[0].updateDrawState(paint);
		assertEquals(Typeface.NORMAL, paint.getTypeface().getStyle());
		final View info = root.findViewById(R.id.settings_cycle_length_info);
		info.performClick();
		ShadowLooper.idleMainLooper();
		// Tapping the info icon adds a bubble as the first child of the overlay fragment group,
		// and the bubble's first child holds the text.
		final ViewGroup bubble = (ViewGroup) ((ViewGroup) root.findViewById(R.id.overlay_fragment)).getChildAt(0);
		assertEquals(activity.getString(R.string.info_cycle_length), ((TextView) bubble.getChildAt(0)).getText().toString());
		final int[] bubbleAt = new int[2];
		final int[] rowAt = new int[2];
		bubble.getLocationInWindow(bubbleAt);
		((View) info.getParent()).getLocationInWindow(rowAt);
		// The bubble's top must equal the bottom of the info icon's row, that is, the row's top
		// plus its height.
		assertEquals(rowAt[1] + ((View) info.getParent()).getHeight(), bubbleAt[1]);
		enter(root, "30", "4");

		final int today = CalendarDay.toDate((Calendar) null);
		// The whole file is compared, so key order and fields matter. The single day entry carries
		// the cycle length 30 in "g", "l" is 30 and "m" is 4. "a" and "q" both hold
		// CalendarDay.toDate(null), because the form's date was left untouched.
		assertEquals("{\"d\":[{\"v\":2,\"a\":" + today + ",\"g\":30,\"f\":210}],\"l\":30,\"m\":4,\"q\":" + today + "}", TestSupport.readProfile());
		final Fragment disclaimer = aboveAll(activity);
		assertTrue(disclaimer instanceof DisclaimerFragment);
		assertTrue(disclaimer.getView().isShown());

		disclaimer.getView().findViewById(R.id.add_data_commit).performClick();
		ShadowLooper.idleMainLooper();
		// Accepting the disclaimer stores a true flag under "disclaimer" in the "settings"
		// preferences.
		assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("disclaimer", false));
		assertEquals(null, aboveAll(activity));
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MainFragment);
		// The period started today, so the main screen shows cycle day 1 and the period day type.
		assertEquals("1. ZT", ((TextView) activity.findViewById(R.id.calendar_day_type_info)).getText().toString());
		assertEquals("Periode", ((TextView) activity.findViewById(R.id.calendar_day_type)).getText().toString());

		// The remote config has loaded by now, so the introduction question follows.
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Wollen Sie eine Einführung in die App ansehen?", Shadows.shadowOf(dialog).getTitle().toString());
	}

	@Test
	public void refusesMissingOrInvalidLengthsAndFutureDates() throws Exception {
		final MainActivity activity = TestSupport.startMain();
		final View root = aboveAll(activity).getView();
		// The cases in order are an empty cycle length, an empty period length, a non-numeric
		// cycle length and a period length of 0; each leaves the form in place.
		for (final String[] lengths : new String[][] {{"", "5"}, {"28", ""}, {"x", "5"}, {"28", "0"}}) {
			enter(root, lengths[0], lengths[1]);
			assertTrue(aboveAll(activity) instanceof FirstStartFragment);
		}
		// No profile file is written for any refused case.
		assertFalse(activity.getFileStreamPath("profile").exists());

		final TextView date = root.findViewById(R.id.add_data_last_menstruation_day_text);
		final String todayText = date.getText().toString();
		final Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		root.findViewById(R.id.add_data_last_menstruation_day_container).performClick();
		final DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		// A future date is rejected: the shown date keeps its previous text, and the app's own
		// toast view, not a platform toast, shows the message.
		assertEquals(todayText, date.getText().toString());
		final ViewGroup toast = activity.findViewById(R.id.my_toast);
		assertTrue(toast.isShown());
		assertEquals("Es ist nicht möglich Daten für die Zukunft einzutragen", ((TextView) toast.getChildAt(0)).getText().toString());

		// A past date is taken.
		final Calendar past = Calendar.getInstance();
		past.add(Calendar.DAY_OF_MONTH, -3);
		root.findViewById(R.id.add_data_last_menstruation_day_container).performClick();
		final DatePickerDialog picker2 = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker2.updateDate(past.get(Calendar.YEAR), past.get(Calendar.MONTH), past.get(Calendar.DAY_OF_MONTH));
		picker2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		enter(root, "28", "5");
		// The picked past date, three days back, is stored under "q".
		assertTrue(TestSupport.readProfile().contains("\"q\":" + CalendarDay.toDate(past)));
		assertTrue(aboveAll(activity) instanceof DisclaimerFragment);
	}

	@Test
	public void introductionYesOpensHelpPagerThatPagesAndCloses() throws Exception {
		// A profile already exists, so the activity opens on the disclaimer, which is accepted
		// next.
		TestSupport.seedPeriodStart(0);
		final MainActivity activity = TestSupport.startMain();
		aboveAll(activity).getView().findViewById(R.id.add_data_commit).performClick();
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		final AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Wollen Sie eine Einführung in die App ansehen?", Shadows.shadowOf(question).getTitle().toString());
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A full second lets the help overlay's transition finish before it is checked.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		assertTrue(aboveAll(activity) instanceof HelpFragment);
		final View help = aboveAll(activity).getView();
		final ViewPager pager = help.findViewById(R.id.help_pager);
		final ViewGroup dots = help.findViewById(R.id.help_pager_progress);
		// There are eight dots, one per help page.
		assertEquals(8, dots.getChildCount());
		// a tap on a page turns to the next one, the dots follow; a tap on the last page closes
		for (int page = 0; page < 8; page++) {
			assertEquals(page, pager.getCurrentItem());
			for (int i = 0; i < 8; i++) {
				// Only the dot for the current page is selected.
				assertEquals(i == page, dots.getChildAt(i).isSelected());
			}
			pager.getChildAt(0).performClick();
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		}
		assertEquals(null, aboveAll(activity));
		// Closing from the last page stores a true "introduction" flag.
		assertTrue(activity.getSharedPreferences("settings", 0).getBoolean("introduction", false));
	}
}
