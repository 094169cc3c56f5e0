/*
 * Supplies one list row per month, from January 2015 through twelve months past the current month.
 * Each row holds a calendar grid, a German month-and-year title and, only in the current month's
 * row, the fragment's ad view. All rows share the static sCalendar, which getView resets to the
 * row's month before handing it to the grid and the title. Grid clicks come back through
 * onItemClicked, which records the clicked day's date, redraws the list when that date changes and
 * forwards the click to the outer listener.
 */
package de.evlator.neunmonate.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.neunmonate.AbstractFragment;
import de.evlator.neunmonate.R;
import de.evlator.neunmonate.ui.ICalendarView;
import de.evlator.neunmonate.ui.OnItemClickedListener;

import java.util.Calendar;
import java.util.Locale;

public class CalendarListAdapter extends BaseAdapter implements OnItemClickedListener {
	/**
	 * Shared by every instance and reset on each getView call, so its value only means something
	 * right after that reset.
	 */
	private static Calendar sCalendar = Calendar.getInstance();
	/**
	 * Taken once when the class loads; getView compares row months against it to pick the row that
	 * shows the ad.
	 */
	private static final Calendar sNow = Calendar.getInstance();

	private AbstractFragment aFragment;
	private OnItemClickedListener aOnItemClickedListener;

	private int aCount;

	/**
	 * Date of the last clicked CalendarDay, or -1 when nothing is selected.
	 */
	private int aClickedItemDate = -1;

	public CalendarListAdapter(final AbstractFragment fragment) {
		sCalendar.setTimeInMillis(System.currentTimeMillis());
		// Months elapsed since January 2015 plus thirteen: in March 2024 (MONTH 2) this gives 9 *
		// 12 + 2 = 110, then 123 rows, so position 110 is March 2024 and the last position, 122,
		// is March 2025.
		aCount = (sCalendar.get(Calendar.YEAR) - 2015) * 12 + sCalendar.get(Calendar.MONTH);
		aCount += 12 + 1; // One more year in future

		aFragment = fragment;
	}

	@Override
	public int getCount() {
		return aCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		sCalendar.clear();
		sCalendar.set(Calendar.YEAR, 2015);
		sCalendar.set(Calendar.MONTH, 0);
		// Adding the position in months to January 2015 maps position 110 to March 2024, matching
		// the count formula.
		sCalendar.add(Calendar.MONTH, position);

		if (view == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewpager_calendar_item2, parent, false);
		}

		boolean hideAd = false;
		ViewGroup container = view.findViewById(R.id.ad_container);
		if (container != null) {
			if (sCalendar.get(Calendar.YEAR) == sNow.get(Calendar.YEAR) && sCalendar.get(Calendar.MONTH) == sNow.get(Calendar.MONTH)) {
				//
				// Current month, make sure the advertisement is visible
				//
				View adView = aFragment.getAdView();

				if (adView != null) {
					// A view can have only one parent, so the ad is detached from any other row
					// before it is added here; addView would otherwise throw.
					if (adView.getParent() instanceof ViewGroup && adView.getParent() != container) {
						((ViewGroup) adView.getParent()).removeView(adView);
					}

					if (adView.getParent() != container) {
						container.addView(adView);
						container.setVisibility(View.VISIBLE);
					}
				}
				else {
					hideAd = true;
				}
			}
			else { // Other month then the current month
				hideAd = true;
			}

			// A recycled row of another month may still hold the ad, so its container is emptied
			// and collapsed.
			if (hideAd) {
				container.removeAllViewsInLayout();
				container.setVisibility(View.GONE);
			}
		}

		// The cast requires the gridView id in this layout to implement ICalendarView.
		ICalendarView calview = ((ICalendarView) view.findViewById(R.id.gridView));
		calview.setOnItemClickedListener(this);
		calview.setDate(sCalendar);

		final TextView titleView = view.findViewById(R.id.cal_month_year);
		titleView.setText(sCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY) + " " + sCalendar.get(Calendar.YEAR));

		return view;
	}

	public void setOnItemClickedListener(final OnItemClickedListener l) {
		aOnItemClickedListener = l;
	}

	@Override
	public void onItemClicked(final ViewGroup parent, final View view, final Object item) {
		// Only a change of the selected date triggers a redraw; clicking the same day again
		// redraws nothing, while any item that is not a CalendarDay clears the selection.
		if (item instanceof CalendarDay) {
			final int originalDate = ((CalendarDay) item).getDate();

			if (originalDate != aClickedItemDate) {
				aClickedItemDate = originalDate;
				notifyDataSetChanged();
			}
		}
		else {
			if (aClickedItemDate != -1) {
				aClickedItemDate = -1;
				notifyDataSetChanged();
			}
		}
		// The click is forwarded whether or not the selection changed.
		if (aOnItemClickedListener != null) {
			aOnItemClickedListener.onItemClicked(parent, view, item);
		}
	}

	@Override
	public int getClickedItemDate() {
		return aClickedItemDate;
	}

	public void clearSelectedItem() {
		if (aClickedItemDate != -1) {
			aClickedItemDate = -1;
			notifyDataSetChanged();
		}
	}
}
