/*
 * Shows the profile's curve for one selected day and keeps that selection in sync across the curve
 * view, the day-stepping buttons owned by the parent fragment and an add-data button. The selected
 * day is stored in aSelDate as an int date. Every change goes through fillSelection, which
 * resolves the date to a CalendarDay through the profile, decides whether the add button may show,
 * moves the curve selection and stores the new date. A data-set observer registered between
 * onStart and onStop reruns fillSelection when profile data changes, and base-class overlay and
 * info-button callbacks hide the add button or refresh the selection.
 */
package de.evlator.neunmonate;

import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.Profile;
import de.evlator.neunmonate.ui.CurveView;
import de.evlator.neunmonate.ui.OnItemClickedListener;
import de.evlator.ui.FadeFrameLayout;

import java.util.Calendar;

public class CurveFragment extends AbstractFragment {

    public static final String TRACK_TAG_STATIC = "/CurveView";

    /**
     * These navigation buttons are looked up in the parent fragment's view by attachButtons and
     * released by detachButtons; they are null while detached.
     */
    private           FadeFrameLayout     aViewPrevButton,
                                          aViewNextButton;
    private           View                aViewNowButton,
                                          aBtnAddData,
                                          aFrameAddDataBtn;
    private           CurveView           aCurveView;

    /**
     * A single reused calendar that fillSelection and the add button pass to
     * CalendarDay.toCalendar; its contents reflect the most recent of those calls.
     */
    private           Calendar            aCalendar           = Calendar.getInstance();
    private           Profile.ProfileData aProfileData;

    /**
     * Reapplies the current selection against the changed profile data, so the curve and the add
     * button match it. It is registered only while the fragment is started.
     */
    private DataSetObserver aObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            fillSelection(aSelDate);
        }
    };

    /**
     * The selected day as an int date. onCreate replaces it when the arguments contain a day, and
     * every fillSelection call updates it.
     */
    private int     aSelDate        = CalendarDay.toDate(/* aCalendar= */null);


    public static CurveFragment newInstance() {
        return newInstance(Calendar.getInstance());
    }

    /**
     * Day, month and year are stored separately. The month stays zero-based as Calendar returns
     * it, so onCreate can pass it straight back to Calendar.set.
     */
    public static CurveFragment newInstance(final Calendar aCalendar) {
        final CurveFragment lFragment = new CurveFragment();

        final Bundle lBundle = new Bundle();
        lBundle.putInt("day", aCalendar.get(Calendar.DAY_OF_MONTH));
        lBundle.putInt("month", aCalendar.get(Calendar.MONTH));
        lBundle.putInt("year", aCalendar.get(Calendar.YEAR));
        lFragment.setArguments(lBundle);

        return lFragment;
    }
    
    //*********************************************************************************************
    // Constructor
    //*********************************************************************************************

    public CurveFragment() {

        // TAG and TRACK_TAG are not declared in this class; each instance assigns them here.
        TAG = "CurveFragment";
        TRACK_TAG = "";
    }

    //*********************************************************************************************
    // Fragment overrides
    //*********************************************************************************************

    @Override
    public void onCreate(final Bundle aSavedInstanceState) {

        super.onCreate(aSavedInstanceState);

        final Bundle lArgs = getArguments();
        // Calendar.set changes only year, month and day, so the time of day stays as it was when
        // the calendar was created before toDate converts it. Without a "day" key, the initial
        // aSelDate is kept.
        if (lArgs != null && lArgs.containsKey("day")) {
            final Calendar lCalendar = Calendar.getInstance();
            lCalendar.set(lArgs.getInt("year"), lArgs.getInt("month"), lArgs.getInt("day"));
            aSelDate = CalendarDay.toDate(lCalendar);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aSavedInstanceState) {

        // The profile is fetched here, and onStart runs after onCreateView, so onStart and the
        // observer can rely on this field being set.
        aProfileData = Profile.getInstance();

        // erste Ansicht generieren
        final View lResult = aInflater.inflate(R.layout.fragment_curve, aContainer, false);

        // info
        lResult.findViewById(R.id.curve_extra_info).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                showOverlayText(v, R.string.curve_extra_info);
            }
        });

        // curve
        aCurveView = lResult.findViewById(R.id.curve_view);
        // Items tapped on the curve are cast to CalendarDay; any other item type makes the cast
        // throw.
        aCurveView.setOnItemClickedListener(new OnItemClickedListener() {
            @Override
            public void onItemClicked(final ViewGroup aGroup, final View aView, final Object aItem) {

                fillSelection((CalendarDay) aItem);
            }

            @Override
            public int getClickedItemDate() {
                return -1;
            }
        });

        // add
        aFrameAddDataBtn = lResult.findViewById(R.id.additional_data_btn_frame);
        if (aFrameAddDataBtn != null) {

            aBtnAddData = lResult.findViewById(R.id.additional_data_btn_frame_container);
            if (aBtnAddData != null) {

                // Opens the add-data flow for the selected day, passing the shared calendar as the
                // conversion target and a null mode.
                aBtnAddData.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // add data fragment öffnen
                        final Calendar lCalendar = CalendarDay.toCalendar(aSelDate, /* aCalendar= */aCalendar);

                        toggleAddData(/* aMode= */null, lCalendar);
                    }
                });
            }
        }

        return lResult;
    }

    @Override
    public void onStart() {

        super.onStart();

        // The selection is refreshed before registering, so the observer only handles data changes
        // that happen after this point.
        fillSelection(aSelDate);
        aProfileData.registerDataSetObserver(aObserver);
    }

    @Override
    public void onStop() {

        // Unregistering before super.onStop stops profile changes from refreshing views while the
        // fragment is not started.
        aProfileData.unregisterDataSetObserver(aObserver);

        super.onStop();
    }

    //*********************************************************************************************
    // AbstractFragment methods
    //*********************************************************************************************

    @Override
    protected void onOverlayFragmentUpdate(final boolean aVisible) {

        // While an overlay is visible the add button is hidden. Once the overlay is gone,
        // fillSelection decides again from the selected date whether to show the button.
        if (aVisible)
            hideAddButton();
        else
            fillSelection(aSelDate);
    }

    @Override
    protected boolean wantInfoButton() {
        return true;
    }

    @Override
    protected void attachButtons() {

        super.attachButtons();

        // The prev, next and now buttons belong to the parent fragment's layout, so nothing is
        // attached if there is no parent or the parent has no view.
        final Fragment lFragment = getParentFragment();
        if (lFragment == null) return;

        final View lRootView = lFragment.getView();
        if (lRootView == null) return;

        View lButton = lRootView.findViewById(R.id.curve_view_prev);
        // The cast and show() need a FadeFrameLayout, so a view of another type with this id is
        // left unwired.
        if (lButton instanceof FadeFrameLayout) {
            lButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // Moves the selection one day back; the next button does the same with +1.
                    fillSelection(CalendarDay.addDays(aSelDate, -1));
                }
            });
            aViewPrevButton = (FadeFrameLayout)lButton;
            aViewPrevButton.show();
        }

        lButton = lRootView.findViewById(R.id.curve_view_next);
        if (lButton instanceof FadeFrameLayout) {
            lButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    fillSelection(CalendarDay.addDays(aSelDate, 1));
                }
            });
            aViewNextButton = (FadeFrameLayout)lButton;
            aViewNextButton.show();
        }

        lButton = lRootView.findViewById(R.id.calendar_day_now);
        if (lButton != null) {
            lButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {

                    // The curve is first reset to position 0, and fillSelection then sets it to
                    // the date the profile returns for a null calendar. The final selection is
                    // therefore that date, not 0.
                    aCurveView.setSelection(0);
                    fillSelection(aProfileData.getCalendarDay(/* aCalendar= */null));
                }
            });
            aViewNowButton = lButton;
        }
    }

    @Override
    protected void detachButtons() {

        super.detachButtons();

        // Listeners are removed and references dropped, so the parent's buttons no longer drive
        // this fragment and this fragment keeps no views of the parent.
        if (aViewPrevButton != null) {
            aViewPrevButton.setOnClickListener(null);
            aViewPrevButton.hide();
            aViewPrevButton = null;
        }

        if (aViewNextButton != null) {
            aViewNextButton.setOnClickListener(null);
            aViewNextButton.hide();
            aViewNextButton = null;
        }

        if (aViewNowButton != null) {
            aViewNowButton.setOnClickListener(null);
            aViewNowButton = null;
        }
    }

    @Override
    protected void onInfoButtonClicked(final View aButton) {

        if (getActivity() == null) return;

        // The button works as a toggle: an active CurveInfoFragment overlay is popped; otherwise
        // any other overlays are hidden and a new CurveInfoFragment is added.
        final Fragment lFragment = getActiveOverlayFragment();
        final FragmentManager lFragmentManager = getActivity().getSupportFragmentManager();

        if (lFragment instanceof CurveInfoFragment) {
            // popBackStack is asynchronous, so the refresh below runs before the overlay has
            // actually been removed.
            lFragmentManager.popBackStack();

            // bei rückkehr
            fillSelection(aSelDate);
        }
        else {
            hideActiveOverlayFragments();

            // The back-stack entry is named after the active fragment's tag.
            lFragmentManager.beginTransaction()
                    .add(R.id.overlay_container, new CurveInfoFragment())
                    .addToBackStack(getActiveFragment().getTag())
                    .commit();

            // hide
            hideAddButton();
        }
    }

    //**********************************************************************************************
    // Add Button
    //**********************************************************************************************

    @Override
    protected void showAddButton() {

        // Visibility is written only when it differs. hideAddButton uses INVISIBLE, which keeps
        // the button's layout space.
        if (aFrameAddDataBtn == null) return;
        else if (aFrameAddDataBtn.getVisibility() != View.VISIBLE) {
            aFrameAddDataBtn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void hideAddButton() {

        if (aFrameAddDataBtn == null) return;
        else if (aFrameAddDataBtn.getVisibility() != View.INVISIBLE) {
            aFrameAddDataBtn.setVisibility(View.INVISIBLE);
        }
    }

    //**********************************************************************************************
    // Helper
    //**********************************************************************************************

    private void fillSelection(final int aDate) {

        // Resolves the int date through the profile, so both overloads end up in the CalendarDay
        // version.
        fillSelection(aProfileData.getCalendarDay(aDate));
    }

    private void fillSelection(final CalendarDay aCalendarDay) {

        // Writes the day into the shared calendar, which testDate then checks with an argument of
        // 0.
        aCalendarDay.toCalendar(aCalendar);

        final Fragment lFragment = getActiveOverlayFragment();

        // If testDate rejects the day, the add button is hidden. Otherwise it is shown, unless an
        // AddDataTwoStepFragment overlay is active, in which case its visibility is left
        // unchanged.
        if (!testDate(aCalendar, 0)) {
            if (lFragment instanceof AddDataTwoStepFragment)
                hideAddButton();
            else
                hideAddButton();
        }
        else if (!(lFragment instanceof AddDataTwoStepFragment))
            showAddButton();

        // aSelDate is updated after the curve, so the prev and next buttons and the observer
        // continue from the day just shown.
        aCurveView.setSelection(aCalendarDay.getDate());
        aSelDate = aCalendarDay.getDate();
    }
}
