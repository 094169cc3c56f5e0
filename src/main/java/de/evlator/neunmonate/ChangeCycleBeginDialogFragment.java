/*
 * Shows a two-button dialog that asks whether a tapped day starts a new cycle or moves the start
 * of the current cycle. The factory stores three CalendarDay values as int dates in the argument
 * bundle. onCreateView turns them back into Calendar values, fills both description texts with
 * day.month.year strings and wires each button to a private handler. Each handler notifies the
 * listener set through setCycleDialogClickListener, if there is one, and then dismisses the
 * dialog.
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

import java.util.Calendar;
import java.util.Locale;

public class ChangeCycleBeginDialogFragment extends DialogFragment {

    static final String TAG = "CYCLE_BEGIN_DIALOG_FRAGMENT";

    private View aButtonNew, aButtonChange;
    private CycleDialogFragmentClickListener aListener;

    /**
     * Only the int form of each day is stored, so a recreated dialog can rebuild its texts from
     * the arguments; the keys must match the ones read in onCreateView. A null CalendarDay
     * argument throws here, before any fragment is returned.
     */
    public static ChangeCycleBeginDialogFragment getInstance(final CalendarDay aCurrentDay,
                                                             final CalendarDay aNextBegin,
                                                             final CalendarDay aLastBegin) {
        final ChangeCycleBeginDialogFragment lResult = new ChangeCycleBeginDialogFragment();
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

        final View lResult = aInflater.inflate(R.layout.dialog_change_cycle_begin, aRoot);

        // These values are used only when the fragment has no arguments; otherwise all three are
        // replaced by values decoded from the stored ints.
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


        // The title feature has to be requested before the window gets its content, and
        // getDialog() is null when the fragment is not shown as a dialog. Any failure is
        // swallowed, so the only effect is that the dialog keeps its title.
        try {
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (final Throwable ignored) {

        }


        // buttons
        aButtonNew = lResult.findViewById(R.id.btn_begin_new);
        if (aButtonNew != null)
            aButtonNew.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View aView) {

                    onNewClicked();
                }
            });

        aButtonChange = lResult.findViewById(R.id.btn_change_current);
        if (aButtonChange != null)
            aButtonChange.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(final View aView) {

                    onChangeClicked();
                }
            });

        // Calendar.MONTH is zero-based, so each date string adds one: a MONTH value of 0 prints as
        // 1. With the offset at zero it adds nothing to that sum.
        int monthOffset = 0;

        // info texts
        final String strTitleInfo = ""
                + lCurrent.get( Calendar.DAY_OF_MONTH ) + "."
                + ( lCurrent.get( Calendar.MONTH ) + monthOffset + 1 ) + "." + lCurrent.get( Calendar.YEAR );

        // The next cycle start and the current day are passed in that order as the two format
        // arguments, so the string resource must expect them in that order.
        View lInfo1 = lResult.findViewById(R.id.description_begin_new);
        if (lInfo1 instanceof TextView) {
            final String lDate1 = ""
                    + lBegin1.get( Calendar.DAY_OF_MONTH ) + "."
                    + ( lBegin1.get( Calendar.MONTH ) + monthOffset + 1 ) + "." + lBegin1.get( Calendar.YEAR );
            ((TextView)lInfo1).setText(String.format(Locale.GERMAN, this.getString(R.string.text_change_cycle_begin_description_01), lDate1, strTitleInfo));
        }

        View lInfo2 = lResult.findViewById(R.id.description_change_current);
        if (lInfo2 != null) {
            final String lDate2 = ""
                    + lBegin2.get(Calendar.DAY_OF_MONTH) + "."
                    + ( lBegin2.get(Calendar.MONTH) + monthOffset+1 ) + "." + lBegin2.get(Calendar.YEAR);
            ((TextView)lInfo2).setText(String.format(Locale.GERMAN, this.getString(R.string.text_change_cycle_begin_description_02), lDate2, strTitleInfo));
        }


        return lResult;
    }

    /**
     * The listener is held only in this field and not in the arguments. A fragment that the system
     * recreates has no listener until one is set again, and its buttons then just dismiss the
     * dialog.
     */
    public void setCycleDialogClickListener( final CycleDialogFragmentClickListener aListener) {
        this.aListener = aListener;
    }


    //*********************************************************************************************
    // Listener
    //*********************************************************************************************

    public interface CycleDialogFragmentClickListener {

        void onNewClicked();
        void onChangeClicked();
    }

    /**
     * The listener is optional and is notified before dismiss(); the dialog closes whether or not
     * a listener is set.
     */
    private void onNewClicked() {

        if (null != aListener)
            aListener.onNewClicked();
        dismiss();
    }

    private void onChangeClicked() {

        if (null != aListener)
            aListener.onChangeClicked();
        dismiss();
    }


}
