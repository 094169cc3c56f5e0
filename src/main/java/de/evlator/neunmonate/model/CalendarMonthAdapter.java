/*
 * Supplies the 42 cells, six Monday-first weeks, of one month's calendar grid, starting on the
 * Monday on or before the first of the month. getItem finds each cell's day by offsetting the
 * stored start time by the position and asking the profile data for that day. getView shows the
 * day number, bold for today, a background for today and fertile days, and up to two small icons.
 * A view holder caches what each cell currently shows, so unchanged properties are not set again.
 * While the grid has observers, the adapter also listens to the profile data and refreshes itself
 * on its changes.
 */
package de.evlator.neunmonate.model;

import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.evlator.neunmonate.R;
import de.evlator.neunmonate.ui.OnItemClickedListener;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.IntArray;

import java.util.Calendar;

public class CalendarMonthAdapter extends BaseAdapter {
	/**
	 * Work calendar reused by every getItem call, so its value is only valid right after a call.
	 */
	private Calendar						 aCalendar					= Calendar.getInstance();

	/**
	 * Scratch list of the up to two icon resources chosen for a cell, cleared at the start of each
	 * getView.
	 */
	private IntArray						 aTmpArray					= new IntArray(3);

	private OnItemClickedListener	   aOnItemClickedlistener;

	/**
	 * Start of the grid in milliseconds: the Monday on or before the first of the month.
	 */
	private long							aInTime;
	private Profile.ProfileData			 aProfileData;

	private DataSetObserver				 aObserver;
	/**
	 * Number of observers of this adapter; the profile listener is attached only while this is
	 * above zero.
	 */
	private int							 aObserverCount;

	private View.OnClickListener			aOnClickListener			= new View.OnClickListener() {
																			@Override
																			public void onClick(View v) {
																				if (aOnItemClickedlistener != null) {
																					// The holder's position, set at the end of getView,
																					// tells which day the clicked cell shows.
																					aOnItemClickedlistener.onItemClicked((ViewGroup) v.getParent(), v,
																							getItem(((Holder) v.getTag()).position));
																				}
																			}
																		};

	public CalendarMonthAdapter(final Calendar calendar, final Profile.ProfileData profileData) {
		// Clearing before setting year and month leaves the day of month at 1.
		aCalendar.clear();
		aCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));

		aCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));

		// Calendar numbers SUNDAY as 1 and MONDAY as 2: a month starting on a Wednesday (4) moves
		// back 2 days, one starting on a Sunday moves back 2 - 1 - 7 = 6 days, so the first row
		// always begins on a Monday.
		if (aCalendar.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
			if (aCalendar.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY) {
				aCalendar.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - aCalendar.get(Calendar.DAY_OF_WEEK) - 7);
			}
			else {
				aCalendar.add(Calendar.DAY_OF_YEAR, Calendar.MONDAY - aCalendar.get(Calendar.DAY_OF_WEEK));
			}
		}

		aInTime = aCalendar.getTimeInMillis();

		aProfileData = profileData;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		super.registerDataSetObserver(observer);

		// The profile listener is attached only for the first observer, so further registrations
		// do not add it again.
		if (aObserverCount++ == 0) {
			if (aObserver == null) {
				aObserver = new DataSetObserver() {
					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}
				};
			}

			aProfileData.registerDataSetObserver(aObserver);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		super.unregisterDataSetObserver(observer);

		// Detaches from the profile data once the last observer leaves.
		if (--aObserverCount == 0) {
			aProfileData.unregisterDataSetObserver(aObserver);
		}
	}

	@Override
	public int getCount() {
		// Six weeks of seven days, enough for a month of any length starting on any weekday.
		return 6 * 7;
	}

	@Override
	public CalendarDay getItem(int position) {

		aCalendar.setTimeInMillis(aInTime);
		// Position 0 is the first Monday and position 10 is ten days later, crossing into the next
		// month or year when needed.
		aCalendar.add(Calendar.DAY_OF_YEAR, position);

		return aProfileData.getCalendarDay(aCalendar);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		IntArray tmpArray = aTmpArray;
		tmpArray.clear();

		Holder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_item, parent, false);
			convertView.setTag(holder = new Holder());

			holder.viewIcon1 = convertView.findViewById(R.id.image1);
			holder.viewIcon2 = convertView.findViewById(R.id.image2);
			holder.viewDay = convertView.findViewById(R.id.text);
		}
		else {
			holder = (Holder) convertView.getTag();
		}

		// Click Listener
		if (aOnItemClickedlistener != null) {
			// Cells are clickable only while an outer listener exists; setOnItemClickedListener
			// redraws the grid so every cell picks up the change.
			convertView.setOnClickListener(aOnClickListener);
			convertView.setClickable(true);
		}
		else {
			convertView.setOnClickListener(null);
			convertView.setClickable(false);
		}

		// Data
		CalendarDay item = getItem(position);
		CalendarDayType dayType = item.getDayType();
		final boolean fertile = item.isFertile();
		int day = item.getDay();

		// Day
		if (holder.day != day) {
			// The day text is only rewritten when it differs from what the reused view already
			// shows.
			holder.day = day;

			holder.viewDay.setText(item.getDayAsString());
		}

		// Bold Today
		boolean today = item.isSameDay(null);
		// Inside this branch holder.today differs from today, so flipping it sets it to today.
		if (holder.today != today) {
			holder.today = !holder.today;

			holder.viewDay.setTypeface(TypefaceCache.getAssetTypeface(holder.viewDay.getTypeface(), holder.today ? Typeface.BOLD : Typeface.NORMAL));
		}

		// Background
		int bg;
		// The two flags choose among four backgrounds: today and fertile gives the fertile-today
		// background, neither gives the plain one.
		if (holder.today) {
			if (fertile) {
				bg = R.drawable.calendar_item_fertile_today_bg;
			}
			else {
				bg = R.drawable.calendar_item_today_bg;
			}
		}
		else {
			if (fertile) {
				bg = R.drawable.calendar_item_fertile_bg;
			}
			else {
				bg = R.drawable.calendar_item_bg;
			}
		}

		if (bg != holder.bg) {
			convertView.setBackgroundResource(holder.bg = bg);
		}

		// The day-type icon, when there is one, is chosen first.
		if (dayType != null && dayType != CalendarDayType.None) {
			tmpArray.push(dayType.smallIconResId);
		}

		// Fill array of icons
		if ((item.isMenstruationCycleStart() || item.getBleedingType() != BleedingType.None && item.getBleedingType() != null)) {
			// The menstruation icon is skipped when the day type already supplied the same
			// resource, so one icon never shows twice.
			if (tmpArray.indexOf(R.drawable.ic_menstruation_small) < 0) {
				tmpArray.push(R.drawable.ic_menstruation_small);
			}
		}

		if (item.getSexualIntercourse()) {
			// The intercourse icon only gets a slot when fewer than two icons were chosen, so a
			// cell never shows more than two.
			if (tmpArray.size() < 2) {
				tmpArray.push(R.drawable.ic_sexual_intercourse_small);
			}
		}

		// A cached icon id of 0 means the image view is hidden; a view is made visible only when
		// its id moves from 0 to a real icon.
		if (tmpArray.size() == 2) {
			int icon;

			// Image 1
			if (holder.icon1 != (icon = tmpArray.shift())) {
				if (holder.icon1 == 0) {
					holder.viewIcon1.setVisibility(View.VISIBLE);
				}

				holder.viewIcon1.setImageResource(holder.icon1 = icon);
			}

			// Image 2
			if (holder.icon2 != (icon = tmpArray.shift())) {
				if (holder.icon2 == 0) {
					holder.viewIcon2.setVisibility(View.VISIBLE);
				}

				holder.viewIcon2.setImageResource(holder.icon2 = icon);
			}
		}
		else if (tmpArray.size() == 1) {
			int icon = tmpArray.shift();

			// Image 1
			if (holder.icon1 != icon) {
				if (holder.icon1 == 0) {
					holder.viewIcon1.setVisibility(View.VISIBLE);
				}

				holder.viewIcon1.setImageResource(holder.icon1 = icon);
			}

			// Image 2
			if (holder.icon2 != 0) {
				holder.viewIcon2.setVisibility(View.GONE);
				holder.viewIcon2.setImageResource(holder.icon2 = 0);
			}
		}
		else {
			// No image at all

			// Image 1
			if (holder.icon1 != 0) {
				holder.viewIcon1.setVisibility(View.GONE);
				holder.viewIcon1.setImageResource(holder.icon1 = 0);
			}

			// Image 2
			if (holder.icon2 != 0) {
				holder.viewIcon2.setVisibility(View.GONE);
				holder.viewIcon2.setImageResource(holder.icon2 = 0);
			}
		}

		// Position
		holder.position = position;

		return convertView;
	}

	public void setOnItemClickedListener(final OnItemClickedListener l) {
		aOnItemClickedlistener = l;
		// Redraws so every cell gets the new clickable state.
		notifyDataSetChanged();
	}

	/**
	 * Cached views and last shown values of one cell; an icon or background id of 0 means none is
	 * set yet.
	 */
	private static class Holder {
		private ImageView				viewIcon1, viewIcon2;
		private TextView				 viewDay;

		private int					  position;
		private boolean				  today;
		private int					  bg, icon1, icon2, day;
	}
}
