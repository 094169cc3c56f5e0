package de.evlator.neunmonate.helper;

import java.util.Calendar;
import java.util.Locale;

/**
 * Reads only the date fields of the calendars passed in and changes none of them.
 */
public final class CalendarHelper {

	private static final String[] SHORT_WEEK_DAYS = {"So", "Mo", "Di", "Mi", "Do", "Fr", "Sa"};

	private CalendarHelper() {
	}

	/**
	 * Calendar days from pFrom to pTo, positive when pTo is later. Computed from year, month and
	 * day, so the time of day and DST shifts don't count: 30.3.2024 23:00 to 1.4.2024 01:00 gives 2.
	 */
	public static int daysDiff(final Calendar pFrom, final Calendar pTo) {
		return (int) (toEpochDay(pTo) - toEpochDay(pFrom));
	}

	/**
	 * Days since 1.1.1970 in the proleptic Gregorian calendar.
	 */
	private static long toEpochDay(final Calendar pCalendar) {
		final int lMonth = pCalendar.get(Calendar.MONTH) + 1;
		// The year starts in March, so the leap day is the last day of the year.
		final long lYear = pCalendar.get(Calendar.YEAR) - (lMonth <= 2 ? 1 : 0);
		final long lEra = (lYear >= 0 ? lYear : lYear - 399) / 400;
		final long lYearOfEra = lYear - lEra * 400;
		final long lDayOfYear = (153 * (lMonth + (lMonth > 2 ? -3 : 9)) + 2) / 5 + pCalendar.get(Calendar.DAY_OF_MONTH) - 1;
		final long lDayOfEra = lYearOfEra * 365 + lYearOfEra / 4 - lYearOfEra / 100 + lDayOfYear;
		return lEra * 146097 + lDayOfEra - 719468;
	}

	/**
	 * "Mo" to "So".
	 */
	public static String getShortWeekDay(final Calendar pCalendar) {
		return SHORT_WEEK_DAYS[pCalendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY];
	}

	/**
	 * German month name, e.g. "März".
	 */
	public static String getMonth(final Calendar pCalendar) {
		return pCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY);
	}

	public static int getDayOfMonthAsNumber(final Calendar pCalendar) {
		return pCalendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * 1 for January.
	 */
	public static int getMonthNumber(final Calendar pCalendar) {
		return pCalendar.get(Calendar.MONTH) + 1;
	}

}
