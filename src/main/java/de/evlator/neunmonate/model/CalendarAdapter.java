/*
 * Backs a grid of calendar day cells from a fixed CalendarDay array. Each cell is a TextView
 * showing the day text, with bold type and a special background when isSameDay(null) holds, and a
 * small icon below it taken from the day's type.
 */
package de.evlator.neunmonate.model;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.neunmonate.R;
import de.evlator.ui.util.TypefaceCache;

public class CalendarAdapter extends BaseAdapter {
	/**
	 * Count and items follow this array as passed in.
	 */
	private CalendarDay[] calendarDays;

	private LayoutInflater mInflater;

	public CalendarAdapter(Context context, CalendarDay[] calendarDays) {
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.calendarDays = calendarDays;
	}

	@Override
	public int getCount() {
		return calendarDays.length;
	}

	@Override
	public CalendarDay getItem(int position) {
		return calendarDays[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView tv = null;
		int resId = 0;
		if (convertView == null) {
			tv = (TextView)mInflater.inflate(R.layout.calendar_item, parent, false);
			// The view's tag records the icon resource last set on it, starting at 0, so recycled
			// cells can skip setting the same drawable again.
			tv.setTag(resId);
		} else {
			tv = (TextView)convertView;
			resId = (int)tv.getTag();
		}

		CalendarDay d = getItem(position);
		CalendarDayType t = d.getDayType();
		tv.setText(d.getDayAsString());

		if (d.isSameDay(null)) {
			tv.setTypeface(TypefaceCache.getAssetTypeface(tv.getTypeface(), Typeface.BOLD));
			tv.setBackgroundResource(R.drawable.calendar_item_today_bg);
		} else {
			tv.setTypeface(TypefaceCache.getAssetTypeface(tv.getTypeface(), Typeface.NORMAL));
			tv.setBackgroundResource(R.drawable.calendar_item_bg);
		}

		if (t != null) {
			resId = t.smallIconResId;
			// Example: a recycled cell already tagged with this day type's icon keeps its drawable
			// untouched.
			if (resId != (int)tv.getTag()) {
				tv.setTag(resId);
				tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, resId);
			}
		} else if (resId != R.drawable.ic_noop_small) {
			tv.setTag(R.drawable.ic_noop_small);
			tv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.ic_noop_small);
			tv.getCompoundDrawables()[3].setVisible(false, false); // placeholder icon keeps the layout but stays hidden
		}

		return tv;
	}
}
