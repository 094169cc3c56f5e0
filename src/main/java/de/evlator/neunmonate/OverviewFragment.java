/*
 * Shows the overview screen for one focused day: a date label, a day carousel, a month calendar
 * grid, the day type with its icon, and a cycle progress ring with the days left until the next
 * bleeding. The carousel holds the focus. The today button and the date picker set the carousel
 * focus, and the carousel's focus-changed callback writes the timestamp into the shared aCalendar
 * and calls updateFocus. updateFocus reads profile data for that day and fills the labels. onStart
 * resets the labels to the current time, and onDestroyView detaches the carousel listener.
 */
package de.evlator.neunmonate;

import android.app.DatePickerDialog;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import de.evlator.graphics.RadialClipDrawable;
import de.evlator.neunmonate.helper.CalendarHelper;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.CalendarDayAdapter;
import de.evlator.neunmonate.model.CalendarDayType;
import de.evlator.neunmonate.model.Profile;
import de.evlator.neunmonate.ui.CalendarCarousel;
import de.evlator.neunmonate.ui.CalendarView5;
import de.evlator.neunmonate.ui.OnItemClickedListener;
import de.evlator.ui.FadeFrameLayout;

import java.util.Calendar;
import java.util.Locale;

public class OverviewFragment extends AbstractFragment {

	private TextView aViewDate;
	private CalendarCarousel aViewCarousel;
	private TextView aViewCalendarDayType;
	private ImageView aViewCalendarDayTypeIcon;
	private TextView aViewCycleStatusText;
	private TextView aViewBleedingStatus;
	private ImageView aViewCycleStatus;
	private TextView aViewMonth;
	private ViewPager aViewMonthPager;
	private TextView aViewDay;
	private TextView aViewDayDay;
	private TextView aViewDayDate;

	/**
	 * Scratch calendar shared by the click handlers, updateDate and updateFocus. Its time is
	 * whatever the last writer set, so callers set it right before they use it.
	 */
	private Calendar aCalendar = Calendar.getInstance();
	/**
	 * Ring drawable whose level, 0 to 10000, shows how far the focused day is into its cycle. It
	 * is created in onCreateView and updated in updateFocus.
	 */
	private Drawable aCycleDrawable;

	public OverviewFragment() {
		TAG = "OverviewFragment";
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		final View aOverview = inflater.inflate(R.layout.fragment_overview, container, false);

		// Jumps to the current time by moving the carousel focus. The labels are not redrawn here
		// directly; that is left to the carousel's focus handling.
		final View aToday = aOverview.findViewById(R.id.calendar_today);
		if (aToday != null) {
			aToday.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OverviewFragment.this.aCalendar.setTimeInMillis(System.currentTimeMillis());
					if (aViewCarousel != null) {
						aViewCarousel.setCarouselFocus(OverviewFragment.this.aCalendar);
					}
				}
			});
		}
		aViewDate = aOverview.findViewById(R.id.calendar_date);
		if (aViewDate != null) {
			aViewDate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDatePicker();
				}
			});
		}
		aViewCarousel = aOverview.findViewById(R.id.calendar_carousel);
		if (aViewCarousel != null) {
			aViewCarousel.setAdapter(CalendarDayAdapter.singleton);
			aViewCarousel.setOnCarouselFocusChangedListener(new CalendarCarousel.OnCarouselFocusChangedListener() {
				@Override
				public void onCarouselFocusChanged(long timestamp, boolean needsFocus) {
					aCalendar.setTimeInMillis(timestamp);
					updateFocus(aCalendar, needsFocus);
				}
			});
		}
		aViewCalendarDayType = aOverview.findViewById(R.id.calendar_day_type);
		aViewCalendarDayTypeIcon = aOverview.findViewById(R.id.calendar_day_type_icon);
		aViewBleedingStatus = aOverview.findViewById(R.id.calendar_bleeding_status);
		aViewCycleStatusText = aOverview.findViewById(R.id.calendar_cycle_status_text);
		aViewCycleStatus = aOverview.findViewById(R.id.calendar_cycle_status);

		// Set up the progress drawable
		aViewCycleStatus.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// The two float arguments are passed to RadialClipDrawable unchanged. Its bounds start at
		// its intrinsic size.
		aCycleDrawable = new RadialClipDrawable(getResources(), R.drawable.ic_cycle_a, 17f, 348f);
		aCycleDrawable.setBounds(0, 0, aCycleDrawable.getIntrinsicWidth(), aCycleDrawable.getIntrinsicHeight());

		final Drawable aIcon = getResources().getDrawable(R.drawable.ic_cycle_i);
		aIcon.setBounds(0, 0, aIcon.getIntrinsicWidth(), aIcon.getIntrinsicWidth());

		// The layer bounds are the union of both drawables' bounds, so the larger of ring and icon
		// sets the size. The icon at index 0 is drawn under the ring.
		final Rect aBounds = aCycleDrawable.copyBounds();
		aBounds.union(aIcon.getBounds());

		final Drawable[] aArray = new Drawable[2];
		aArray[0] = aIcon;
		aArray[1] = aCycleDrawable;

		final LayerDrawable aLayer = new LayerDrawable(aArray);
		aLayer.setBounds(aBounds);
		aViewCycleStatus.setImageDrawable(aLayer);

		// The grid gets the profile singleton and a click listener. A tapped day opens the
		// add-data control only if testDate accepts that day with argument 1.
		final CalendarView5 aCalendarView = aOverview.findViewById(R.id.gridView);
		if (aCalendarView != null) {
			aCalendarView.setProfileData(Profile.getInstance());
			aCalendarView.setOnItemClickedListener(new OnItemClickedListener() {
				@Override
				public void onItemClicked(final ViewGroup pParent, final View pView, final Object pData) {
					final CalendarDay aDay = (CalendarDay) pData;
					if (testDate(aDay.toCalendar(OverviewFragment.this.aCalendar), 1)) {
						toggleAddData(
								(FadeFrameLayout) getActivity().findViewById(R.id.calendar_add_data_button),
								aDay.toCalendar(OverviewFragment.this.aCalendar)
						);
					}
				}

				@Override
				public int getClickedItemDate() {
					return -1;
				}
			});
			// The month header is only looked up when the grid exists, because updateDate writes
			// to it without a null check.
			aViewMonth = aOverview.findViewById(R.id.cal_month_year);
			updateDate(aCalendarView.getDate());
		}

		// This reset is needed because updateDate just moved aCalendar to the grid's date; it
		// makes the initial carousel query below start from the current time.
		aCalendar.setTimeInMillis(System.currentTimeMillis());
		aViewDay = aOverview.findViewById(R.id.calendar_day);
		aViewDayDay = aOverview.findViewById(R.id.calendar_day_day);
		aViewDayDate = aOverview.findViewById(R.id.calendar_day_date);

		// Initial fill of the labels from the focus the carousel reports for aCalendar.
		if (aViewCarousel != null) {
			updateFocus(aViewCarousel.getCarouselFocus(aCalendar), false);
		}
		return aOverview;
	}

	@Override
	public void onDestroyView() {
		aViewDate = null;
		// Detaching the focus listener stops the carousel from calling updateFocus on this
		// fragment after its view is gone.
		if (aViewCarousel != null) {
			aViewCarousel.setOnCarouselFocusChangedListener(null);
			aViewCarousel = null;
		}
		aViewCycleStatus = null;
		super.onDestroyView();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Each start shows today again in the labels; the carousel focus itself is not moved by
		// refresh.
		refresh();
	}

	private void refresh() {
		aCalendar.setTimeInMillis(System.currentTimeMillis());
		updateFocus(aCalendar, false);
	}

	/**
	 * Writes the German long month name followed by the year, for example "März" and then the year
	 * number.
	 */
	private void updateDate(final long pDate) {
		aCalendar.setTimeInMillis(pDate);
		aViewMonth.setText(aCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY)+" "+aCalendar.get(Calendar.YEAR));
	}

	/**
	 * Fills all day labels for pCalendar. The cycle block runs only when the day has a positive
	 * cycle length and a last menstruation start was found; otherwise the ring and both status
	 * texts keep their previous values.
	 */
	private void updateFocus(final Calendar pCalendar, final boolean pNeedsFocus) {
		if (aViewDate != null) {
			aViewDate.setText(new StringBuilder()
					.append(pCalendar.get(Calendar.DAY_OF_MONTH))
					.append(". ")
					.append(CalendarHelper.getMonth(pCalendar))
					.append(' ')
					.append(pCalendar.get(Calendar.YEAR))
					.toString()
			);
		}
		final CalendarDay aDay = Profile.getCalendarDay(pCalendar);
		final CalendarDay aDayStart = Profile.getLastMenstruationStart(aDay);
		final int aCycle = aDay.getCycleLength();
		if (aCycle > 0 && aDayStart != null) {
			final int aDiff = aDayStart.getDaysDiff(aDay);
			// The level is the day's offset in the cycle scaled to 0..10000 over cycle length
			// minus one. With a 28-day cycle and offset 13 the level is 13 / 27 * 10000, about
			// 4814, and offset 27 fills the ring at 10000.
			aCycleDrawable.setLevel((int) ((float) aDiff / (aCycle-1) * 10000f));
			// The status shows a 1-based day number, so offset 13 in a 28-day cycle reads as day
			// 14 of 28.
			aViewCycleStatusText.setText(Html.fromHtml(getString(R.string.overview_status_cycle, aDiff+1, aCycle)));
			// Days until the next bleeding are cycle length minus offset. 28 - 27 = 1 gives
			// "morgen" and 2 gives "übermorgen"; anything else shows the count, so 28 - 13 = 15
			// gives "in 15 Tagen".
			switch (aCycle-aDiff) {
				case 1:
					aViewBleedingStatus.setText(Html.fromHtml("<b>morgen</b>"));
					break;

				case 2:
					aViewBleedingStatus.setText(Html.fromHtml("<b>übermorgen</b>"));
					break;

				default:
					aViewBleedingStatus.setText(Html.fromHtml(String.format("in <b>%d</b> Tagen", aCycle-aDiff)));
					break;
			}
		}

		// The day type's name and medium icon go into the separate icon view when the layout has
		// one, or else into a right compound drawable. A missing type or a zero name resource
		// clears both.
		if (aViewCalendarDayType != null) {
			final CalendarDayType aDayType = aDay.getDayType();
			if (aDayType != null && aDayType.nameResId != 0) {
				aViewCalendarDayType.setText(aDayType.nameResId);
				if (aViewCalendarDayTypeIcon != null) {
					aViewCalendarDayTypeIcon.setImageResource(aDayType.mediumIconResId);
				} else {
					aViewCalendarDayType.setCompoundDrawablesWithIntrinsicBounds(0, 0, aDayType.mediumIconResId, 0);
				}
			} else {
				aViewCalendarDayType.setText("");
				if (aViewCalendarDayTypeIcon != null) {
					aViewCalendarDayTypeIcon.setImageResource(0);
				} else {
					aViewCalendarDayType.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
			}
		}

		// A layout may carry either the two-line aViewDay or the split day/date pair; each is
		// filled only if present.
		if (aViewDay != null) {
			aViewDay.setText(aCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.GERMANY) + ",\n" + pCalendar.get(Calendar.DAY_OF_MONTH) + ". " + aCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY) + " " + pCalendar.get(Calendar.YEAR));
		}
		if (aViewDayDay != null) {
			aViewDayDay.setText(pCalendar.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.GERMANY) + ",");
		}
		if (aViewDayDate != null) {
			aViewDayDate.setText(pCalendar.get(Calendar.DAY_OF_MONTH) + ". " + pCalendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY) + " " + pCalendar.get(Calendar.YEAR));
		}
	}

	/**
	 * Opens a date picker preset from aCalendar. A chosen date is written into aCalendar and
	 * handed to the carousel as its new focus.
	 */
	private void showDatePicker() {
		if (aViewCarousel != null) {
			aViewCarousel.getCarouselFocus(aCalendar);
		}
		new DatePickerDialog(
				getActivity(),
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(final DatePicker pView, final int pYear, final int pMonth, final int pDay) {
						// Only year, month and day are replaced, so the time of day already in
						// aCalendar carries over.
						aCalendar.set(Calendar.YEAR, pYear);
						aCalendar.set(Calendar.MONTH, pMonth);
						aCalendar.set(Calendar.DAY_OF_MONTH, pDay);
						if (aViewCarousel != null) {
							aViewCarousel.setCarouselFocus(aCalendar);
						}
					}
				},
				aCalendar.get(Calendar.YEAR), aCalendar.get(Calendar.MONTH), aCalendar.get(Calendar.DAY_OF_MONTH)
		).show();
	}

	@Override
	protected void onInfoButtonClicked(final View pInfoButton) {
		// The info button shows the overview legend as an overlay.
		showOverlayLayout(null , R.layout.legend_overview);
	}
}
