package de.evlator.neunmonate.ui;

import java.util.Calendar;

/**
 * A month view that a list adapter can fill.
 */
public interface ICalendarView {

	void setOnItemClickedListener(OnItemClickedListener listener);

	void setDate(Calendar date);

}
