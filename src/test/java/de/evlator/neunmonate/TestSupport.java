package de.evlator.neunmonate;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import de.evlator.io.FileManager;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.Profile;
import de.evlator.neunmonate.model.RemoteAppConfig;
import de.evlator.neunmonate.helper.CalendarHelper;
import de.evlator.neunmonate.ui.CalendarView6;
import de.evlator.ui.util.ViewUtil;

/**
 * Shared test steps. Robolectric gives every test a new Application and new data folders but keeps
 * the static fields of the app's classes, which a real process start would clear.
 */
final class TestSupport {

	private TestSupport() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears the process-wide state of the previous test and loads it again as Application.onCreate does. */
	static void newProcess() {
		clear(RememberHelper.class, "sTimes");
		clear(FileManager.class, "instance");
		clear(RemoteAppConfig.class, "sInstance");
		clear(RemoteAppConfig.class, "sFetchRunning");
		Profile.reloadProfileData(app());
		RememberHelper.initialize(app());
		FileManager.prepareInstance(app());
		RemoteAppConfig.getInstance().initConfig();
		ShadowLooper.idleMainLooper();
	}

	/** Writes files/profile and loads it, as a later app start finds it. */
	static void seedProfile(final String json) throws Exception {
		try (FileOutputStream out = app().openFileOutput("profile", Context.MODE_PRIVATE)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		Profile.reloadProfileData(app());
	}

	/** Seeds periodStartProfile(daysFromToday). */
	static void seedPeriodStart(final int daysFromToday) throws Exception {
		seedProfile(periodStartProfile(daysFromToday));
	}

	/** A profile with one period start daysFromToday days from today (negative: past), cycle 28, period 5. */
	static String periodStartProfile(final int daysFromToday) {
		final int day = date(daysFromToday);
		return "{\"d\":[{\"v\":2,\"a\":" + day + ",\"g\":28,\"f\":210}],\"l\":28,\"m\":5,\"q\":" + day + "}";
	}

	/** Sets flags in the "settings" preferences, e.g. "disclaimer" and "introduction". */
	static void setSettings(final String... keys) {
		for (final String key : keys) {
			app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
		}
	}

	static MainActivity startMain() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Waits until the profile writer thread has put the last saved state into files/profile. */
	static void awaitSave() throws InterruptedException {
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Save Profile Thread".equals(thread.getName())) {
				thread.join(5000);
			}
		}
	}

	static String readProfile() throws Exception {
		awaitSave();
		return new String(java.nio.file.Files.readAllBytes(app().getFileStreamPath("profile").toPath()), StandardCharsets.UTF_8);
	}

	/** Today plus offset days. */
	static Calendar day(final int offset) {
		final Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, offset);
		return c;
	}

	/** Today plus offset days as the profile stores a date (YYYYMMDD). */
	static int date(final int offset) {
		return CalendarDay.toDate(day(offset));
	}

	/** The month page of the calendar tab that shows c, scrolled into view as the user would. */
	static CalendarView6 calendarGrid(final MainActivity activity, final Calendar c) {
		final ListView list = ViewUtil.findViewByClass(activity.findViewById(R.id.container), ListView.class);
		list.setSelection((c.get(Calendar.YEAR) - 2015) * 12 + c.get(Calendar.MONTH));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		final String title = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY) + " " + c.get(Calendar.YEAR);
		for (int i = 0; i < list.getChildCount(); i++) {
			final View page = list.getChildAt(i);
			if (title.equals(((TextView) page.findViewById(R.id.cal_month_year)).getText().toString())) {
				return page.findViewById(R.id.gridView);
			}
		}
		throw new AssertionError(title + " not shown");
	}

	/** Taps the cell of c in the calendar tab: a press and release at the cell's centre. */
	static void tapDay(final MainActivity activity, final Calendar c) {
		final CalendarView6 grid = calendarGrid(activity, c);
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

	/** What the calendar tab draws for c: {flags, cycle day, first icon, second icon}. */
	static int[] calendarCell(final MainActivity activity, final Calendar c) throws Exception {
		final CalendarView6 grid = calendarGrid(activity, c);
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		final Calendar first = Calendar.getInstance();
		first.setTimeInMillis(grid.getDate());
		final int cell = CalendarHelper.daysDiff(first, c);
		final int[] icons = (int[]) field(grid, "aDateIcons");
		return new int[] {((int[]) field(grid, "aDateFlags"))[cell], ((int[]) field(grid, "aDateCycleDays"))[cell], icons[cell], icons[cell + 42]};
	}

	static Object field(final Object owner, final String name) throws ReflectiveOperationException {
		final Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private static void clear(final Class<?> owner, final String name) {
		try {
			final Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
