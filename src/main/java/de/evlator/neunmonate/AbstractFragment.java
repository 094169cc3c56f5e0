/*
 * A base fragment that ties shared activity controls (an add button, an info button and a tab
 * host, all looked up in the hosting activity rather than in the fragment's own view) to the
 * fragment lifecycle, to ad views and to overlay fragments. One bit field, aFlags, records whether
 * the fragment is started, whether its sub phase (buttons attached, back stack listener
 * registered) is active, any requested add button visibility, and the last overlay state reported.
 * onStart, onResume, setUserVisibleHint and onHiddenChanged all lead into onSubStart, while
 * onStop, hiding or losing visibility lead into onSubStop, so attaching and detaching run once per
 * transition. Subclasses opt in through the want hooks and react through the on callbacks. Static
 * helpers scan the support fragment manager for the topmost visible overlay, and toggleAddData
 * uses them to open or retarget the add-data overlay.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.evlator.ads.AdPrison;
import de.evlator.iol.IOLSession;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.CalendarDayType;
import de.evlator.neunmonate.model.Profile;
import de.evlator.neunmonate.ui.OverlayView;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.util.SoftInputUtil;

import java.util.Calendar;
import java.util.List;

public abstract class AbstractFragment extends Fragment {

    /**
     * Subclasses set this in their constructor; toggleAddData uses the new fragment's TAG as its
     * back stack entry name.
     */
    protected String TAG = "";

    /**
     * When non-empty, triggerTracking sends a page view on every resume.
     */
    public String TRACK_TAG = "";
    /**
     * Values for the aType argument of testDate; any other value validates silently without a
     * toast.
     */
    protected final static int TEST_DATE_INFO_TYPE_NOTICE = 1;
    protected final static int TEST_DATE_INFO_TYPE_SUMMARY = 2;

    /**
     * onStart passes any value other than 7 to AdPrison.createView; with 7 no ad view is created.
     * Subclasses change it in onCreate, before onStart reads it.
     */
    protected int aViewType = 7;

    /**
     * When true, onStart puts the ad view into R.id.ad_container of this fragment's layout and
     * onStop empties and hides that container again.
     */
    protected boolean aAdInFragmentLayout = true; // Werbung automatisch Anzeigen?!

    /**
     * Created in onStart and destroyed and nulled in onStop, so it only lives between those two
     * calls; while it is null the AdPrison pause and resume calls receive null.
     */
    protected View aAdView;


    /**
     * Bit layout of aFlags: each button has a SHOW and a HIDE bit, and setting one clears the
     * other, so a non-zero mask test means a subclass has asked for a state explicitly.
     */
    private final static int PFLAG_OVERRIDE_INFO_BUTTON_STATE_SHOW = 0x1;
    private final static int PFLAG_OVERRIDE_INFO_BUTTON_STATE_HIDE = 0x2;
    private final static int PFLAG_OVERRIDE_INFO_BUTTON_STATE_MASK = PFLAG_OVERRIDE_INFO_BUTTON_STATE_SHOW | PFLAG_OVERRIDE_INFO_BUTTON_STATE_HIDE;
    private final static int PFLAG_OVERRIDE_ADD_BUTTON_STATE_SHOW = 0x4;
    private final static int PFLAG_OVERRIDE_ADD_BUTTON_STATE_HIDE = 0x8;
    private final static int PFLAG_OVERRIDE_ADD_BUTTON_STATE_MASK = PFLAG_OVERRIDE_ADD_BUTTON_STATE_SHOW | PFLAG_OVERRIDE_ADD_BUTTON_STATE_HIDE;
    /**
     * Set from onStart until onStop; onSubStart and onSubStop both return early without it.
     */
    private final static int PFLAG_STATE_STARTED = 0x10;
    private final static int PFLAG_STATE_MASK = 0x30;
    /**
     * REQUIRED is set in onCreate for fragments nested inside another AbstractFragment;
     * SUB_STATE_STARTED marks that buttons are attached and the back stack listener is registered.
     */
    private final static int PFLAG_SUB_STATE_REQUIRED = 0x40;
    private final static int PFLAG_SUB_STATE_STARTED = 0x80;
    /**
     * TRACKED means the overlay tracker has reported at least once since it was attached; SEEN
     * means the last report was that another overlay is active.
     */
    private final static int PFLAG_OVERLAY_FRAGMENT_TRACKED = 0x100;
    private final static int PFLAG_OVERLAY_FRAGMENT_SEEN = 0x200;

    private int aFlags;

    private View aViewInfoButton;
    private TabHost aTabHost;
    private FadeFrameLayout aViewAddButton;

    private View.OnClickListener aViewInfoButtonClickListener;
    private View.OnClickListener aViewAddButtonClickListener;

    private FragmentManager.OnBackStackChangedListener aOnBackStackChangedListener;

    private String aCurrentTabTag;
    private TabHost.OnTabChangeListener aTabChangeListener;

    /**
     * Shared scratch calendar for testDate, overwritten on every call by all instances.
     */
    private final static Calendar aCalendar = Calendar.getInstance();

    /**
     * Walks the fragment list from the most recently added entry down to the first, and returns
     * the first fragment that sits in one of the three overlay containers (or, when aWantOverlay
     * is false, also in the main container) and is visible and not being removed. For example,
     * given [calendar in container, add data in overlay_top], true returns the add data fragment;
     * if that one is being removed, true returns null and false returns the calendar.
     */
    protected static Fragment getActiveFragment(FragmentManager aFragmentManager, boolean aWantOverlay) {
        // anstatt nur im backstack zu suchen, hier mal alle prüfen
        final List<Fragment> aList = aFragmentManager.getFragments();
        if (aList != null) {
            for (int aIndex = aList.size() - 1; aIndex >= 0; aIndex--) {
                final Fragment aFragment = aList.get(aIndex);
                if (aFragment != null) {
                    final int aId = aFragment.getId();
                    if (aId == R.id.overlay_container || aId == R.id.overlay_top || aId == R.id.overlay_above_all || (!aWantOverlay && aId == R.id.container)) {
                        if (!aFragment.isRemoving() && aFragment.isVisible()) {
                            return aFragment;
                        }
                    }
                }
            }
        }
        return null;
    }

    protected static void hideActiveOverlayFragments(FragmentManager aFragmentManager) {
        hideActiveOverlayFragments(aFragmentManager, false);
    }

    /**
     * Walks from the newest fragment and handles each visible overlay that is not being removed,
     * either by removing it in its own transaction or by popping one back stack entry. It stops at
     * the first non-null fragment that is not such an overlay; null entries are skipped without
     * stopping.
     */
    protected static void hideActiveOverlayFragments(FragmentManager aFragmentManager, boolean aRemove) {
        // anstatt nur im backstack zu suchen, also kompletter Stack bis es kein overlay mehr gibt
        // hier mal alle prüfen...
        final List<Fragment> aList = aFragmentManager.getFragments();
        if (aList != null) {
            for (int aIndex = aList.size() - 1; aIndex >= 0; aIndex--) {
                final Fragment aFragment = aList.get(aIndex);
                if (aFragment != null) {
                    final int aId = aFragment.getId();
                    if ((aId == R.id.overlay_container || aId == R.id.overlay_top || aId == R.id.overlay_above_all)
                            && !aFragment.isRemoving() && aFragment.isVisible()) {
                        if (aRemove) {
                            aFragmentManager.beginTransaction().remove(aFragment).commit();
                        } else {
                            aFragmentManager.popBackStack();
                        }
                    } else {
                        // sobald ein Fragment kein sichtbares Overlay ist, sind wir fertig
                        break;
                    }
                }
            }
        }
    }

    protected Fragment getActiveFragment() {
        return getActiveFragment(getActivity().getSupportFragmentManager(), false);
    }

    protected Fragment getActiveOverlayFragment() {
        return getActiveFragment(getActivity().getSupportFragmentManager(), true);
    }

    protected void hideActiveOverlayFragments() {
        hideActiveOverlayFragments(getActivity().getSupportFragmentManager());
    }

    /**
     * The listener is created once and kept so that detachOverlayTracker can remove the same
     * instance. The direct update afterwards reports the current state right away, because TRACKED
     * was cleared on the last detach.
     */
    private void attachOverlayTracker() {
        if (aOnBackStackChangedListener == null) {
            aOnBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    updateOverlayTrackerState();
                }
            };
        }

        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(aOnBackStackChangedListener);

        updateOverlayTrackerState();
    }

    /**
     * Clearing TRACKED makes the first update after the next attach report its state even if it
     * matches the last one reported.
     */
    private void detachOverlayTracker() {
        getActivity().getSupportFragmentManager().removeOnBackStackChangedListener(aOnBackStackChangedListener);
        // merken das wir immer das kommende Ereignis erhalten
        aFlags &= ~PFLAG_OVERLAY_FRAGMENT_TRACKED;
    }

    /**
     * Calls onOverlayFragmentUpdate only when the state changes, or on the first update after
     * attaching. This fragment being the topmost overlay counts as no overlay. Example: SEEN and
     * TRACKED are set and the overlay closes, so the active fragment is null; SEEN is set, so it
     * is cleared and false is reported. On the next back stack change, still with no overlay, SEEN
     * is clear and TRACKED is set, so nothing is reported.
     */
    private void updateOverlayTrackerState() {
        final Fragment aOverlayFragment = getActiveOverlayFragment();
        if (aOverlayFragment == null || aOverlayFragment == this) {
            // nur wenn wir vorher etwas anderes gesehen haben
            if ((aFlags & PFLAG_OVERLAY_FRAGMENT_SEEN) != 0 || (aFlags & PFLAG_OVERLAY_FRAGMENT_TRACKED) == 0) {
                aFlags = (aFlags & ~PFLAG_OVERLAY_FRAGMENT_SEEN) | PFLAG_OVERLAY_FRAGMENT_TRACKED;
                onOverlayFragmentUpdate(false);
            }
        } else {
            // nur wenn wir vorher nicht das overlay gesehen haben
            if ((aFlags & PFLAG_OVERLAY_FRAGMENT_SEEN) == 0 || (aFlags & PFLAG_OVERLAY_FRAGMENT_TRACKED) == 0) {
                aFlags = aFlags | PFLAG_OVERLAY_FRAGMENT_SEEN | PFLAG_OVERLAY_FRAGMENT_TRACKED;
                onOverlayFragmentUpdate(true);
            }
        }
    }

    /**
     * Hook with an empty default; aActive is true when a different overlay fragment is visible.
     */
    protected void onOverlayFragmentUpdate(boolean aActive) {
    }

    /**
     * The override is kept in aFlags so that a later attachButtons applies it again; while no
     * button is attached only the flag changes.
     */
    protected void showAddButton() {
        aFlags = (aFlags & ~PFLAG_OVERRIDE_ADD_BUTTON_STATE_HIDE) | PFLAG_OVERRIDE_ADD_BUTTON_STATE_SHOW;
        if (aViewAddButton != null) {
            aViewAddButton.show();
        }
    }

    protected void hideAddButton() {
        aFlags = (aFlags & ~PFLAG_OVERRIDE_ADD_BUTTON_STATE_SHOW) | PFLAG_OVERRIDE_ADD_BUTTON_STATE_HIDE;
        if (aViewAddButton != null) {
            aViewAddButton.hide();
        }
    }


    /**
     * Does the add and info part of attachButtons but leaves the tab host untouched.
     */
    protected void attachButtonsWithoutTabs() {

        if (getActivity() == null) {
            return;
        }

        // The button is a single view owned by the activity; the fragment that attached most
        // recently replaces the click listener and so receives the clicks.
        if (this.wantAddButton()) {
            // Add
            final View aView = getActivity().findViewById(R.id.calendar_add_data_button);
            if (aView instanceof FadeFrameLayout) {
                aViewAddButton = (FadeFrameLayout) aView;
                if (aViewAddButtonClickListener == null) {
                    aViewAddButtonClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAddButtonClicked((FadeFrameLayout) v);
                        }
                    };
                }
                aViewAddButton.setOnClickListener(aViewAddButtonClickListener);

                // With no override bit set, the button is shown.
                if ((aFlags & PFLAG_OVERRIDE_ADD_BUTTON_STATE_MASK) != 0) {
                    if ((aFlags & PFLAG_OVERRIDE_ADD_BUTTON_STATE_HIDE) != 0) {
                        aViewAddButton.hide();
                    } else {
                        aViewAddButton.show();
                    }
                } else {
                    aViewAddButton.show();
                }
            }
        }

        if (wantInfoButton()) {
            // Info
            final View aView = getActivity().findViewById(R.id.menu_top_info);
            if (aView != null) {
                aViewInfoButton = aView;
                if (aViewInfoButtonClickListener == null) {
                    aViewInfoButtonClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onInfoButtonClicked(v);
                        }
                    };
                }
                aViewInfoButton.setOnClickListener(aViewInfoButtonClickListener);
            }
        }
    }

    /**
     * Called from onSubStart; all three controls are searched in the activity layout, and each is
     * attached only if the subclass opts in and the view exists with the expected type.
     */
    protected void attachButtons() {

        if (getActivity() == null) {
            return;
        }

        if (this.wantAddButton()) {
            // Add
            final View aView = getActivity().findViewById(R.id.calendar_add_data_button);
            if (aView instanceof FadeFrameLayout) {
                aViewAddButton = (FadeFrameLayout) aView;
                if (aViewAddButtonClickListener == null) {
                    aViewAddButtonClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAddButtonClicked((FadeFrameLayout) v);
                        }
                    };
                }
                aViewAddButton.setOnClickListener(aViewAddButtonClickListener);

                if ((aFlags & PFLAG_OVERRIDE_ADD_BUTTON_STATE_MASK) != 0) {
                    if ((aFlags & PFLAG_OVERRIDE_ADD_BUTTON_STATE_HIDE) != 0) {
                        aViewAddButton.hide();
                    } else {
                        aViewAddButton.show();
                    }
                } else {
                    aViewAddButton.show();
                }
            }
        }

        if (wantInfoButton()) {
            // Info
            final View aView = getActivity().findViewById(R.id.menu_top_info);
            if (aView != null) {
                aViewInfoButton = aView;
                if (aViewInfoButtonClickListener == null) {
                    aViewInfoButtonClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onInfoButtonClicked(v);
                        }
                    };
                }
                aViewInfoButton.setOnClickListener(aViewInfoButtonClickListener);
            }
        }

        if (wantTabHost()) {
            // Tabs
            final View aView = getActivity().findViewById(android.R.id.tabhost);
            if (aView instanceof TabHost) {
                aTabHost = (TabHost) aView;
                // TabHost needs setup() before tabs are added when it is not hosted by a
                // TabActivity. clearAllTabs drops tabs left by the previous fragment, so
                // configureTabHost always starts from an empty host.
                aTabHost.setup();
                aTabHost.clearAllTabs();
                configureTabHost(aTabHost);
                if (aTabChangeListener == null) {
                    aTabChangeListener = new TabHost.OnTabChangeListener() {
                        @Override
                        public void onTabChanged(String tabId) {
                            AbstractFragment.this.onTabChanged(tabId);
                        }
                    };
                }
                aTabHost.setOnTabChangedListener(aTabChangeListener);
                // The tabs are rebuilt on every attach, so the tag remembered by
                // setCurrentTabByTag is restored here.
                if (aCurrentTabTag != null) {
                    aTabHost.setCurrentTabByTag(aCurrentTabTag);
                }

                // evtl. einblenden
                if (aView.getParent() instanceof FadeFrameLayout) {
                    ((FadeFrameLayout) aView.getParent()).show();
                }
            }
        }
    }

    /**
     * The tag is stored even while no tab host is attached, so attachButtons can apply it later;
     * TextUtils.equals treats two nulls as equal, so repeating the same tag does nothing.
     */
    protected void setCurrentTabByTag(String aTag) {
        if (!TextUtils.equals(aCurrentTabTag, aTag)) {
            aCurrentTabTag = aTag;
            if (aTabHost != null) {
                aTabHost.setCurrentTabByTag(aTag);
            }
        }
    }

    /**
     * Clears the listeners so the shared views stop calling into this fragment. The add button and
     * the tab host's fading parent are hidden, while the info button keeps its visibility.
     */
    protected void detachButtons() {
        if (aViewAddButton != null) {
            aViewAddButton.setOnClickListener(null);
            aViewAddButton.hide();
            aViewAddButton = null;
        }
        if (aViewInfoButton != null) {
            aViewInfoButton.setOnClickListener(null);
            aViewInfoButton = null;
        }
        if (aTabHost != null) {
            aTabHost.setOnTabChangedListener(null);
            // evtl. ausblenden
            if (aTabHost.getParent() instanceof FadeFrameLayout) {
                ((FadeFrameLayout) aTabHost.getParent()).hide();
            }
            aTabHost = null;
        }
    }

    /**
     * Runs only once per activation, only after onStart and only while the user visible hint is
     * set; the flag is set before attaching, so repeated calls return early.
     */
    protected void onSubStart() {

        if ((aFlags & PFLAG_SUB_STATE_STARTED) != 0) {
            return; // schon aktiv?
        }

        if ((aFlags & PFLAG_STATE_STARTED) == 0) {
            return; // nicht richtig initialisiert?
        }

        if (!getUserVisibleHint()) {
            return; // bei 'hidden'?
        }

        aFlags |= PFLAG_SUB_STATE_STARTED;

        // TabLayout anhängen...
        attachButtons();

        attachOverlayTracker();
    }

    /**
     * Reverses onSubStart, and also closes the in-layout OverlayView of this fragment.
     */
    protected void onSubStop() {

        if ((aFlags & PFLAG_SUB_STATE_STARTED) == 0) {
            return; // nicht aktiv?
        }

        if ((aFlags & PFLAG_STATE_STARTED) == 0) {
            return; // nicht richtig initialisiert?
        }

        // nun nicht mehr aktiv!
        aFlags &= ~PFLAG_SUB_STATE_STARTED;

        // TabLayout abhängen...
        detachButtons();

        detachOverlayTracker();

        // ...und ggf. Overlay ausblenden
        hideOverlay();
    }

    /**
     * STARTED must be set before onSubStart, which otherwise returns early. Clearing
     * SUB_STATE_STARTED first lets the attach run even if the flag was left set.
     */
    @Override
    public void onStart() {
        super.onStart();

        // ADD/INFO/TABS
        aFlags = (aFlags | PFLAG_STATE_STARTED);
        if ((aFlags & PFLAG_SUB_STATE_REQUIRED) != 0) {
            aFlags &= ~PFLAG_SUB_STATE_STARTED;
            onSubStart();
        } else {
            aFlags &= ~PFLAG_SUB_STATE_STARTED;
            onSubStart();
        }

        // wenn wir keine view haben, sind wir "schonmal durch"
        if (getView() == null) {
            return;
        }

        // ADS
        if (aViewType != 7) {
            aAdView = AdPrison.createView(getActivity(), aViewType);
            onAdRequestFired();
        }
        // aAdView can still be null here, when the type is 7 or when AdPrison returns no view.
        if (aAdInFragmentLayout && aAdView != null) {
            ViewGroup aContainer = getView().findViewById(R.id.ad_container);
            if (aContainer != null) {
                aContainer.addView(aAdView);
                aContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Hook zum market request fired
     */
    protected void onAdRequestFired() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Tracking fires on every resume, not only the first one.
        triggerTracking();

        if (getUserVisibleHint()) {
            // Normally a no-op, because onStart has already started the sub phase; it matters when
            // the hint was set after onStart.
            onSubStart();
        }

        AdPrison.onResumeAd(aAdView);
    }

    @Override
    public void onPause() {
        AdPrison.onPauseAd(aAdView);
        super.onPause();
    }

    /**
     * onSubStop has to run before STARTED is cleared, because it returns early without that flag.
     */
    @Override
    public void onStop() {

        AdPrison.onDestroyAd(aAdView);
        aAdView = null;

        onSubStop();

        aFlags = (aFlags & ~PFLAG_STATE_STARTED);

        super.onStop();

        View aView = getView();
        // wenn wir keine view haben, sind wir "schonmal durch"
        if (aView == null) {
            return;
        }

        // ADS
        if (aAdInFragmentLayout) {
            ViewGroup aContainer = getView().findViewById(R.id.ad_container);
            if (aContainer != null) {
                aContainer.removeAllViewsInLayout();
                aContainer.setVisibility(View.GONE);
            }
        }
    }

    public View getAdView() {
        return this.aAdView;
    }

    /**
     * Marks fragments nested inside another AbstractFragment; the flag is set before onStart reads
     * it.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // ADD/INFO/TABS
        if (getParentFragment() instanceof AbstractFragment) {
            aFlags = aFlags | PFLAG_SUB_STATE_REQUIRED;
        }
    }

    protected boolean wantAddButton() {
        return false;
    }

    protected boolean wantInfoButton() {
        return false;
    }

    protected boolean wantTabHost() {
        return false;
    }

    protected void onAddButtonClicked(FadeFrameLayout aButton) {

    }

    protected void onInfoButtonClicked(View aButton) {

    }

    protected void configureTabHost(TabHost aTab) {

    }

    protected void onTabChanged(String aTag) {

    }

    /**
     * The old hint is read before super changes it, so onSubStart and onSubStop run only on a real
     * change.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        boolean aOldHint = getUserVisibleHint();
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser == aOldHint) {
            return;
        }
        if (isVisibleToUser) {
            onSubStart();
        } else {
            onSubStop();
        }
    }

    /**
     * Hiding detaches the shared controls just as losing the visible hint does, and showing
     * attaches them again.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            onSubStop();
        } else {
            onSubStart();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * Uses the add button attached by this fragment, which is null when the subclass has none
     * attached.
     */
    protected void toggleAddData(final Calendar aCalendar) {
        toggleAddData(aViewAddButton, aCalendar);
    }

    /**
     * The runnable repeats the toggle with no runnable, so a fragment that defers leaving through
     * testLeave can re-run it once, with no further nesting.
     */
    protected void toggleAddData(final FadeFrameLayout aButton, final Calendar aCalendar) {

        final Runnable lHideFragmentRunnable = new Runnable() {
            @Override
            public void run() {
                toggleAddData(aButton, aCalendar, null);
            }
        };

        toggleAddData(aButton, aCalendar, lHideFragmentRunnable);
    }

    /**
     * If the add-data overlay is already open, it is first asked to move to the date; only if that
     * fails and it allows leaving is it popped. Otherwise any overlay fragment must allow leaving,
     * then a new add-data overlay is added on top for a non-null date and the button is hidden.
     */
    private void toggleAddData(final FadeFrameLayout aButton, final Calendar aCalendar, Runnable aRunnable) {

        final Fragment aFragment = getActiveOverlayFragment();

        if (aFragment instanceof AddDataTwoStepFragment) {

            if (aFragment.getView() != null) {
                SoftInputUtil.hideSoftKeyboardRecursive(aFragment.getView());
            }

            if (!((AddDataTwoStepFragment) aFragment).changeCurrentTo(aCalendar, false, false)) {
                if (((AbstractFragment) aFragment).testLeave(aRunnable)) {
                    FragmentManager aFragmentManager = getActivity() != null ? getActivity().getSupportFragmentManager() : null;
                    // Committing after the state is saved throws IllegalStateException, so the
                    // toggle is dropped instead.
                    if (aFragmentManager == null || aFragmentManager.isStateSaved()) {
                        return;
                    }
                    aFragmentManager.popBackStack();
                }
            }

            if (aButton != null) {
                aButton.show();
            }
        } else {
            if (!(aFragment instanceof AbstractFragment) || ((AbstractFragment) aFragment).testLeave(aRunnable)) {
                hideOverlay(); // hier erstmal auf jeden fall

                // With a null date, the toggle only closes what was open.
                if (aCalendar != null) {
                    FragmentManager aFragmentManager = getActivity() != null ? getActivity().getSupportFragmentManager() : null;
                    if (aFragmentManager != null && !aFragmentManager.isStateSaved()) {

                        // Größe des Layers: bei CurveFragment voll, in der Zukunft minimal, ansonsten default

                        boolean isFuture = false;

                        // Ende des heutigen Tages ermitteln
                        {
                            // Builds the end of today. Example: at 10:00, a date for tomorrow at
                            // 00:00 lies after 23:59:59.999 today and counts as future, while
                            // today at 22:00 does not.
                            Calendar tmp = Calendar.getInstance();
                            tmp.clear();
                            tmp.setTimeInMillis(System.currentTimeMillis());
                            tmp.set(Calendar.HOUR_OF_DAY, 23);
                            tmp.set(Calendar.MINUTE, 59);
                            tmp.set(Calendar.SECOND, 59);
                            tmp.set(Calendar.MILLISECOND, 999);

                            if (tmp.getTimeInMillis() < aCalendar.getTimeInMillis()) {
                                isFuture = true;
                            }
                        }

                        // CurveFragment gets the full size, future dates the minimal size and all
                        // others the default size; the first argument tells the new fragment
                        // whether a button was given.
                        AbstractFragment aNewFragment = AddDataTwoStepFragment.newInstance(aButton != null, aCalendar, ((this instanceof CurveFragment) ? AddDataTwoStepFragment.SIZE_TYPE.SIZE_FULL : (isFuture ? AddDataTwoStepFragment.SIZE_TYPE.SIZE_MINIMAL : AddDataTwoStepFragment.SIZE_TYPE.SIZE_DEFAULT)));
                        aFragmentManager.beginTransaction().add(R.id.overlay_top, aNewFragment).addToBackStack(aNewFragment.TAG).commit();

                        if (aButton != null) {
                            aButton.hide();
                        }
                    }
                }
            } else {
                if (aButton != null) {
                    aButton.hide();
                }
            }
        }
    }

    /**
     * Subclasses can return false to keep the user on the page and run aYes later, if they want
     * to.
     */
    protected boolean testLeave(Runnable aYes) {
        return true;
    }

    /**
     * @see AbstractFragment#testDate(Calendar, int, int)
     */
    protected boolean testDate(Calendar aCalendar, int aType) {
        return testDate(aCalendar, aType, CalendarDay.toDate(null));
    }

    /**
     * @param aCalendar      aktuelles zu prüfendes calendar.
     * @param aType          Bei <code>TEST_DATE_INFO_TYPE_NOTICE</code> bzw. <code>TEST_DATE_INFO_TYPE_SUMMARY</code> wird ein infotext generiert, sonst nicht.
     * @param aCompareToDate Vergleichsdatum, bis zu dessen Tagesende das calendar gültig ist
     * @return <code>true</code> gültiges cal - sonst <code>false</code>.
     * @see AbstractFragment#testDate(Calendar, int)
     */
    protected boolean testDate(Calendar aCalendar, int aType, int aCompareToDate) {
        // A null calendar counts as valid.
        if (aCalendar == null) {
            return true;
        }

        final Calendar tmpCalendar = aCalendar;

        // Moves the shared calendar to the last millisecond of the compare date. Example: with
        // today as the compare date, today at 18:00 is valid and tomorrow at 00:00 is not.
        CalendarDay.toCalendar(aCompareToDate, AbstractFragment.aCalendar);
        AbstractFragment.aCalendar.set(Calendar.HOUR_OF_DAY, 23);
        AbstractFragment.aCalendar.set(Calendar.MINUTE, 59);
        AbstractFragment.aCalendar.set(Calendar.SECOND, 59);
        AbstractFragment.aCalendar.set(Calendar.MILLISECOND, 999);

        if (AbstractFragment.aCalendar.getTimeInMillis() > tmpCalendar.getTimeInMillis()) {
            return true;
        }

        if (aType == TEST_DATE_INFO_TYPE_NOTICE) {
            TextView tmpLabel = (TextView) View.inflate(getActivity(), R.layout.toast, null);

            tmpLabel.setText("Es ist nicht m\u00f6glich Daten f\u00fcr die Zukunft einzutragen");

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showToast(tmpLabel);
            }

        } else if (aType == TEST_DATE_INFO_TYPE_SUMMARY) { // summary
            CalendarDay aDay = Profile.getCalendarDay(aCalendar);
            CalendarDayType aDayType = aDay.getDayType();

            TextView tmpLabel = (TextView) View.inflate(getActivity(), R.layout.toast, null);

            // The cycle day is the negated day difference to the last menstruation start plus one;
            // for example, a difference of -4 gives day 5.
            int aBmd = -aDay.getDaysDiff(Profile.getInstance().getLastMenstruationStart(aDay.getDate())) + 1;

            StringBuilder aText = new StringBuilder().append(aBmd).append(". Zyklustag");

            int aIcon = 0;
            if (aDayType != null && aDayType != CalendarDayType.None) {
                aText.append("\n");
                aText.append(getString(aDayType.nameResId));
                aIcon = aDayType.mediumIconResId;
            }

            tmpLabel.setText(aText.toString());
            tmpLabel.setCompoundDrawablesWithIntrinsicBounds(0, 0, aIcon, 0);
            tmpLabel.setGravity(Gravity.CENTER);
            // 5 dp converted to pixels; at a density of 2.0 that gives 10 px.
            tmpLabel.setCompoundDrawablePadding((int) (5 * getResources().getDisplayMetrics().density)); // abstand icon/text

            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).showToast(tmpLabel);
            }
        }

        // An invalid date returns false whether or not a toast was shown; toasts appear only in a
        // MainActivity.
        return false;
    }

    /**
     * Uses the OverlayView inside this fragment's own layout; if showView returns false, the
     * overlay is hidden instead of keeping old content.
     */
    protected void showOverlayLayout(View aParent, int layoutId) {
        // weil getView() null sein kann und dennoch was reinkommt :(
        View aContainer = getView();
        if (aContainer != null) {
            View aView = aContainer.findViewById(R.id.overlay_fragment);
            if (aView instanceof OverlayView) {
                if (!((OverlayView) aView).showView(aParent, layoutId)) {
                    ((OverlayView) aView).hide();
                }
            }
        }
    }

    protected void showOverlayView(View aParent, View aContent) {
        // weil getView() null sein kann und dennoch was reinkommt :(
        View aContainer = getView();
        if (aContainer != null) {
            View aView = aContainer.findViewById(R.id.overlay_fragment);
            if (aView instanceof OverlayView) {
                if (!((OverlayView) aView).showView(aParent, aContent)) {
                    ((OverlayView) aView).hide();
                }
            }
        }
    }

    protected void showOverlayText(View aParent, int aText) {
        // weil getView() null sein kann und dennoch was reinkommt :(
        View aContainer = getView();
        if (aContainer != null) {
            View aView = aContainer.findViewById(R.id.overlay_fragment);
            if (aView instanceof OverlayView) {
                if (!((OverlayView) aView).showText(aParent, aText)) {
                    ((OverlayView) aView).hide();
                }
            }
        }
    }

    /**
     * Does nothing when the fragment has no view or the layout has no OverlayView.
     */
    protected void hideOverlay() {
        View aView = getView();
        if (aView != null) {
            aView = aView.findViewById(R.id.overlay_fragment);
            if (aView instanceof OverlayView) {
                ((OverlayView) aView).hide();
            }
        }
    }

    protected void triggerTracking() {
        String aSimpleClassName = null;
        // A failing class-name lookup leaves null, and tracking still runs.
        try {
            aSimpleClassName = getClass().getSimpleName();
        } catch (Throwable e) { /* ignore */ }
        if (!TextUtils.isEmpty(TRACK_TAG)) {
            Application.trackPageView(getActivity(), TRACK_TAG, aSimpleClassName);
            String trackPage = TRACK_TAG;
            // The IOL session gets the tag without a leading slash, so "/Calendar" becomes
            // "Calendar".
            if (trackPage.startsWith("/")) {
                trackPage = trackPage.substring(1);
            }
            IOLSession.logEventViewAppeared(trackPage, null, 0);
        }
    }

    protected boolean onBackPressed() {
        // stop back propagation
        return true;
    }
}
