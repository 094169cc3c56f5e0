/*
 * Shows a notice that the given day cannot be used as a cycle start, with that day inserted as
 * day.month.year into a string resource, and closes when OK is tapped. The factory stores the day
 * as an int argument, onCreateView decodes it, and nothing is reported back to any caller.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.evlator.neunmonate.model.CalendarDay;

import java.util.Calendar;
import java.util.Locale;

public class ChangeCycleBeginInvalidDayDialogFragment extends DialogFragment {

    static final String TAG = "CHANGE_CYCLE_BEGIN_INVALID_DAY_DIALOG_FRAGMENT";

    /**
     * Only the int date is kept, so a recreated dialog can rebuild its text from the arguments.
     */
    public static ChangeCycleBeginInvalidDayDialogFragment getInstance(final CalendarDay aCurrentDay) {
        final ChangeCycleBeginInvalidDayDialogFragment lResult = new ChangeCycleBeginInvalidDayDialogFragment();
        final Bundle lBundle = new Bundle();
        lBundle.putInt("currentDay", aCurrentDay.getDate());
        lResult.setArguments(lBundle);
        return lResult;
    }

    //*********************************************************************************************
    // Fragment
    //*********************************************************************************************

    @Override
    public void onCreate( final Bundle aSavedInstanceState) {
        super.onCreate( aSavedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aRoot, Bundle aBundle) {

        final View lResult = aInflater.inflate(R.layout.dialog_change_cycle_begin_invalid_day, aRoot);

        // This value stays at the current time when there are no arguments.
        Calendar lCurrent = Calendar.getInstance();

        Bundle lBundle = getArguments();
        if (lBundle != null) {
            final int lDateDay = lBundle.getInt("currentDay", -1);
            lCurrent = CalendarDay.toCalendar(lDateDay, /* aCalendar= */null);
        }

        // The title has to be removed before the window gets content. Outside dialog use
        // getDialog() is null, and any failure only leaves the title shown.
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (final Throwable ignored) {

        }

        // One is added because Calendar.MONTH is zero-based; a MONTH of 0 is printed as 1.
        int monthOffset = 0;

        // info texts
        View lInfo1 = lResult.findViewById(R.id.description_invalid_day);
        if (lInfo1 instanceof TextView) {
            final String lDate1 = ""
                    + lCurrent.get(Calendar.DAY_OF_MONTH) + "."
                    + (lCurrent.get(Calendar.MONTH) + monthOffset + 1) + "." + lCurrent.get(Calendar.YEAR);
            ((TextView) lInfo1).setText(String.format(Locale.GERMAN, this.getString(R.string.text_change_cycle_begin_invalid_day_text), lDate1));
        }

        // buttons
        final View lBtnOk = lResult.findViewById(R.id.btn_ok);
        // If the layout has no OK view, no click handler is set and this code never calls
        // dismiss().
        if (lBtnOk != null) {
            lBtnOk.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View aView) {
                    onOkClicked();
                }
            });
        }

        return lResult;
    }

    //*********************************************************************************************
    // Listener
    //*********************************************************************************************

    private void onOkClicked() {
        dismiss();
    }
}
