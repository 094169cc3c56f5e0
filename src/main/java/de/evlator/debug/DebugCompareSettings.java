package de.evlator.debug;

/**
 * Switches the blocks of a compared day on or off by id: 1 cycle length, 2 menstruation cycle
 * start, 3 day type, 4 temperature, 5 cover line, 6 bleeding, 7 cervical mucus, 8 symptoms,
 * 9 comments, 10 sexual intercourse, 11 medications, 12 mittelschmerz, 13 LH test, 14 pregnant,
 * 15 fertile, 16 fertile level, 17 possible ovulation, 18 possible ovulation center. All are shown.
 */
final class DebugCompareSettings {

	private DebugCompareSettings() {
	}

	static boolean isElementVisible(final int pId) {
		return true;
	}

}
