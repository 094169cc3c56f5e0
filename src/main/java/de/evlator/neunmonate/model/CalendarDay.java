/*
 * Models one logged day (date, bleeding and mucus readings, temperature, notes and a bit set of
 * observations) and converts it to and from a compact JSON object. The date is held as year*10000
 * + month*100 + day. Static helpers convert between that integer and Calendar, count days between
 * dates and add days, all through two shared scratch Calendar instances. fromJSON decodes keyed
 * values and then runs the version migrations in order up to the current version. toJSON always
 * writes the current version, so a record it wrote needs no migration when reloaded. Low flag bits
 * are persisted observations; the top four bits hold fertility and ovulation marks that toJSON
 * does not write.
 */
package de.evlator.neunmonate.model;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.JsonWriter;

import de.evlator.neunmonate.helper.CalendarHelper;
import de.evlator.util.Helper;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Calendar;

public class CalendarDay {
	/**
	 * Each observation flag owns one low bit of flags, and toJSON maps every one of these nine
	 * bits to one bit of a decimal digit in the "f" value.
	 */
	static final int FLAG_IGNORE_TEMPERATURE = 0x0020;
	private static final int FLAG_SEXUAL_INTERCOURSE = 0x0001;
	private static final int FLAG_MEDICATIONS = 0x0002;
	private static final int FLAG_MITTELSCHMERZ = 0x0004;
	static final int FLAG_MENSTRUATION_CYCLE_START = 0x0008;
	private static final int FLAG_LH_TEST_POSITIVE = 0x0010;
	static final int FLAG_MENSTRUATION_CYCLE_END = 0x0100;
	private static final int FLAG_PREGNANT = 0x0040;
    static final int FLAG_USER_CREATED = 0x0080;

    /**
     * 0xC0000000 >>> 2 is 0x30000000, the two bits that hold the fertility level: 0x1 low, 0x2
     * normal, 0x3 high, 0 none.
     */
    private static final int PFLAG_FERTILE_MASK = 0xC0000000 >>> 2;
	static final int PFLAG_FERTILE_LOW = 0x10000000;
	static final int PFLAG_FERTILE_NORMAL = 0x20000000;
	static final int PFLAG_FERTILE_HIGH = 0x30000000;
	static final int PFLAG_POSSIBLE_OVULATION = 0x40000000;
	/**
	 * 0x80000000 is the sign bit, so any flags value carrying this mark is negative.
	 */
	static final int PFLAG_POSSIBLE_OVULATION_OVERHEAD = 0x80000000;
	/**
	 * 0xFFFFFFFF << 28 is 0xF0000000, which covers the fertility level and both ovulation bits.
	 */
	static final int PFLAG_MASK = 0xFFFFFFFF << 28;

	int date;
	private BleedingType bleedingType;
	private CervicalMucusType cervicalMucusType;
	/**
	 * 0 means no reading: toJSON omits it and isEmpty treats it as empty.
	 */
	int temperature;
	int flags;
	private String symptoms, comment;
	CalendarDayType dayType;
	int cycleLength;		// nur gespeichert, wenn menstruationCycleStart=true
	/**
	 * Never written to or read from JSON; only the copy constructor carries it.
	 */
	int coverLineTemperature;

	/**
	 * Written as "v" by toJSON; fromJSON migrates older records up to this value.
	 */
	private static final int CALENDAR_DAY_VERSION_CURRENT = 2;

	/**
	 * Scratch calendars reused by the static helpers and by getDaysDiff; each call overwrites
	 * their fields, so their contents are only valid until the next helper call.
	 */
	private static final Calendar sCalendar1 = Calendar.getInstance(), sCalendar2 = Calendar.getInstance();

	private CalendarDay() {
	}

	/**
	 * Backs clone(). Every field is copied, and the strings and enum values are shared by
	 * reference.
	 */
	private CalendarDay(CalendarDay aSource) {
		date = aSource.date;
		temperature = aSource.temperature;
		bleedingType = aSource.bleedingType;
		cervicalMucusType = aSource.cervicalMucusType;
		flags = aSource.flags;
		symptoms = aSource.symptoms;
		comment = aSource.comment;
		dayType = aSource.dayType;
		cycleLength = aSource.cycleLength;
		coverLineTemperature = aSource.coverLineTemperature;
	}

	public CalendarDay(Calendar aCalendar, CalendarDayType aDayType) {
		this.date = toDate(aCalendar);
		this.dayType = aDayType;
	}

	public CalendarDay(int aDate, CalendarDayType aDayType) {
		this.date = aDate;
		this.dayType = aDayType;
	}

    /**
     * Keys that are missing leave their defaults (0 or null), and unknown keys are skipped. A
     * malformed "f" value raises IOException.
     */
    static CalendarDay fromJSON(JsonReader aJsonReader) throws IOException {
        CalendarDay out = new CalendarDay();
        String n;
        int v;
        // Records without "v" count as version 0 and go through every migration.
        int version = 0;  // default 0 for data without version
        int a, b, c;
        aJsonReader.beginObject();
        while ( aJsonReader.peek() == JsonToken.NAME ) {
            n = aJsonReader.nextName();
            if      ( "v".equals(n) ) { version = aJsonReader.nextInt(); }
            else if ( "a".equals(n) ) { out.date = aJsonReader.nextInt(); }
            else if ( "b".equals(n) ) { v = aJsonReader.nextInt(); out.bleedingType = BleedingType.valueOf(v); }
            else if ( "c".equals(n) ) { v = aJsonReader.nextInt(); out.cervicalMucusType = CervicalMucusType.valueOf(v); }
            else if ( "t".equals(n) ) { out.temperature = aJsonReader.nextInt(); }
            else if ( "e".equals(n) ) { out.comment = aJsonReader.nextString().intern(); }
            else if ( "g".equals(n) ) { out.cycleLength = aJsonReader.nextInt(); }
            else if ( "s".equals(n) ) { out.symptoms = aJsonReader.nextString().intern(); }
            else if ( "f".equals(n) ) {
                // "f" is a decimal number with three flag bits per digit. Units: intercourse 1,
                // medications 2, mittelschmerz 4. Tens: cycle start 1, LH positive 2, ignore
                // temperature 4. Hundreds: pregnant 1, user created 2, cycle end 4. For example,
                // 215 gives intercourse and mittelschmerz, cycle start, and user created.
                v = aJsonReader.nextInt();
                // A negative value would produce negative remainders, so it is rejected as
                // malformed.
                if ( v < 0 ) throw new IOException();
                c = v % 10; v /= 10;
                // A digit above 7 would need a fourth bit, so it is rejected.
                if ( c > 7 ) throw new IOException();
                if ( (c & 1) != 0 ) out.flags |= FLAG_SEXUAL_INTERCOURSE;
                if ( (c & 2) != 0 ) out.flags |= FLAG_MEDICATIONS;
                if ( (c & 4) != 0 ) out.flags |= FLAG_MITTELSCHMERZ;
                b = v % 10; v /= 10;
                if ( b > 7 ) throw new IOException();
                if ( (b & 1) != 0 ) out.flags |= FLAG_MENSTRUATION_CYCLE_START;
                if ( (b & 2) != 0 ) out.flags |= FLAG_LH_TEST_POSITIVE;
                if ( (b & 4) != 0 ) out.flags |= FLAG_IGNORE_TEMPERATURE;
                a = v % 10; v /= 10;
                if ( a > 7 ) throw new IOException();
                if ( (a & 1) != 0 ) out.flags |= FLAG_PREGNANT;
                if ( (a & 2) != 0 ) out.flags |= FLAG_USER_CREATED;
                if ( (a & 4) != 0 ) out.flags |= FLAG_MENSTRUATION_CYCLE_END;
                // Digits beyond the hundreds are still checked for range, but they set no flags.
                while ( v > 0 ) {
	                if ( (v % 10) > 7 ) throw new IOException();
                    v /= 10;
                }
            }
            else { aJsonReader.skipValue(); }
        }
        aJsonReader.endObject();
        // Applies each migration from the stored version onward: version 0 runs both conversions,
        // version 1 only the second, and 2 or any other value runs none.
        loop: do {
            switch ( version ) {
                case 0: convertV0ToV1(out); ++version; continue loop;
                case 1: convertV1ToV2(out); ++version; continue loop;
                case CALENDAR_DAY_VERSION_CURRENT: break loop;
                default: break loop;
            }
        }
        while ( true );
        return out;
    }

	private static void convertV0ToV1(CalendarDay aCalendarDay) {
		// Rescales old temperatures by ten, e.g. 365 becomes 3650.
		aCalendarDay.temperature *= 10;
	}

    private static void convertV1ToV2(CalendarDay aCalendarDay) {
        // From version 2 on, cycle-start days also carry the user-created flag.
        if ( aCalendarDay.isMenstruationCycleStart() ) {
            aCalendarDay.setIsUserCreatedData(true);
        }
    }

	public static int toDate(Calendar aCalendar) {
		// null means now, and sCalendar1 is overwritten with the current time.
		if ( aCalendar == null ) { aCalendar = sCalendar1; aCalendar.setTimeInMillis(System.currentTimeMillis()); }
		// MONTH is zero-based, so 1 is added. January day 7 of year Y gives Y*10000 + 107, and the
		// integers sort in date order.
		return aCalendar.get(Calendar.YEAR) * 10000 + (aCalendar.get(Calendar.MONTH) + 0 + 1) * 100 + aCalendar.get(Calendar.DATE);
	}

	public static int toDate(long aTimeInMillis) {
		Calendar aCalendar = sCalendar1;
		aCalendar.setTimeInMillis(aTimeInMillis);
		return aCalendar.get(Calendar.YEAR) * 10000 + (aCalendar.get(Calendar.MONTH) + 0 + 1) * 100 + aCalendar.get(Calendar.DATE);
	}

	public static Calendar toCalendar(int aDate, Calendar aCalendar) {
		if ( aCalendar == null ) aCalendar = Calendar.getInstance();
		// clear() drops stale fields from a reused calendar and leaves the time at the start of
		// the day.
		aCalendar.clear();
		aCalendar.set(Calendar.YEAR, aDate / 10000);
		// Reverses toDate: the hundreds and tens digits give the month, less 1 for Calendar's
		// zero-based months.
		aCalendar.set(Calendar.MONTH, (aDate / 100 % 100) - 1 + 0);
		aCalendar.set(Calendar.DATE, aDate % 100);
		return aCalendar;
	}

	public static int getDaysDiff(int aDate, Calendar aCalendar) {
		Calendar aNewCalendar = sCalendar1;
		toCalendar(aDate, aNewCalendar);
		return CalendarHelper.daysDiff(aNewCalendar, aCalendar);
	}

	public static int addDays(int aDate, int aDays) {
		Calendar aCalendar = sCalendar1;
		toCalendar(aDate, aCalendar);
		// Adding to DAY_OF_YEAR carries over month and year boundaries, and a negative aDays moves
		// backwards.
		aCalendar.add(Calendar.DAY_OF_YEAR, aDays);
		aDate = toDate(aCalendar);
		return aDate;
	}

	/**
	 * Returns null for null input and for any IOException, including the "f" values that fromJSON
	 * rejects.
	 */
	public static CalendarDay fromJSONString(String aJSON) {
		if ( aJSON != null ) 
			try {
				return fromJSON(new JsonReader(new StringReader(aJSON)));
			}
			catch (IOException aException) {
				return null;
			}
		return null;
	}

	@Override
	public boolean equals(Object aOther) {
		// Strict form: null and None are not treated as equal.
		return (aOther instanceof CalendarDay) && equals(aOther, false);
	}

	/**
	 * Compares date, temperature, both readings, all flag bits, comment and symptoms; dayType,
	 * cycleLength and coverLineTemperature are ignored. With aAllowNone, a null bleeding type
	 * matches None and a null mucus type matches Undetermined, in either direction.
	 */
	public boolean equals(Object aOther, boolean aAllowNone) {
		return 
		( aOther == this ) 
			||
			(
			( aOther instanceof CalendarDay ) 
			&&
			(
				( ( ((CalendarDay) aOther).date == date ) 
				&& ( ((CalendarDay) aOther).temperature == this.temperature ) 
				&& ( ((CalendarDay) aOther).bleedingType == this.bleedingType 
					|| ( aAllowNone && ( ( this.bleedingType == null && ((CalendarDay) aOther).bleedingType == BleedingType.None )
					|| ( this.bleedingType == BleedingType.None && ((CalendarDay) aOther).bleedingType == null ) ) ) )
				&& ( ((CalendarDay) aOther).cervicalMucusType == this.cervicalMucusType 
					|| ( aAllowNone && ( ( this.cervicalMucusType == null && ((CalendarDay) aOther).cervicalMucusType == CervicalMucusType.Undetermined )
					|| ( this.cervicalMucusType == CervicalMucusType.Undetermined && ((CalendarDay) aOther).cervicalMucusType == null ) ) ) )
				&& ( ((CalendarDay) aOther).flags == this.flags )
				&& Helper.equals(((CalendarDay) aOther).comment, this.comment)
				&& Helper.equals(((CalendarDay) aOther).symptoms, this.symptoms)
				)
			)
		);
	}

	public int getDate() {
		return date;
	}

	public String getHumanReadableDate() {
		// Day.month.year without zero padding, e.g. day 5 of month 3 gives "5.3." followed by the
		// year.
		return "" + (date % 100) + "." + ((date / 100 % 100) + 0)+ "." + (date / 10000);
	}

	static String getDateAndTimeStringForBackupFile(long now) {
		Calendar aCalendar = Calendar.getInstance();
		aCalendar.clear();
		aCalendar.setTimeInMillis(now);
		// Builds day_month_year_hour_minute with two-digit padding on a 24-hour clock, e.g. 7:05
		// on day 9 of month 1 gives "09_01_", then the year, then "_07_05".
		return (aCalendar.get(Calendar.DATE) < 10 ? "0" + aCalendar.get(Calendar.DATE) : aCalendar.get(Calendar.DATE))
			+ "_" + (aCalendar.get(Calendar.MONTH)+1 < 10 ? "0" + (aCalendar.get(Calendar.MONTH)+1) : aCalendar.get(Calendar.MONTH)+1)
			+ "_" + aCalendar.get(Calendar.YEAR)
			+ "_" + (aCalendar.get(Calendar.HOUR_OF_DAY) < 10 ? "0" + aCalendar.get(Calendar.HOUR_OF_DAY) : aCalendar.get(Calendar.HOUR_OF_DAY))
			+ "_" + (aCalendar.get(Calendar.MINUTE) < 10 ? "0" + aCalendar.get(Calendar.MINUTE) : aCalendar.get(Calendar.MINUTE));
	}

	public void setDate(Calendar aCalendar) {
		date = toDate(aCalendar);
	}

	public CalendarDayType getDayType() {
		// A cycle-start day with no type set still reports Menstruation.
		if ( dayType == null && (flags & FLAG_MENSTRUATION_CYCLE_START) != 0 )
			return CalendarDayType.Menstruation;
		return dayType;
	}

	String getDayAsString() {
		// date % 100 is the day of the month.
		return Integer.toString(date % 100);
	}

	public int getDay() {
		return date % 100;
	}

	public BleedingType getBleedingType() {
		return bleedingType;
	}

	public CalendarDay setBleedingType(BleedingType aBleedingType) {
		bleedingType = aBleedingType;
		return this;
	}
    public CervicalMucusType getCervicalMucusType() {
        return cervicalMucusType;
    }

    public CalendarDay setCervicalMucusType(CervicalMucusType aCervicalMucusType) {
        cervicalMucusType = aCervicalMucusType;
        return this;
    }

    public int getTemperature() {
		return temperature;
	}

	public CalendarDay setTemperature(int aTemperature) {
		temperature = aTemperature;
		return this;
	}

	public boolean getIgnoreTemperature() {
		return (flags & FLAG_IGNORE_TEMPERATURE) != 0;
	}

	public CalendarDay setIgnoreTemperature(boolean aIgnoreTemperature) {
		// Clearing and then setting changes only this bit and leaves the others intact; every flag
		// setter follows this pattern.
		flags &= ~FLAG_IGNORE_TEMPERATURE;
		flags |= aIgnoreTemperature ? FLAG_IGNORE_TEMPERATURE : 0;
		return this;
	}
    public boolean getSexualIntercourse() {
        return (flags & FLAG_SEXUAL_INTERCOURSE) != 0;
    }

    public CalendarDay setSexualIntercourse(boolean aSexualIntercourse) {
        flags &= ~FLAG_SEXUAL_INTERCOURSE;
        flags |= aSexualIntercourse ? FLAG_SEXUAL_INTERCOURSE : 0;
        return this;
    }

    public boolean getMedications() {
        return (flags & FLAG_MEDICATIONS) != 0;
    }

    public CalendarDay setMedications(boolean aMedications) {
        flags &= ~FLAG_MEDICATIONS;
        flags |= aMedications ? FLAG_MEDICATIONS : 0;
        return this;
    }

    public boolean getMittelschmerz() {
        return (flags & FLAG_MITTELSCHMERZ) != 0;
    }

    public CalendarDay setMittelschmerz(boolean aMittelschmerz) {
        flags &= ~FLAG_MITTELSCHMERZ;
        flags |= aMittelschmerz ? FLAG_MITTELSCHMERZ : 0;
        return this;
    }

    public boolean isMenstruationCycleStart() {
        return (flags & FLAG_MENSTRUATION_CYCLE_START) != 0;
    }

    CalendarDay setMenstruationCycleStart(boolean aMenstruationCycleStart) {
        flags &= ~FLAG_MENSTRUATION_CYCLE_START;
        flags |= aMenstruationCycleStart ? FLAG_MENSTRUATION_CYCLE_START : 0;
        return this;
    }

    public boolean isMenstruationCycleEnd() {
        return (flags & FLAG_MENSTRUATION_CYCLE_END) != 0;
    }

    CalendarDay setIsMenstruationCycleEnd(boolean aIsMenstruationCycleEnd) {
        flags &= ~FLAG_MENSTRUATION_CYCLE_END;
        flags |= aIsMenstruationCycleEnd ? FLAG_MENSTRUATION_CYCLE_END : 0;
        return this;
    }

    public boolean getLHTestPositive() {
        return (flags & FLAG_LH_TEST_POSITIVE) != 0;
    }

    public CalendarDay setLHTestPositive(boolean aPositive) {
        flags &= ~FLAG_LH_TEST_POSITIVE;
        flags |= aPositive ? FLAG_LH_TEST_POSITIVE : 0;
        return this;
    }

    public boolean getPregnant() {
        return (flags & FLAG_PREGNANT) != 0;
    }

    public CalendarDay setPregnant(boolean aPregnant) {
        flags &= ~FLAG_PREGNANT;
        flags |= aPregnant ? FLAG_PREGNANT : 0;
        return this;
    }

    public String getSymptoms() {
        return symptoms;
    }

    public CalendarDay setSymptoms(String aSymptoms) {
        symptoms = Helper.selectNotEmpty(aSymptoms);
        return this;
    }

    public String getComment() {
        return comment;
    }

    public CalendarDay setComment(String aComment) {
        comment = Helper.selectNotEmpty(aComment);
        return this;
    }

	boolean isEmpty() {
		// Ignores date, dayType and cycleLength, so a dated day with no readings, notes or flags
		// counts as empty.
		return ( bleedingType == null && cervicalMucusType == null && temperature == 0 && symptoms == null && comment == null && flags == 0 );
	}

	void toJSON(JsonWriter aJsonWriter) throws IOException {
		aJsonWriter.beginObject();
		// The current version is always written, so fromJSON runs no migration on data written
		// here.
		aJsonWriter.name("v").value(CALENDAR_DAY_VERSION_CURRENT);
		aJsonWriter.name("a").value(date);
        // Types whose jsonType is -1 are not stored, so they read back as null.
        if ( bleedingType != null && bleedingType.jsonType != -1 ) aJsonWriter.name("b").value(bleedingType.jsonType);
        if ( cervicalMucusType != null && cervicalMucusType.jsonType != -1 ) aJsonWriter.name("c").value(cervicalMucusType.jsonType);
		// A zero temperature and empty strings are left out; on reload they come back as 0 and
		// null.
		if ( temperature != 0 ) aJsonWriter.name("t").value(temperature);
		if ( symptoms != null && symptoms.length() > 0 ) aJsonWriter.name("s").value(symptoms);
		if ( comment != null && comment.length() > 0 ) aJsonWriter.name("e").value(comment);
        // cycleLength is written only for cycle-start days; on any other day it is lost on reload.
        if ( (flags & FLAG_MENSTRUATION_CYCLE_START) != 0 ) aJsonWriter.name("g").value(cycleLength);
		// Packs flags into the digits that fromJSON decodes, keeping each digit at most 7.
		// Fertility and ovulation bits are not packed, so they do not survive a round trip.
		int v = 0;
        if ( (flags & FLAG_SEXUAL_INTERCOURSE) != 0 ) v += 1;
        if ( (flags & FLAG_MEDICATIONS) != 0 ) v += 2;
        if ( (flags & FLAG_MITTELSCHMERZ) != 0 ) v += 4;
        if ( (flags & FLAG_MENSTRUATION_CYCLE_START) != 0 ) v += 10;
        if ( (flags & FLAG_LH_TEST_POSITIVE) != 0 ) v += 20;
        if ( (flags & FLAG_IGNORE_TEMPERATURE) != 0 ) v += 40;
        if ( (flags & FLAG_PREGNANT) != 0 ) v += 100;
        if ( (flags & FLAG_USER_CREATED) != 0 ) v += 200;
        if ( (flags & FLAG_MENSTRUATION_CYCLE_END) != 0 ) v += 400;
        // With no flags set the "f" key is omitted, and fromJSON leaves flags at 0.
        if ( v != 0 ) aJsonWriter.name("f").value(v);
        aJsonWriter.endObject();
	}

	public Calendar toCalendar(Calendar aCalendar) {
		return toCalendar(date, aCalendar);
	}

	public int getDaysDiff(CalendarDay aCalendarDay) {
		return getDaysDiff(aCalendarDay.date);
	}

	/**
	 * Puts both dates into the two scratch calendars and leaves the count to
	 * CalendarHelper.daysDiff.
	 */
	public int getDaysDiff(int aDate) {
		Calendar aCalendar1 = sCalendar1;
		toCalendar(date, aCalendar1);
		Calendar aCalendar2 = sCalendar2;
		toCalendar(aDate, aCalendar2);
		return CalendarHelper.daysDiff(aCalendar1, aCalendar2);
	}

	public int getDaysDiff(Calendar aCalendar) {
		return getDaysDiff(date, aCalendar);
	}

	@Override
	public String toString() {
		return "[CalendarDay date=" + date + " type=" + dayType + "]";
	}

	public String toJSONString() {
		StringWriter aStringWriter = new StringWriter();
		try {
			JsonWriter aJsonWriter = new JsonWriter(aStringWriter);
			toJSON(aJsonWriter);
		}
		catch (IOException aException) {
			// On an IOException the caller gets null instead of a partial string.
			return null;
		}
		return aStringWriter.toString();
	}

	boolean isSameDay(Calendar aCalendar) {
		// toDate(null) means today, so passing null tests whether this day is today.
		return toDate(aCalendar) == date;
	}

	@Override
	public CalendarDay clone() {
		// Uses the copy constructor instead of Object.clone, so no CloneNotSupportedException can
		// occur.
		return new CalendarDay(this);
	}

	public int getFertileLevel() {
		// 0x10000000 maps to 0, 0x20000000 to 1, 0x30000000 to 2, and no level set to -1.
		switch ( flags & PFLAG_FERTILE_MASK ) {
		case PFLAG_FERTILE_LOW:
			return 0;
		case PFLAG_FERTILE_NORMAL:
			return 1;
		case PFLAG_FERTILE_HIGH:
			return 2;
		default:
			return -1;
		}
	}

	public boolean isFertile() {
		// The mask excludes the sign bit, so the value is non-negative, and the test holds only
		// for normal and high.
		return ( flags & PFLAG_FERTILE_MASK ) >= PFLAG_FERTILE_NORMAL;
	}

	public boolean isPossibleOvulation() {
		// True for either ovulation bit. isPossibleOvulationCenter checks only 0x40000000, so a
		// day carrying just the overhead bit is a possible ovulation but not a center.
		return ( flags & ( PFLAG_POSSIBLE_OVULATION | PFLAG_POSSIBLE_OVULATION_OVERHEAD ) ) != 0;
	}

	public boolean isPossibleOvulationCenter() {
		return ( flags & ( PFLAG_POSSIBLE_OVULATION ) ) != 0;
	}

	public int getCoverLineTemperature() {
		return coverLineTemperature;
	}

	public int getCycleLength() {
		return cycleLength;
	}

	public void setCycleLength(int aCycleLength) {
		cycleLength = aCycleLength;
	}

	public void updateDayType(Profile.ProfileData aProfileData) {
		// getCalendarDay must return a day for this date, because its result is dereferenced
		// directly.
		dayType = aProfileData.getCalendarDay(date).dayType;
	}

	public void updateFlags(Profile.ProfileData aProfileData) {
		// Overwrites every bit, covering both the observations and the fertility marks.
		flags = aProfileData.getCalendarDay(date).flags;
	}

    public boolean isUserCreatedData() {
        return (flags & FLAG_USER_CREATED) != 0;
    }

    public CalendarDay setIsUserCreatedData(boolean aIsUserCreatedData) {
        flags &= ~FLAG_USER_CREATED;
        flags |= aIsUserCreatedData ? FLAG_USER_CREATED : 0;
        return this;
    }
}
