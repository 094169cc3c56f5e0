/*
 * Collects the first-start settings: the last menstruation day, picked in a date dialog, plus the
 * typed cycle length and menstruation duration. save validates the numbers, stores all three in
 * Profile, saves it, closes the fragment and resumes startup through MainActivity. The picker
 * edits the scratch calendar aCalendar and copies the date into aCalendarMenstruation only after
 * testDate accepts it. refresh writes that date into its TextView on resume and after each
 * accepted pick.
 */
package de.evlator.neunmonate;

import android.app.DatePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import de.evlator.neunmonate.model.Profile;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Helper;

import java.util.Calendar;

public class FirstStartFragment extends AbstractFragment
{
    {
        TAG = "FirstStartFragment";
        TRACK_TAG = "/FirstAppStartView";
    }

    /**
     * Starts at the current date and time, so if the picker is never used, today is stored.
     */
    private Calendar   aCalendarMenstruation = Calendar.getInstance();
    /**
     * Scratch calendar edited by the picker; only an accepted date is copied from it into the
     * target.
     */
    private Calendar   aCalendar = Calendar.getInstance();
    private TextView   aViewMenstruationDay;
    private TextView   aViewCycleLength;
    private TextView   aViewMenstruationDuration;

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
    {
        final View     lRoot = aInflater.inflate(R.layout.fragment_first_start, aContainer, false);

        aViewMenstruationDay      = lRoot.findViewById(R.id.add_data_last_menstruation_day_text);
        aViewCycleLength          = lRoot.findViewById(R.id.settings_cycle_length);
        aViewMenstruationDuration = lRoot.findViewById(R.id.settings_menstruation_duration);

        final TextView lLabel = lRoot.findViewById(R.id.add_data_cycle_day_label);

        if (lLabel != null)
        {
            final CharSequence lText      = lLabel.getText();
            // Helper.indexOf finds the first comma; a negative result leaves the label as it is.
            final int          lSeparator = Helper.indexOf(lText, ',');

            if (lSeparator >= 0)
            {
                final SpannableStringBuilder lMutable = new SpannableStringBuilder(lText);

                // Text after the comma gets a normal typeface, and text up to and including the
                // comma gets the brown color. With the comma at index 4 in a 12-character label,
                // the color covers 0 to 5 and the normal style covers 5 to 12.
                lMutable.setSpan(new TypefaceCache.TypefaceCacheStyleSpan(Typeface.NORMAL), lSeparator+1, lMutable.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                lMutable.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.light_brown)), 0, lSeparator+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                lLabel.setText(lMutable);
            }
        }

        final View.OnClickListener lOnClick = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showDatePicker(aCalendarMenstruation);
            }
        };

        lRoot.findViewById(R.id.add_data_last_menstruation_day_container).setOnClickListener(lOnClick);

        lRoot.findViewById(R.id.add_data_commit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View aView)
            {
                save();
            }
        });

        lRoot.findViewById(R.id.settings_cycle_length_info).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View aView)
            {
                // The info text is placed against the info button's parent view.
                showOverlayText((View) aView.getParent(), R.string.info_cycle_length);
            }
        });

        return lRoot;
    }

    private void save()
    {
        int lCycleDaysAverage;
        int lMenstruationLengthAvg;

        try
        {
            // Integer.valueOf throws on empty or non-numeric input. The catch below then ends save
            // silently and leaves the fragment open.
            lCycleDaysAverage      = Integer.valueOf(aViewCycleLength.getText().toString());
            lMenstruationLengthAvg = Integer.valueOf(aViewMenstruationDuration.getText().toString());

            // Zero and negative values are rejected the same way, so a cycle length of 0 aborts,
            // while 28 and 5 pass and are stored.
            if (lCycleDaysAverage <= 0 || lMenstruationLengthAvg <= 0)
                return;
        }
        catch (final Throwable e) { return; }

        Profile.setGlobalCycleLength(lCycleDaysAverage);
        Profile.setGlobalMenstruationDuration(lMenstruationLengthAvg);
        Profile.setInitialMenstruationDayDate(aCalendarMenstruation);

        Profile.save();

        if (getView() != null)
            SoftInputUtil.hideSoftKeyboardRecursive(getView());

        // Popping immediately finishes removing this fragment before onStartUp runs.
        getFragmentManager().popBackStackImmediate();

        ((MainActivity) getActivity()).onStartUp();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        refresh();
    }

    private void showDatePicker(final Calendar aTarget)
    {
        // Copies the target into the scratch calendar first, so the dialog opens at the target's
        // current date.
        aCalendar.setTimeInMillis(aTarget.getTimeInMillis());

        final DatePickerDialog lD = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener()
        {
            @Override
            public void onDateSet(DatePicker aDatePicker, int aYear, int aMonthOfYear, int aDayOfMonth)
            {
                // clear resets all fields, including the time of day, so the picked date is held
                // at midnight before testDate checks it.
                aCalendar.clear();
                aCalendar.set(Calendar.YEAR, aYear);
                aCalendar.set(Calendar.MONTH, aMonthOfYear);
                aCalendar.set(Calendar.DAY_OF_MONTH, aDayOfMonth);
                // A date that testDate rejects leaves the target and the shown text unchanged.
                if(testDate(aCalendar, 1))
                {
                    aTarget.setTimeInMillis(aCalendar.getTimeInMillis());
                    refresh();
                }
            }
        }, aCalendar.get(java.util.Calendar.YEAR), aCalendar.get(java.util.Calendar.MONTH), aCalendar.get(java.util.Calendar.DAY_OF_MONTH));

        lD.show();
    }

    private void refresh()
    {
        // Calendar months count from zero, hence the +1: MONTH 2 with day 5 gives "5.3." followed
        // by the year. There is no zero padding, so day 5 shows as "5", not "05".
        String sang = aCalendarMenstruation.get(Calendar.DAY_OF_MONTH) + "." + (aCalendarMenstruation.get(Calendar.MONTH) + 0 + 1) + "." + aCalendarMenstruation.get(Calendar.YEAR);

        aViewMenstruationDay.setText(sang);
    }
}
