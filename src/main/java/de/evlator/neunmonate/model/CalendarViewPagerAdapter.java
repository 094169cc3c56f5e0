/*
 * Pages through months from January 2015 to twelve months past the current month. instantiateItem
 * inflates a fresh page for each position, with a German month-and-year title and a calendar grid
 * bound to the profile data and the outer click listener. Each page is its own key, added to and
 * removed from the pager directly.
 */
package de.evlator.neunmonate.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import de.evlator.neunmonate.R;
import de.evlator.neunmonate.ui.CalendarView2;
import de.evlator.neunmonate.ui.OnItemClickedListener;

import java.util.Calendar;
import java.util.Locale;

public class CalendarViewPagerAdapter extends PagerAdapter {
	private OnItemClickedListener aOnItemClickedListener;

	private Calendar aCalendar = Calendar.getInstance();
	/**
	 * Same range as the list adapter: months since January 2015 plus thirteen.
	 */
	private int aCount;

	private Profile.ProfileData aProfileData;

	public CalendarViewPagerAdapter(final Profile.ProfileData profileData) {
		aProfileData = profileData;
		aCount = (aCalendar.get(Calendar.YEAR) - 2015) * 12 + aCalendar.get(Calendar.MONTH);
		aCount += 12 + 1; // One more year in future
	}

	@Override
	public int getCount() {
		return aCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as the key, so identity is the test.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup parent, int position) {
		View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewpager_calendar_item, parent, false);

		aCalendar.clear();
		aCalendar.set(Calendar.YEAR, 2015);
		aCalendar.set(Calendar.MONTH, 0);
		aCalendar.add(Calendar.MONTH, position);

		final TextView titleView = layout.findViewById(R.id.cal_month_year);
		titleView.setText(aCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY) + " " + aCalendar.get(Calendar.YEAR));

		// Calendar
		final CalendarView2 calendar = layout.findViewById(R.id.gridView);

		// Pages created before a later setOnItemClickedListener call keep the listener they were
		// given here.
		calendar.setOnItemClickedListener(aOnItemClickedListener);

		calendar.setProfileData(aProfileData);
		calendar.setDate(aCalendar);

		parent.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup parent, int position, Object object) {
		parent.removeView((View) object);
	}

	public int indexOfToday() {
		aCalendar.setTimeInMillis(System.currentTimeMillis());

		// Position of the current month: in March 2024 this is 9 * 12 + 2 = 110, thirteen less
		// than the count.
		return (aCalendar.get(Calendar.YEAR) - 2015) * 12 + aCalendar.get(Calendar.MONTH);
	}

	public void setOnItemClickedListener(final OnItemClickedListener l) {
		aOnItemClickedListener = l;
		notifyDataSetChanged();
	}
}
