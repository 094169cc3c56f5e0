/*
 * Shows a radio-style variant of the cycle-begin dialog: the two option views only toggle a
 * selected state, and a separate OK button reports the choice. The factory stores int dates in the
 * arguments. onCreateView decodes them, fills both descriptions, preselects the option whose cycle
 * start is closer to the current day and routes all four buttons to one shared click listener.
 * That listener switches on the view id; for OK it passes the id of the selected option to the
 * registered listener and then dismisses.
 */
package de.evlator.neunmonate;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.util.Log;

import java.util.Calendar;
import java.util.Locale;

public class ChangeCycleBeginDialogFragmentRadio extends DialogFragment {

    static final String TAG = "CYCLE_BEGIN_DIALOG_FRAGMENT_RADIO";

    private View aBtnBeginNew, aBtnChangeCurrent;
    private CycleDialogFragmentClickListener aListener;

    /**
     * Only int dates are stored, under fixed keys that onCreateView reads back. A null CalendarDay
     * argument throws before the fragment is returned.
     */
    public static ChangeCycleBeginDialogFragmentRadio getInstance(final CalendarDay aCurrentDay,
                                                             final CalendarDay aNextBegin,
                                                             final CalendarDay aLastBegin) {
        final ChangeCycleBeginDialogFragmentRadio lResult = new ChangeCycleBeginDialogFragmentRadio();
        final Bundle lBundle = new Bundle();
        lBundle.putInt("nextStart", aNextBegin.getDate());
        lBundle.putInt("lastStart", aLastBegin.getDate());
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
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aRoot, Bundle aBundle) {

        final View lResult = aInflater.inflate(R.layout.dialog_change_cycle_begin_radio, aRoot);

        // These current-time calendars stay in use only when no arguments are set.
        Calendar lCurrent = Calendar.getInstance();
        Calendar lBegin1  = Calendar.getInstance();
        Calendar lBegin2  = Calendar.getInstance();

        Bundle lBundle = getArguments();
        if (lBundle != null) {
            final int lDateDay    = lBundle.getInt("currentDay", -1);
            final int lDateBegin1 = lBundle.getInt("nextStart" , -1);
            final int lDateBegin2 = lBundle.getInt("lastStart" , -1);

            lCurrent = CalendarDay.toCalendar(lDateDay   , /* aCalendar= */null);
            lBegin1  = CalendarDay.toCalendar(lDateBegin1, /* aCalendar= */null);
            lBegin2  = CalendarDay.toCalendar(lDateBegin2, /* aCalendar= */null);
        }


        // Removing the title only works before the window has content, and getDialog() is null
        // outside dialog use. Any failure is ignored and leaves the title visible.
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (final Throwable ignored) {

        }

        // Calendar.MONTH counts from zero, so one is added for display; a MONTH of 11 prints as
        // 12.
        int monthOffset = 0;

        // info texts
        final String strTitleInfo = ""
                + lCurrent.get( Calendar.DAY_OF_MONTH ) + "."
                + ( lCurrent.get( Calendar.MONTH ) + monthOffset + 1 ) + "." + lCurrent.get( Calendar.YEAR );

        View lInfo1 = lResult.findViewById(R.id.description_begin_new);
        if (lInfo1 instanceof TextView) {
            final String lDate1 = ""
                    + lBegin1.get( Calendar.DAY_OF_MONTH ) + "."
                    + ( lBegin1.get( Calendar.MONTH ) + monthOffset + 1 ) + "." + lBegin1.get( Calendar.YEAR );
            ((TextView)lInfo1).setText(String.format(Locale.GERMAN, this.getString(R.string.text_change_cycle_begin_description_01), lDate1, strTitleInfo));
        }

        View lInfo2 = lResult.findViewById(R.id.description_change_current);
        // Only a TextView receives the text. The option's start date is the first format argument
        // and the current day is the second.
        if (lInfo2 instanceof TextView) {
            final String lDate2 = ""
                    + lBegin2.get(Calendar.DAY_OF_MONTH) + "."
                    + ( lBegin2.get(Calendar.MONTH) + monthOffset+1 ) + "." + lBegin2.get(Calendar.YEAR);
            ((TextView)lInfo2).setText(String.format(Locale.GERMAN, this.getString(R.string.text_change_cycle_begin_description_02), lDate2, strTitleInfo));
        }

        // neuen Beginn vorauswählen, wenn lBegin1 nicht weiter entfernt ist als lBegin2
        final boolean lPreSelectNew = Math.abs(lCurrent.getTimeInMillis() - lBegin2.getTimeInMillis()) >= Math.abs(lCurrent.getTimeInMillis() - lBegin1.getTimeInMillis());

        // buttons
        aBtnBeginNew = lResult.findViewById(R.id.btn_begin_new);
        // The two options get opposite selected states, so exactly one starts selected when both
        // views exist. Example: if the current day is 3 days after the last start and 25 days
        // before the next start, 3 >= 25 is false, so the change-current option is preselected.
        // Equal distances preselect the new begin.
        if (aBtnBeginNew != null) {
            aBtnBeginNew.setOnClickListener(aClickListener);

            aBtnBeginNew.setSelected(lPreSelectNew);
        }

        aBtnChangeCurrent = lResult.findViewById(R.id.btn_change_current);
        if (aBtnChangeCurrent != null) {
            aBtnChangeCurrent.setOnClickListener(aClickListener);

            aBtnChangeCurrent.setSelected(!lPreSelectNew);
        }

        // Abort and OK use the same listener as the options; the switch tells them apart by view
        // id.
        View lBtnAbort = lResult.findViewById(R.id.btn_abort);
        if (lBtnAbort != null) {
            lBtnAbort.setOnClickListener(aClickListener);
        }

        View lBtnOk = lResult.findViewById(R.id.btn_ok);
        if (lBtnOk != null) {
            lBtnOk.setOnClickListener(aClickListener);
        }

        return lResult;
    }

    /**
     * The listener is kept only in this field, so a recreated fragment has none until it is set
     * again.
     */
    public void setCycleDialogClickListener( final CycleDialogFragmentClickListener aListener) {
        this.aListener = aListener;
    }


    //*********************************************************************************************
    // Listener
    //*********************************************************************************************

    private View.OnClickListener aClickListener = new View.OnClickListener() {
        // A null view is ignored. Tapping either option selects it and deselects the other, which
        // keeps the pair mutually exclusive; nothing is reported until OK is tapped.
        @Override public void onClick(final View aView) {

            if (aView != null) {
                switch(aView.getId()) {
                    case R.id.btn_begin_new:
                    case R.id.btn_change_current:
                        // Both option views must exist; if one is missing, taps on the other leave
                        // the selection unchanged.
                        if (aBtnBeginNew != null && aBtnChangeCurrent != null) {
                            aBtnBeginNew.setSelected(aBtnBeginNew.getId() == aView.getId() ? true : false);
                            aBtnChangeCurrent.setSelected(aBtnChangeCurrent.getId() == aView.getId() ? true : false);
                        }
                        break;
                    case R.id.btn_ok:
                        onOkClicked();
                        break;
                    case R.id.btn_abort:
                        onAbortClicked();
                        break;
                    default:
                        // Any other id only logs a warning, with this anonymous listener passed as
                        // the log source.
                        Log.w(this, "Invalid id received");
                }
            }
        }
    };

    public interface CycleDialogFragmentClickListener {

        void onNewClicked();
        void onChangeClicked();
        void onOkClicked(final int aResourceId);
    }

    /**
     * Reports the view id of the selected option, checking the new-begin option first. If neither
     * option is selected or no listener is set, nothing is reported, but the dialog still closes.
     */
    private void onOkClicked() {

        if (null != aListener) {
            if (aBtnBeginNew != null && aBtnBeginNew.isSelected())
                aListener.onOkClicked(aBtnBeginNew.getId());
            else if (aBtnChangeCurrent != null && aBtnChangeCurrent.isSelected())
                aListener.onOkClicked(aBtnChangeCurrent.getId());
        }
        dismiss();
    }

    /**
     * Cancelling closes the dialog without notifying the listener.
     */
    private void onAbortClicked() {

        dismiss();
    }


}
