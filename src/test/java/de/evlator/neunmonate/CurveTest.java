package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import de.evlator.neunmonate.ui.OverlayView;

/** Curve tab: drawn temperatures, day selection, add data for the selected day, legend and extra info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class CurveTest {

	private static final int SELECTED = 0xffe495aa;
	private static final int GRID = 0xfff8f2eb;

	private MainActivity aActivity;
	private View aCurve;

	/** A user cycle start 10 days ago (a separator column before it), 36.40 °C yesterday and 37.00 °C today. */
	@Before
	public void openCurve() throws Exception {
		TestSupport.newProcess();
		TestSupport.seedProfile("{\"d\":[{\"v\":2,\"a\":" + TestSupport.date(-38) + ",\"g\":28,\"f\":210},{\"v\":2,\"a\":" + TestSupport.date(-10) + ",\"g\":28,\"f\":210},"
				+ "{\"v\":2,\"a\":" + TestSupport.date(-1) + ",\"t\":3640},{\"v\":2,\"a\":" + TestSupport.date(0) + ",\"t\":3700}],\"l\":28,\"m\":5,\"q\":" + TestSupport.date(-38) + "}");
		TestSupport.setSettings("disclaimer", "introduction");
		aActivity = TestSupport.startMain();
		aActivity.findViewById(R.id.menu_item_curve).performClick();
		ShadowLooper.idleMainLooper();
		aCurve = aActivity.findViewById(R.id.curve_view);
	}

	@Test
	public void curveDrawsTheEnteredTemperaturesOnTheirGridLines() {
		// The top grid line is 38.2 °C and each line below is 0.2 °C less: 37.0 is line 6, 36.4 line 9.
		assertEquals(6, pointLine(render()), 0.1);
		click(R.id.curve_view_prev);
		assertEquals(9, pointLine(render()), 0.1);
	}

	@Test
	public void prevNextTodayAndTapSelectADayAndAddDataOpensForIt() {
		final int[] today = selectedColumn(render());
		click(R.id.curve_view_prev);
		click(R.id.curve_view_prev);
		final int[] twoBack = selectedColumn(render());
		assertEquals(TestSupport.date(-2), addDataDate());
		click(R.id.curve_view_next);
		assertEquals(TestSupport.date(-1), addDataDate());

		// a tap on the column of 4 days ago, right of the separator before the cycle start 10 days ago
		final int pitch = (today[0] - twoBack[0]) / 2;
		tap((today[0] + today[1]) / 2 - 4 * pitch);
		assertEquals(TestSupport.date(-4), addDataDate());
		// and one on 12 days ago, left of that separator
		tap((today[0] + today[1]) / 2 - 13 * pitch);
		assertEquals(TestSupport.date(-12), addDataDate());

		click(R.id.calendar_day_now);
		assertEquals(TestSupport.date(0), addDataDate());

		// tomorrow: no data for the future, and the chart scrolls so the whole column shows (today's
		// last column may lie under the scroll bar, so the width is compared with an inner column)
		click(R.id.curve_view_next);
		assertEquals(View.INVISIBLE, aActivity.findViewById(R.id.additional_data_btn_frame).getVisibility());
		final int[] tomorrow = selectedColumn(render());
		assertEquals(twoBack[1] - twoBack[0], tomorrow[1] - tomorrow[0]);
		assertTrue(tomorrow[1] < aCurve.getWidth() - 1);
	}

	@Test
	public void legendAndExtraInfoOpenAndClose() {
		final View info = aActivity.findViewById(R.id.menu_top_info);
		info.performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(overlay() instanceof CurveInfoFragment);
		assertEquals(View.INVISIBLE, aActivity.findViewById(R.id.additional_data_btn_frame).getVisibility());
		// the bold "Blutung" carries the bleeding colour
		final Spanned bleeding = (Spanned) ((TextView) aActivity.findViewById(R.id.curve_legend_bleeding_type)).getText();
		final ForegroundColorSpan[] colours = bleeding.getSpans(0, 7, ForegroundColorSpan.class);
		assertEquals(1, colours.length);
		assertEquals(0xff990000, colours[0].getForegroundColor());
		assertEquals(7, bleeding.getSpanEnd(colours[0]));
		info.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(null, overlay());
		assertEquals(View.VISIBLE, aActivity.findViewById(R.id.additional_data_btn_frame).getVisibility());

		aActivity.findViewById(R.id.curve_extra_info).performClick();
		ShadowLooper.idleMainLooper();
		final OverlayView bubble = aActivity.findViewById(R.id.overlay_fragment);
		final TextView text = (TextView) ((android.view.ViewGroup) bubble.getChildAt(0)).getChildAt(0);
		assertTrue(text.isShown());
		assertEquals(aActivity.getString(R.string.curve_extra_info), text.getText().toString());
	}

	private Fragment overlay() {
		return aActivity.getSupportFragmentManager().findFragmentById(R.id.overlay_container);
	}

	private void click(final int id) {
		aActivity.findViewById(id).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void tap(final int x) {
		final long now = SystemClock.uptimeMillis();
		aCurve.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
		aCurve.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
		ShadowLooper.idleMainLooper();
	}

	/** Opens the add-data sheet with the curve's button, reads the day it shows and closes it again. */
	private int addDataDate() {
		assertEquals(View.VISIBLE, aActivity.findViewById(R.id.additional_data_btn_frame).getVisibility());
		click(R.id.additional_data_btn_frame_container);
		final Fragment sheet = aActivity.getSupportFragmentManager().findFragmentById(R.id.overlay_top);
		assertTrue(sheet instanceof AddDataTwoStepFragment);
		final String[] dmy = ((TextView) sheet.getView().findViewById(R.id.calendar_date)).getText().toString().split("\\.");
		aActivity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertFalse(sheet.isAdded());
		return Integer.parseInt(dmy[2]) * 10000 + Integer.parseInt(dmy[1]) * 100 + Integer.parseInt(dmy[0]);
	}

	/** Draws the chart's scroll view for a while of frames, as the screen would while it scrolls. */
	private Bitmap render() {
		final View scroll = (View) aCurve.getParent();
		final Bitmap bitmap = Bitmap.createBitmap(scroll.getWidth(), scroll.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 20; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(50));
			ShadowLooper.idleMainLooper();
			scroll.draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	/** First and last x of the selected (pink) column in the top row of the chart. */
	private static int[] selectedColumn(final Bitmap bitmap) {
		int first = -1, last = -1;
		for (int x = 0; x < bitmap.getWidth(); x++) {
			if (bitmap.getPixel(x, 2) == SELECTED) {
				if (first < 0) first = x;
				last = x;
			}
		}
		assertTrue("no selected column", first >= 0);
		assertEquals("one selected column", last - first + 1, countSelected(bitmap, first, last));
		return new int[] { first, last };
	}

	private static int countSelected(final Bitmap bitmap, final int first, final int last) {
		int n = 0;
		for (int x = first; x <= last; x++) if (bitmap.getPixel(x, 2) == SELECTED) n++;
		return n;
	}

	/** Grid line number (0 = top) at the centre of the white point drawn in the selected column. */
	private static double pointLine(final Bitmap bitmap) {
		final int[] column = selectedColumn(bitmap);
		final int x = (column[0] + column[1]) / 2;
		int top = -1, bottom = -1, line0 = -1, line1 = -1;
		for (int y = 0; y < bitmap.getHeight() && (bottom < 0 || line1 < 0); y++) {
			final int pixel = bitmap.getPixel(x, y);
			if (pixel == GRID) {
				if (line0 < 0) line0 = y; else if (line1 < 0) line1 = y;
			} else if (pixel == 0xffffffff && bottom < 0) {
				if (top < 0) top = y;
			} else if (top >= 0 && bottom < 0) {
				bottom = y - 1;
			}
		}
		assertTrue("no point in the selected column", top >= 0);
		return ((top + bottom) / 2.0 - line0) / (line1 - line0);
	}
}
