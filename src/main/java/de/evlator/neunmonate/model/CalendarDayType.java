/*
 * Lists the kinds of day the calendar can show, each with a string resource for its name and
 * drawable resources for its mini, small and medium icons. A resource id of 0 marks absence: None
 * has neither a name nor icons, and the three fertility levels have names but no icons. Code that
 * loads a resource from these fields has to check for 0 first.
 */
package de.evlator.neunmonate.model;

import de.evlator.neunmonate.R;

public enum CalendarDayType {

	None(0, 0, 0, 0),
	Menstruation(R.string.calendar_type_menstruation, R.drawable.ic_curve_menstruation, R.drawable.ic_menstruation_small, R.drawable.ic_menstruation_medium),
	FertileGirl(R.string.calendar_type_fertile_girl, R.drawable.ic_curve_fertile_girl, R.drawable.ic_fertile_girl_small, R.drawable.ic_fertile_girl_medium),
	Ovulation(R.string.calendar_type_ovulation, R.drawable.ic_curve_ovulation, R.drawable.ic_ovulation_small, R.drawable.ic_ovulation_medium),
	Fertile(R.string.calendar_type_fertile_normal, 0, 0, 0),
	FertileLow(R.string.calendar_type_fertile_low, 0, 0, 0),
	FertileHigh(R.string.calendar_type_fertile_high, 0, 0, 0),
	Nidation(R.string.calendar_type_nidation, R.drawable.ic_curve_nidation, R.drawable.ic_nidation_small, R.drawable.ic_nidation_medium),
	UrineTest(R.string.calendar_type_urinetest, R.drawable.ic_curve_urinetest, R.drawable.ic_urinetest_small, R.drawable.ic_urinetest_medium),
	BloodTest(R.string.calendar_type_bloodtest, R.drawable.ic_curve_bloodtest, R.drawable.ic_bloodtest_small, R.drawable.ic_bloodtest_medium),
    Pregnant(R.string.calendar_type_pregnant, R.drawable.ic_curve_pregnant, R.drawable.ic_pregnant_small, R.drawable.ic_pregnant_medium);

    /**
     * Read directly by UI code; a value of 0 means there is no resource.
     */
    public final int nameResId, miniIconResId, smallIconResId, mediumIconResId;

	private CalendarDayType(int aNameResId, int aMiniIconResId, int aSmallIconResId, int aMediumIconResId) {
		nameResId = aNameResId;
		miniIconResId = aMiniIconResId;
		smallIconResId = aSmallIconResId;
		mediumIconResId = aMediumIconResId;
	}

}
