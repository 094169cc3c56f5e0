/*
 * Checks the calendar tab with a period start three days back, a 28-day cycle and a 5-day period.
 * It covers the flags and icons each day cell carries, the Monday-based month grid, the jump back
 * to the current month, and the legend overlay. cell translates an offset from the period start
 * into a day relative to today before reading that day's cell.
 */
package de.evlator.neunmonate;

import static de.evlator.neunmonate.TestSupport.calendarCell;
import static de.evlator.neunmonate.TestSupport.day;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.ui.CalendarView6;
import de.evlator.ui.util.ViewUtil;

/** The calendar tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/**
	 * FERTILE masks the two low bits of a cell's flags, which hold levels 0 to 3 in the expected
	 * values; START masks the cycle-start bit.
	 */
	private static final int FERTILE = 0x03, START = 0x40;

	private MainActivity aActivity;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		TestSupport.seedPeriodStart(-3);
		TestSupport.setSettings("disclaimer", "introduction");
		aActivity = TestSupport.startMain();
	}

	/** Cycle 28, period 5 days. Offsets are days since the period start. */
	@Test
	public void gridMarksPeriodFertileDaysAndOvulationOfTheCycle() throws Exception {
		// Offsets 0 to 4 carry the period icon and offset 5 has none, matching a 5-day period.
		assertEquals(R.drawable.ic_menstruation_small, cell(4)[2]);
		assertEquals(0, cell(5)[2]);
		assertEquals(4, cell(3)[1]);
		// These are the levels for offsets 9 to 16, so level 3 falls on offsets 13 and 14.
		final int[] fertile = {0, 2, 2, 2, 3, 3, 2, 0};
		for (int i = 0; i < fertile.length; i++) {
			assertEquals("offset " + (9 + i), fertile[i], cell(9 + i)[0] & FERTILE);
		}
		assertEquals(R.drawable.ic_fertile_girl_small, cell(10)[2]);
		assertEquals(R.drawable.ic_ovulation_small, cell(14)[2]);
		assertEquals(R.drawable.ic_nidation_small, cell(19)[2]);
		assertEquals(0, cell(27)[0] & START);
		// The start bit sits on offset 28 and not 27, the first day of the next 28-day cycle.
		assertEquals(START, cell(28)[0] & START);
		assertEquals(R.drawable.ic_menstruation_small, cell(28)[2]);
	}

	/** The grid's weeks start on Monday also where the phone's week starts on Sunday. */
	@Test
	@Config(qualifiers = "en-rUS")
	public void monthPageHasTheRowsOfItsMondayWeeks() throws Exception {
		final Calendar january = Calendar.getInstance();
		january.clear();
		january.set(2027, Calendar.JANUARY, 1);
		final CalendarView6 grid = TestSupport.calendarGrid(aActivity, january);
		// The grid's aInWeeks field is read by reflection.
		assertEquals(5, TestSupport.field(grid, "aInWeeks"));
		final Calendar last = Calendar.getInstance();
		last.setTimeInMillis(grid.getDate());
		// Adding 34 days to the grid's first day reaches its 35th and last cell for 5 weeks. That
		// cell must be the month's last day, which falls on a Sunday, so the rows run Monday to
		// Sunday.
		last.add(Calendar.DAY_OF_YEAR, 5 * 7 - 1);
		assertEquals(20270131, CalendarDay.toDate(last));
	}

	@Test
	public void nowButtonAndLegend() throws Exception {
		final ListView list = ViewUtil.findViewByClass(aActivity.findViewById(R.id.container), ListView.class);
		// The list's current month lies 13 positions before its end, as the next assertion checks.
		final int thisMonth = list.getCount() - 13;
		assertEquals(thisMonth, list.getFirstVisiblePosition());
		// a few months back, as the user would scroll
		list.setSelection(thisMonth - 4);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(thisMonth - 4, list.getFirstVisiblePosition());
		aActivity.findViewById(R.id.calendar_day_now).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		// After the now button, the current month only has to lie within the visible range, not be
		// the first row.
		assertTrue(list.getFirstVisiblePosition() <= thisMonth && thisMonth <= list.getLastVisiblePosition());

		aActivity.findViewById(R.id.menu_top_info).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(legend() instanceof CalendarInfoFragment);
		assertTrue(legend().getView().isShown());
		// A second tap on the info button closes the legend again.
		aActivity.findViewById(R.id.menu_top_info).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(legend());
	}

	private int[] cell(final int offset) throws Exception {
		// The period start lies 3 days back, so offset 0 maps to day(-3) and offset 3 maps to
		// today.
		return calendarCell(aActivity, day(offset - 3));
	}

	private Fragment legend() {
		return aActivity.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
	}
}
