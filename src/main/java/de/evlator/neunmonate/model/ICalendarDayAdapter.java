/*
 * Contract for a carousel data source: adapter-style observer registration and change
 * notification, plus a method building the view for one calendar date from a reusable view and
 * parent.
 */
package de.evlator.neunmonate.model;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.Calendar;

public interface ICalendarDayAdapter
{
	public void registerDataSetObserver (final DataSetObserver observer);
	
	public void unregisterDataSetObserver (final DataSetObserver observer);
	
	public void notifyDataSetChanged();
	
	public View getCarouselItemView (final Calendar date, final View convertView, final ViewGroup parent);
}
