package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import de.evlator.neunmonate.helper.CalendarHelper;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.Profile;
import de.evlator.neunmonate.ui.CalendarView6;
import de.evlator.neunmonate.ui.OverlayView;
import de.evlator.ui.util.ViewUtil;

/** Day data entered through the add-data sheet, opened by tapping a day of the calendar tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AddDataTest {

	private MainActivity aActivity;

	@Before
	public void setUp() {
		TestSupport.newProcess();
	}

	@Test
	public void enteredDayIsSavedShownInCalendarAndShownAgain() throws Exception {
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
		hold(sheet.findViewById(R.id.add_data_temperature_plus), ViewConfiguration.getLongPressTimeout() + 50);
		assertEquals("36.45 °C", text(sheet, R.id.add_data_temperature_text));
		((CompoundButton) ((ViewGroup) sheet.findViewById(R.id.add_data_bleeding)).getChildAt(3)).performClick();
		((CompoundButton) ((ViewGroup) sheet.findViewById(R.id.add_data_cervical_mucus)).getChildAt(2)).performClick();
		sheet.findViewById(R.id.add_data_sexual_intercourse).performClick();
		sheet.findViewById(R.id.add_data_mittelschmerz).performClick();
		sheet.findViewById(R.id.add_data_mittelschmerz_info).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		final OverlayView info = sheet.findViewById(R.id.overlay_fragment);
		assertEquals(aActivity.getString(R.string.info_mittelschmerz), ((TextView) ViewUtil.findViewByClass(info, TextView.class)).getText().toString());
		final TextView comment = sheet.findViewById(R.id.add_data_comment);
		comment.requestFocus();
		final InputMethodManager ime = (InputMethodManager) aActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
		ime.showSoftInput(comment, 0);
		comment.setText("  Ziehen im Bauch ");
		sheet.findViewById(R.id.add_data_commit).performClick();
		ShadowLooper.idleMainLooper();

		assertNull(overlay());
		assertFalse(shadowOf(ime).isSoftInputVisible());
		final JSONObject saved = savedDay(today);
		assertEquals(2, saved.getInt("b"));
		assertEquals(2, saved.getInt("c"));
		assertEquals(3645, saved.getInt("t"));
		assertEquals("Ziehen im Bauch", saved.getString("e"));
		assertEquals(5, saved.getInt("f"));
		// the calendar cell: intercourse and comment marks, cycle day 21
		final int[] cell = cell(today);
		assertEquals(0x28, cell[0] & 0x28);
		assertEquals(21, cell[1]);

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
		assertEquals("Keine Angabe", text(sheet, R.id.add_data_temperature_text));
		assertEquals("", text(sheet, R.id.add_data_comment));
		sheet.findViewById(R.id.add_data_close).performClick();
		answer("Änderungen verwerfen?", DialogInterface.BUTTON_POSITIVE);
		assertNull(overlay());
		assertEquals(3645, savedDay(today).getInt("t"));
	}

	// ---- steps ----

	private void start(final int startOffset) throws Exception {
		final int s = CalendarDay.toDate(day(startOffset));
		TestSupport.seedProfile("{\"d\":[{\"v\":2,\"a\":" + s + ",\"g\":28,\"f\":210}],\"l\":28,\"m\":5,\"q\":" + s + "}");
		TestSupport.setSettings("disclaimer", "introduction");
		aActivity = TestSupport.startMain();
	}

	private static Calendar day(final int offset) {
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c;
	}

	private static String label(final Calendar c) {
		return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR);
	}

	private static String text(final View root, final int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Fragment overlay() {
		return aActivity.getSupportFragmentManager().findFragmentById(R.id.overlay_top);
	}

	private View sheet() {
		final Fragment fragment = overlay();
		assertTrue(fragment instanceof AddDataTwoStepFragment);
		return fragment.getView();
	}

	/** The month page of the calendar list that shows c, scrolled into view as the user would. */
	private CalendarView6 grid(final Calendar c) {
		final ListView list = ViewUtil.findViewByClass(aActivity.findViewById(R.id.container), ListView.class);
		list.setSelection((c.get(Calendar.YEAR) - 2015) * 12 + c.get(Calendar.MONTH));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		final String title = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY) + " " + c.get(Calendar.YEAR);
		for (int i = 0; i < list.getChildCount(); i++) {
			final View page = list.getChildAt(i);
			if (title.equals(text(page, R.id.cal_month_year))) {
				return page.findViewById(R.id.gridView);
			}
		}
		throw new AssertionError(title + " not shown");
	}

	/** Taps the cell of c in the month grid: a press and release at the cell's centre. */
	private void tap(final Calendar c) {
		final CalendarView6 grid = grid(c);
		final Calendar first = Calendar.getInstance();
		first.setTimeInMillis(grid.getDate());
		final Calendar last = (Calendar) c.clone();
		last.set(Calendar.DAY_OF_MONTH, last.getActualMaximum(Calendar.DAY_OF_MONTH));
		final int rows = CalendarHelper.daysDiff(first, last) / 7 + 1;
		final int cell = CalendarHelper.daysDiff(first, c);
		final float x = (cell % 7 + 0.5f) * grid.getWidth() / 7;
		final float y = (cell / 7 + 0.5f) * grid.getHeight() / rows;
		final long t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** What the grid draws for c: {flags, cycle day}. */
	private int[] cell(final Calendar c) throws Exception {
		final CalendarView6 grid = grid(c);
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		final Calendar first = Calendar.getInstance();
		first.setTimeInMillis(grid.getDate());
		final int cell = CalendarHelper.daysDiff(first, c);
		return new int[] {((int[]) field(grid, "aDateFlags"))[cell], ((int[]) field(grid, "aDateCycleDays"))[cell]};
	}

	private static Object field(final Object owner, final String name) throws Exception {
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void hold(final View button, final long millis) {
		final long t = SystemClock.uptimeMillis();
		button.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		button.dispatchTouchEvent(MotionEvent.obtain(t, t + millis, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	private static void answer(final String title, final int button) {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	private static JSONObject savedDay(final Calendar c) throws Exception {
		final JSONArray days = new JSONObject(TestSupport.readProfile()).getJSONArray("d");
		for (int i = 0; i < days.length(); i++) {
			if (days.getJSONObject(i).getInt("a") == CalendarDay.toDate(c)) {
				return days.getJSONObject(i);
			}
		}
		throw new AssertionError(CalendarDay.toDate(c) + " not saved");
	}
}
