package de.evlator.neunmonate.ui;

import android.view.View;
// The framework class, not this package's own ViewGroup.
import android.view.ViewGroup;

public interface OnItemClickedListener {

	/**
	 * @param parent the list holding view, or null
	 * @param item the clicked CalendarDay
	 */
	void onItemClicked(ViewGroup parent, View view, Object item);

	/**
	 * The date (YYYYMMDD) of the item to show as clicked, or -1 for none.
	 */
	int getClickedItemDate();

}
