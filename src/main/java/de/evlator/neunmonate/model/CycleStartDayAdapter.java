/*
 * Lists up to eleven recent menstruation cycle starts, newest first, each with its date and the
 * length in days up to the next newer start, followed by an optional ad row. notifyDataSetChanged
 * rebuilds the list from Profile.getInstance() and then informs the adapter's own observers. While
 * observers are registered, the adapter also listens to the given profile data and rebuilds on its
 * changes. The ad row takes the fragment's shared ad view, moving it from wherever it was
 * attached.
 */
package de.evlator.neunmonate.model;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.ads.AdPrison;
import de.evlator.neunmonate.AbstractFragment;
import de.evlator.neunmonate.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class CycleStartDayAdapter extends BaseAdapter {
	/**
	 * Upper bound on cycle rows; fewer appear when no earlier start is found.
	 */
	private static final int						MAX_CYCLE_START_DAYS	= 11;

	private AbstractFragment aFragment;

	private LayoutInflater						  aInflater;
	private Profile.ProfileData					 aProfileData;
	private DataSetObserver						 aProfileObserver;
	/**
	 * Own observable in place of the base class's, so notifications go only to observers counted
	 * in aObserverCount.
	 */
	private DataSetObservable					   aObservable;
	private int									 aObserverCount;
	private ArrayList<CycleInfo> aItems2 = new ArrayList<CycleInfo>();

	public CycleStartDayAdapter(final AbstractFragment fragment, final Profile.ProfileData profileData) {
		setProfileData(profileData);

		aFragment = fragment;
	}

	private void setProfileData(final Profile.ProfileData profileData) {
		if (profileData != aProfileData) {
			// The listener moves from the old to the new profile data only while something
			// observes this adapter.
			if (aProfileData != null && aObserverCount > 0 && aProfileObserver != null) {
				aProfileData.unregisterDataSetObserver(aProfileObserver);
			}

			aProfileData = profileData;

			if (aProfileData != null && aObserverCount > 0) {
				if (aProfileObserver == null) {
					aProfileObserver = new DataSetObserver() {
						@Override
						public void onChanged() {
							notifyDataSetChanged();
						}
					};
				}

				aProfileData.registerDataSetObserver(aProfileObserver);
			}

			// Also rebuilds the item list; from the constructor this runs before any observer
			// exists, so only aItems2 is filled.
			notifyDataSetChanged();
		}
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			if (aObservable == null) {
				aObservable = new DataSetObservable();
			}

			aObservable.registerObserver(observer);

			// The profile listener is attached for the first observer only, and only when profile
			// data is set.
			if (aObserverCount++ == 0 && aProfileData != null) {
				if (aProfileObserver == null) {
					aProfileObserver = new DataSetObserver() {
						@Override
						public void onChanged() {
							notifyDataSetChanged();
						}
					};
				}

				aProfileData.registerDataSetObserver(aProfileObserver);
			}
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null && aObservable != null) {
			aObservable.unregisterObserver(observer);

			if (--aObserverCount == 0 && aProfileData != null) {
				aProfileData.unregisterDataSetObserver(aProfileObserver);
			}
		}
	}

	@Override
	public int getCount() {
		return aItems2.size();
	}

	@Override
	public CycleInfo getItem(int position) {
		// Positions past the end give null, which getView shows as "--".
		return aItems2.size() > position ? aItems2.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(final int position) {
		// 1 marks the ad row and 0 a cycle row, matching the two view types.
		return aItems2.get(position).isAd ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final CycleInfo item = getItem(position);

		if (aInflater == null) {
			aInflater = LayoutInflater.from(parent.getContext());
		}

		switch (getItemViewType(position)) {
			case 0:
				Holder holder;
				if (convertView == null) {
					convertView = aInflater.inflate(R.layout.list_item_cycle_start_day, parent, false);
					convertView.setTag(holder = new Holder());

					holder.start = convertView.findViewById(R.id.cycle_day_start_text);
					holder.duration = convertView.findViewById(R.id.cycle_day_duration_text);
					holder.div = convertView.findViewById(R.id.divider);
				}
				else {
					holder = (Holder) convertView.getTag();
				}

				// Just hide the first divider
				holder.div.setVisibility(position != 0 ? View.VISIBLE : View.GONE);

				if (item == null) {
					holder.clear();
				}
				else if (holder.info != item) {
					holder.info = item;

					holder.start.setText(item.start);

					if (item.duration != null && item.duration.length() > 0) {
						// A duration of "28" shows as "28 Tage".
						holder.duration.setText(String.format(Locale.ENGLISH, "%s%s", item.duration, " Tage"));
					}
					else {
						holder.duration.setText("--");
					}
				}
				break;

			case 1:
				// A recycled view without an ad container is a cycle row, so a fresh container is
				// inflated.
				if (convertView == null || convertView.findViewById(R.id.ad_container) == null) {
					convertView = aInflater.inflate(R.layout.ad_container, parent, false);
					// Top padding of 10 dp converted to pixels, for example 20 px at density 2.
					convertView.setPadding(0, (int) (10f * parent.getResources().getDisplayMetrics().density), 0, 0);
				}

				View ad = aFragment.getAdView();
				if (ad != null) {
					// The ad view can have only one parent, so it is detached from its previous
					// row before being added here.
					if (ad.getParent() != null && ad.getParent() != convertView) {
						((ViewGroup) ad.getParent()).removeView(ad);
					}

					if (ad.getParent() != convertView) {
						((ViewGroup) convertView).addView(ad);
						convertView.requestLayout();
					}
				}
				break;
		}

		return convertView;
	}

	@Override
	public void notifyDataSetChanged() {
		Calendar day = Calendar.getInstance();
		CalendarDay previous = null;

		aItems2.clear();

		//
		// Data Items
		//

		for (int i = 0; i < MAX_CYCLE_START_DAYS; ++i) {
			// From the second pass on, the search starts the day before the previous start, so
			// each pass finds the next older one.
			if (i > 0) {
				day = previous.toCalendar(day);
				day.add(Calendar.DAY_OF_YEAR, -1);
			}

			// A null result means no earlier start exists and ends the loop early.
			CalendarDay start = Profile.getInstance().getLastMenstruationStart(day);

			if (start != null) {
				CycleInfo info = new CycleInfo();

				aItems2.add(info);

				info.start = start.getHumanReadableDate();

				// Duration up to the following cycle start
				if (previous != null) {
					// Difference in days between this start and the newer one found before it; the
					// newest start has no duration and shows "--".
					info.duration = String.valueOf(start.getDaysDiff(previous.getDate()));
				}

				previous = start;
			}
			else {
				break;
			}
		}

		//
		// Advertisement Item
		//

		if (AdPrison.isEnabled()) {
			CycleInfo info = new CycleInfo();

			aItems2.add(info);

			info.isAd = true;
		}

		// Observers are told only after the list is fully rebuilt.
		if (aObservable != null && aObserverCount > 0) {
			aObservable.notifyChanged();
		}
	}

	private static class CycleInfo {
		public boolean isAd = false;

		public String start;
		public String duration;
	}

	private class Holder {
		View	div;
		TextView start;
		TextView duration;
		CycleInfo info;

		private void clear() {
			if (start != null) {
				start.setText("--");
			}

			if (duration != null) {
				duration.setText("--");
			}

			info = null;
		}
	}
}
