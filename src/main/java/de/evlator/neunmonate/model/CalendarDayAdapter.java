/*
 * Single shared adapter that forwards change notices from a profile to its own observers and
 * builds reusable carousel cells showing the day of month and the short weekday. It listens to the
 * profile only while it has at least one observer, counted in aObserverCount: the first
 * registration attaches one shared forwarding observer and the last removal detaches it.
 * setProfileData moves that subscription when the profile is replaced and then notifies.
 */
package de.evlator.neunmonate.model;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.evlator.neunmonate.R;
import de.evlator.neunmonate.helper.CalendarHelper;

import java.util.Calendar;

public class CalendarDayAdapter implements ICalendarDayAdapter {

	/**
	 * Built when the class loads. The count is still 0 then, so no profile observer is attached
	 * and the notify in setProfileData does nothing.
	 */
	public final static CalendarDayAdapter singleton = new CalendarDayAdapter(Profile.getInstance());

	private DataSetObservable aObservable;
	private int aObserverCount;

	private Profile.ProfileData aProfileData;

	private DataSetObserver aProfileObserver;

	private CalendarDayAdapter(Profile.ProfileData aProfileData) {
		setProfileData(aProfileData);
	}

	private void setProfileData(Profile.ProfileData aProfileData) {
		if ( aProfileData != this.aProfileData ) {
			// The old profile only holds the forwarder while the count is above 0, so it is
			// removed only in that case.
			if ( this.aProfileData != null && aObserverCount > 0 && aProfileObserver != null )
				this.aProfileData.unregisterDataSetObserver(aProfileObserver);
			this.aProfileData = aProfileData;
			if ( aProfileData != null && aObserverCount > 0 ) {
				if ( aProfileObserver == null ) aProfileObserver = new DataSetObserver() {

					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}

				};
				aProfileData.registerDataSetObserver(aProfileObserver);
			}
			// Simply invalidate all, because Profile has changed
			notifyDataSetChanged();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver aObserver) {
		if ( aObserver != null ) {
			if ( aObservable == null )
				aObservable = new DataSetObservable();
			// DataSetObservable throws IllegalStateException for an observer that is already
			// registered; this happens before the count is incremented, so the count stays
			// correct.
			aObservable.registerObserver(aObserver);
			// The post-increment makes this true only for the first observer.
			if ( aObserverCount++ == 0 && aProfileData != null ) {
				if ( aProfileObserver == null ) aProfileObserver = new DataSetObserver() {

					@Override
					public void onChanged() {
						notifyDataSetChanged();
					}

				};
				aProfileData.registerDataSetObserver(aProfileObserver);
			}
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver aObserver) {
		if ( aObserver != null && aObservable != null ) {
			aObservable.unregisterObserver(aObserver);
			// unregisterObserver throws for an observer that was never registered, so the count is
			// only decremented after a successful removal.
			if ( --aObserverCount == 0 && aProfileData != null ) 
				aProfileData.unregisterDataSetObserver(aProfileObserver);
		}
	}

	@Override
	public void notifyDataSetChanged() {
		// Nothing is notified before the first registration.
		if ( aObservable != null && aObserverCount > 0 )
			aObservable.notifyChanged();
	}

	private static class CarouselItemViewHolder {
		TextView dayStr;
		TextView dayNum;		
		/**
		 * 0 means not yet bound. DAY_OF_MONTH and DAY_OF_WEEK start at 1, so a new holder always
		 * gets both texts set.
		 */
		int weekDay, day;
	}

	@Override
	public View getCarouselItemView(Calendar aCalendar, View aContentView, ViewGroup aParent) {
		CarouselItemViewHolder aViewHolder;
		// Inflater is taken from the current parent's context for each new view.
		if ( aContentView == null ) {
    		// attachToRoot is false: the view takes the parent's layout params, and attaching it
    		// is left to the caller.
    		aContentView = LayoutInflater.from(aParent.getContext()).inflate(R.layout.calendar_carousel_item, aParent, false);
			aContentView.setTag(aViewHolder = new CarouselItemViewHolder());
            aViewHolder.dayStr = aContentView.findViewById(R.id.calendar_day_name);
			aViewHolder.dayNum = aContentView.findViewById(R.id.calendar_day);
		}
		else aViewHolder = (CarouselItemViewHolder) aContentView.getTag();
		// Text is set only when the value changes, which spares recycled cells redundant updates.
		if ( aViewHolder.day != aCalendar.get(Calendar.DAY_OF_MONTH) ) {
			aViewHolder.day = aCalendar.get(Calendar.DAY_OF_MONTH);
			aViewHolder.dayNum.setText(String.valueOf(aViewHolder.day));
		}
		if ( aViewHolder.weekDay != aCalendar.get(Calendar.DAY_OF_WEEK) ) {
			aViewHolder.weekDay = aCalendar.get(Calendar.DAY_OF_WEEK);
			aViewHolder.dayStr.setText(CalendarHelper.getShortWeekDay(aCalendar));
		}
		return aContentView;
	}

}
