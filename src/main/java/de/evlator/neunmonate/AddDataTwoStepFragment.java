/*
 * Edits one calendar day (bleeding, cervical mucus, yes/no flags, symptoms, comment, temperature
 * and menstruation start/end) against a clone of the profile, and writes it back through
 * Profile.update and Profile.save. onCreate picks the day from saved state or from the arguments
 * built by newInstance; onCreateView builds the controls and calls refresh, which copies aCurrent
 * into the widgets, while update copies widget state back into aCurrent. save, changeCurrentTo and
 * the menstruation buttons all call update or apply the pending start/end flags before persisting.
 * SIZE_TYPE decides which sections are visible and where the ad view sits. testLeave and
 * changeCurrentTo compare aCurrent with the stored day and ask before discarding edits.
 */
package de.evlator.neunmonate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.evlator.iol.IOLSession;
import de.evlator.neunmonate.helper.CalendarHelper;
import de.evlator.neunmonate.model.BleedingType;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.CalendarDayType;
import de.evlator.neunmonate.model.CervicalMucusType;
import de.evlator.neunmonate.model.Profile;
import de.evlator.ui.EditText;
import de.evlator.ui.FadeFrameLayout;
import de.evlator.ui.util.RepeatTouchListener;
import de.evlator.ui.util.SoftInputUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;

import java.util.Calendar;
import java.util.Locale;

public class AddDataTwoStepFragment extends AbstractFragment {

    /**
     * Order matters: adjustLayout and layoutAdView compare ordinals, and the ordinal is what
     * newInstance and onSaveInstanceState store. SIZE_DEFAULT and larger show the scroll
     * container; only SIZE_FULL shows the additional data content and overlay and hides the button
     * frame and top shadow.
     */
    enum SIZE_TYPE {
        SIZE_MINIMAL,
        SIZE_DEFAULT,
        SIZE_FULL,
    }

    private TextView aViewCycleDayTop;

    private TextView aViewCycleDayLabel;

    private TextView aViewDayTypeText;

    /**
     * One checkbox per BleedingType, in enum order, so index i always stands for
     * BleedingType.values()[i]; refresh and update both rely on this mapping.
     */
    private CompoundButton[] aViewsBleeding;

    /**
     * One checkbox per CervicalMucusType, in enum order; index i maps to
     * CervicalMucusType.values()[i] in refresh and update.
     */
    private CompoundButton[] aViewsCervicalMucus;

    private CompoundButton aViewSexualIntercourse;

    private CompoundButton aViewMedications;

    /**
     * The whole Mittelschmerz row; its selected state, not the inner checkbox, is what update
     * reads.
     */
    private View aViewMittelschmerz;

    private CompoundButton aViewMittelschmerzCB;

    /**
     * The LH test row; like the Mittelschmerz row, update reads its selected state.
     */
    private View aViewLHTest;

    private CompoundButton aViewLHTestCB;

    private CompoundButton aViewPregnant;

    private TextView aViewSymptoms;

    private TextView aViewComment;

    private SeekBar aViewTemperatureBar;

    private TextView aViewTemperatureText;

    private CheckBox aViewTemperatureIgnore;

    private View aFrameAdditionalDataBtn;

    private View aFrameAdditionalDataContent;

    private View aScrollContainer;

    private View aShadowTop;

    private View aOverlayFrame;

    private View aBtnSetMenstruationStart;

    private View aBtnSetMenstruationEnd;

    /**
     * Working clone of the profile; edits go here first and reach the shared profile only through
     * Profile.update.
     */
    private Profile.ProfileData aProfileData;

    private SIZE_TYPE aSizeType;

    /**
     * Scratch calendar reused for the selected day, the date header and, at the end of refresh,
     * the last menstruation date, so its contents depend on the last call that touched it.
     */
    private Calendar aCalendar = Calendar.getInstance();

    /**
     * Clone of the day being edited; widgets are filled from it by refresh and written back into
     * it by update.
     */
    private CalendarDay aCurrent;

    /**
     * Pending menstruation start toggle; in full mode only this flag changes until save or
     * changeCurrentTo passes it to updateNG.
     */
    private boolean aCurrentIsMenstruationStart;

    private boolean aCurrentIsMenstruationEnd;

    /**
     * Date of the last menstruation start at load time; the Out value is saved only when it
     * differs, and restore falls back to this one.
     */
    private int aMenstruationDateIn;

    private int aMenstruationDateOut;

    /**
     * Set once the user confirms discarding changes, so the retried leave passes testLeave at
     * once.
     */
    private boolean aLeaving;

    /**
     * The activity's add button, hidden while this fragment is started; null when the caller asked
     * for no add button.
     */
    private FadeFrameLayout aViewAddButton;

    public AddDataTwoStepFragment() {
        TAG = "AddDataTwoStepFragment";
    }

    public static AddDataTwoStepFragment newInstance(boolean addButton) {
        return newInstance(addButton, Calendar.getInstance());
    }

    public static AddDataTwoStepFragment newInstance(boolean addButton, Calendar c) {
        return newInstance(addButton, c, SIZE_TYPE.SIZE_DEFAULT);
    }

    /**
     * Day, month and year are stored only when c is non-null; without them onCreate keeps the
     * current date. The size type travels as its ordinal and is decoded with SIZE_TYPE.values().
     */
    public static AddDataTwoStepFragment newInstance(boolean addButton, Calendar c, SIZE_TYPE sizeType) {
        AddDataTwoStepFragment fragment = new AddDataTwoStepFragment();

        Bundle b = new Bundle();

        if (c != null) {
            b.putInt("day", c.get(Calendar.DAY_OF_MONTH));
            b.putInt("month", c.get(Calendar.MONTH));
            b.putInt("year", c.get(Calendar.YEAR));
        }

        b.putBoolean("addButton", addButton);
        b.putInt("sizeType", sizeType.ordinal());

        fragment.setArguments(b);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        aViewType = 1;
        aAdInFragmentLayout = false;

        // Looked up in the activity layout, not the fragment's, because the button lives outside
        // this fragment.
        aViewAddButton = getActivity().findViewById(R.id.calendar_add_data_button);

        // Restore path: rebuilds profile clone, day and menstruation dates from the JSON and ints
        // written by onSaveInstanceState.
        if (savedInstanceState != null) {
            aProfileData = Profile.ProfileData.fromJSONString(getActivity(), savedInstanceState.getString("profileData"));
            aMenstruationDateIn = savedInstanceState.getInt("menstruationDateIn");
            // Out was saved only when it differed from In, so a missing key means both are equal.
            aMenstruationDateOut = savedInstanceState.getInt("menstruationDateOut", aMenstruationDateIn);
            aCurrent = CalendarDay.fromJSONString(savedInstanceState.getString("current"));
            aSizeType = SIZE_TYPE.values()[savedInstanceState.getInt("sizeType", SIZE_TYPE.SIZE_MINIMAL.ordinal())];

            if (!savedInstanceState.getBoolean("addButton")) {
                aViewAddButton = null;
            }
        } else {
            // Fresh path: starts from now, then overrides year, month and day from the arguments,
            // each falling back to the current value when absent.
            aCalendar.setTimeInMillis(System.currentTimeMillis());

            Bundle b = getArguments();

            if (b != null) {
                aCalendar.set(Calendar.YEAR, b.getInt("year", aCalendar.get(Calendar.YEAR)));
                aCalendar.set(Calendar.MONTH, b.getInt("month", aCalendar.get(Calendar.MONTH)));
                aCalendar.set(Calendar.DAY_OF_MONTH, b.getInt("day", aCalendar.get(Calendar.DAY_OF_MONTH)));

                aSizeType = SIZE_TYPE.values()[b.getInt("sizeType", SIZE_TYPE.SIZE_MINIMAL.ordinal())];

                if (!b.getBoolean("addButton")) {
                    aViewAddButton = null;
                }
            }

            // The day is looked up in the clone and cloned again, so widget edits never touch the
            // profile until they are saved.
            aProfileData = Profile.getInstance().clone();
            aCurrent = aProfileData.getCalendarDay(aCalendar).clone();
            aMenstruationDateOut = aMenstruationDateIn = aProfileData.getLastMenstruationStart(aCurrent).getDate();
        }
    }

    /**
     * Half a second after the call, scrolls the enclosing ScrollView so the field's top sits 40 dp
     * below the scroll view's top. Example: field at screen y 900, scroll view at y 200, density 2
     * gives a scroll of 900 - 200 - 80 = 620 px.
     */
    private void arrangeEditText(final EditText editText) {

        editText.postDelayed(new Runnable() {

            @Override
            public void run() {
                ScrollView scrollView = ViewUtil.findViewByClass(getView(), ScrollView.class);

                if (scrollView != null) {
                    int locationText[] = new int[2];
                    int locationScroll[] = new int[2];

                    scrollView.getLocationOnScreen(locationScroll);
                    editText.getLocationOnScreen(locationText);

                    scrollView.smoothScrollBy(0, (int) (locationText[1] - locationScroll[1] - 40 * editText.getContext().getResources().getDisplayMetrics().density));
                }
            }
        }, 500L);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_data_two_step, container, false);

        View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (v instanceof EditText && hasFocus) {
                    arrangeEditText((EditText) v);
                }
            }
        };

        // Covers taps on a field that already has focus, where the focus listener does not fire
        // again.
        View.OnClickListener clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (v instanceof EditText && v.hasFocus()) {
                    arrangeEditText((EditText) v);
                }
            }
        };

        aViewCycleDayTop = v.findViewById(R.id.calendar_date);
        aViewCycleDayLabel = v.findViewById(R.id.add_data_cycle_day_label);

        aViewSexualIntercourse = v.findViewById(R.id.add_data_sexual_intercourse);
        aViewMedications = v.findViewById(R.id.add_data_medications);

        aViewMittelschmerz = v.findViewById(R.id.add_data_mittelschmerz);
        aViewMittelschmerzCB = ViewUtil.findViewByClass(aViewMittelschmerz, CompoundButton.class);

        aViewLHTest = v.findViewById(R.id.add_data_lh_test);
        aViewLHTestCB = ViewUtil.findViewByClass(aViewLHTest, CompoundButton.class);

        aViewPregnant = v.findViewById(R.id.add_data_pregnant);
        aViewSymptoms = v.findViewById(R.id.add_data_symptoms);
        aViewComment = v.findViewById(R.id.add_data_comment);

        aViewTemperatureBar = v.findViewById(R.id.add_data_temperature_bar);
        aViewTemperatureText = v.findViewById(R.id.add_data_temperature_text);
        aViewTemperatureIgnore = v.findViewById(R.id.add_data_temperature_ignore);
        aViewDayTypeText = v.findViewById(R.id.calendar_day_type);

        aFrameAdditionalDataBtn = v.findViewById(R.id.additional_data_btn_frame);

        // These views are optional in the layout, so every lookup is null-checked before a
        // listener is attached.
        if (aFrameAdditionalDataBtn != null) {
            View btnContainer = aFrameAdditionalDataBtn.findViewById(R.id.additional_data_btn_frame_container);

            if (btnContainer != null) {

                btnContainer.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showAdditionalData(true);
                    }
                });
            }
        }

        aFrameAdditionalDataContent = v.findViewById(R.id.additional_data_content_frame);
        aOverlayFrame = v.findViewById(R.id.add_data_two_step_overlay_frame);

        aBtnSetMenstruationEnd = v.findViewById(R.id.btn_set_menstruation_end);

        if (aBtnSetMenstruationEnd != null) {

            aBtnSetMenstruationEnd.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setMenstruationEnd();
                }
            });
        }

        aBtnSetMenstruationStart = v.findViewById(R.id.btn_set_menstruation_start);

        if (aBtnSetMenstruationStart != null) {

            aBtnSetMenstruationStart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setMenstruationStart();
                }
            });
        }

        if (aViewSymptoms != null) {
            aViewSymptoms.setOnFocusChangeListener(focusChangeListener);
            aViewSymptoms.setOnClickListener(clickListener);
        }

        if (aViewComment != null) {
            aViewComment.setOnFocusChangeListener(focusChangeListener);
            aViewComment.setOnClickListener(clickListener);
        }

        // Each repeat tick lowers the bar by one step, a hundredth of a degree; it returns false
        // once the bar reaches 0 ("no value").
        v.findViewById(R.id.add_data_temperature_minus).setOnTouchListener(new RepeatTouchListener() {

            @Override
            public boolean onRepeatTick(View target, int ticks) {
                int current = aViewTemperatureBar.getProgress();

                if (current > 0) {
                    aViewTemperatureBar.setProgress(current - 1);

                    return true;
                }

                return false;
            }
        });

        // Each repeat tick raises the bar by one step and returns false once the bar's maximum is
        // reached.
        v.findViewById(R.id.add_data_temperature_plus).setOnTouchListener(new RepeatTouchListener() {

            @Override
            public boolean onRepeatTick(View target, int ticks) {
                int current = aViewTemperatureBar.getProgress();

                if (current < aViewTemperatureBar.getMax()) {
                    aViewTemperatureBar.setProgress(current + 1);

                    return true;
                }

                return false;
            }
        });

        // Toggles the row's selected state and its inner checkbox together, so both stay in step;
        // update reads only the row's selected state.
        View.OnClickListener selectToggleListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setSelected(!v.isSelected());

                CompoundButton checkbox = ViewUtil.findViewByClass(v, CompoundButton.class);

                if (checkbox != null) {
                    checkbox.setChecked(!checkbox.isChecked());
                }
            }
        };

        aViewMittelschmerz.setOnClickListener(selectToggleListener);
        aViewLHTest.setOnClickListener(selectToggleListener);

        // Makes the bleeding boxes act like radio buttons: checking one unchecks the others, and
        // unchecking the last checked box checks it again. Unchecking the others re-enters this
        // listener with isChecked false, but buttonView is already checked there, so the loop
        // returns.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (CompoundButton cb : aViewsBleeding) {
                        if (cb != buttonView) {
                            cb.setChecked(false);
                        }
                    }
                } else {
                    for (CompoundButton cb : aViewsBleeding) {
                        if (cb.isChecked()) {
                            return;
                        }
                    }

                    // At least one Bleeding-Checkbox should be checked
                    buttonView.setChecked(true);
                }
            }
        };

        ViewGroup container2 = v.findViewById(R.id.add_data_bleeding);

        aViewsBleeding = new CompoundButton[BleedingType.values().length];

        int i = 0;

        // Boxes are added in enum order, which keeps array index and enum ordinal aligned.
        for (BleedingType type : BleedingType.values()) {
            CompoundButton checkbox = (CompoundButton) inflater.inflate(R.layout.add_data_checkbox_small, container2, false);

            aViewsBleeding[i++] = checkbox;

            checkbox.setText(type.textResId);
            checkbox.setOnCheckedChangeListener(listener);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            container2.addView(checkbox, -1, -2);
        }

        // Same exclusive-selection rule as for bleeding, applied to the cervical mucus boxes.
        listener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (CompoundButton cb : aViewsCervicalMucus) {
                        if (cb != buttonView) {
                            cb.setChecked(false);
                        }
                    }
                } else {
                    for (CompoundButton cb : aViewsCervicalMucus) {
                        if (cb.isChecked()) {
                            return;
                        }
                    }

                    // At least one Mucus-Checkbox should be checked
                    buttonView.setChecked(true);
                }
            }
        };

        container2 = v.findViewById(R.id.add_data_cervical_mucus);

        aViewsCervicalMucus = new CompoundButton[CervicalMucusType.values().length];

        i = 0;

        for (CervicalMucusType type : CervicalMucusType.values()) {
            CompoundButton checkbox = (CompoundButton) inflater.inflate(R.layout.add_data_checkbox_small, container2, false);

            aViewsCervicalMucus[i++] = checkbox;

            checkbox.setText(type.textResId);
            checkbox.setOnCheckedChangeListener(listener);
            container2.addView(checkbox, -1, -2);
        }

        v.findViewById(R.id.add_data_commit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });

        v.findViewById(R.id.add_data_reset).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                reset();
            }
        });

        v.findViewById(R.id.add_data_close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                close();
            }
        });

        // Progress 0 means no value; any other progress p shows 35 + (p - 1) / 100 degrees and (p
        // - 1) % 100 hundredths, e.g. p = 151 shows "36.50 °C". update uses the same mapping, 3500
        // + p - 1.
        aViewTemperatureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    aViewTemperatureText.setText("Keine Angabe");
                } else {
                    aViewTemperatureText.setText(String.format(Locale.ENGLISH, "%d.%02d °C", 35 + ((progress - 1) / 100), (progress - 1) % 100));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // The overlay text is anchored to the info icon's parent row.
        v.findViewById(R.id.add_data_mittelschmerz_info).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOverlayText((View) v.getParent(), R.string.info_mittelschmerz);
            }
        });

        v.findViewById(R.id.add_data_lh_test_info).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showOverlayText((View) v.getParent(), R.string.info_lh_test);
            }
        });

        aScrollContainer = v.findViewById(R.id.scroll_container);
        aShadowTop = v.findViewById(R.id.add_data_shadow_top);

        // Runs only after every view field above is assigned, because refresh writes to all of
        // them.
        refresh(true);

        return v;
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (enter) {
            return (AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in));
        } else {
            return (AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out));
        }
    }

    /**
     * Switches to full size; refresh then reveals the additional content through adjustLayout.
     */
    private void showAdditionalData(boolean animated) {
        aSizeType = SIZE_TYPE.SIZE_FULL;

        refresh(true);
    }

    /**
     * Reloads the profile and the day, then clears every field of the day and both pending flags;
     * nothing is persisted until save is called.
     */
    private void reset() {
        aProfileData = Profile.getInstance().clone();
        aCurrent = aProfileData.getCalendarDay(aCurrent.getDate()).clone();
        aMenstruationDateOut = aMenstruationDateIn = aProfileData.getLastMenstruationStart(aCurrent).getDate();

        aCurrent.setBleedingType(null).setCervicalMucusType(null)
                .setSexualIntercourse(false).setMedications(false)
                .setMittelschmerz(false).setLHTestPositive(false)
                .setPregnant(false)
                .setSymptoms(null)
                .setComment(null)
                .setTemperature(0).setIgnoreTemperature(false);

        aCurrentIsMenstruationStart = aCurrentIsMenstruationEnd = false;

        // force keyboard close...
        if (getView() != null) {
            SoftInputUtil.hideSoftKeyboardRecursive(getView());
        }

        refresh(true);
    }

    /**
     * Shows and hides the sections for the current size type, then moves the ad view to match.
     */
    private void adjustLayout() {
        if (aScrollContainer != null) {
            aScrollContainer.setVisibility(aSizeType.ordinal() >= SIZE_TYPE.SIZE_DEFAULT.ordinal() ? View.VISIBLE : View.GONE);
        }

        if (aFrameAdditionalDataBtn != null && aFrameAdditionalDataContent != null) {
            aFrameAdditionalDataContent.setVisibility(aSizeType.ordinal() == SIZE_TYPE.SIZE_FULL.ordinal() ? View.VISIBLE : View.GONE);
            aFrameAdditionalDataBtn.setVisibility(aSizeType.ordinal() == SIZE_TYPE.SIZE_FULL.ordinal() ? View.GONE : View.VISIBLE);
        }

        if (aOverlayFrame != null) {
            aOverlayFrame.setVisibility(aSizeType.ordinal() == SIZE_TYPE.SIZE_FULL.ordinal() ? View.VISIBLE : View.GONE);
        }

        if (aShadowTop != null) {
            aShadowTop.setVisibility(aSizeType.ordinal() == SIZE_TYPE.SIZE_FULL.ordinal() ? View.GONE : View.VISIBLE);
        }

        layoutAdView();
    }

    /**
     * Only SIZE_FULL places the ad view in ad_container_full, detaching it from any earlier parent
     * first, since a view can have only one parent. The smaller sizes detach it and hide that
     * container.
     */
    private void layoutAdView() {
        if (aAdView != null && getView() != null) {
            ViewGroup adContainerFull = getView().findViewById(R.id.ad_container_full);

            if (aSizeType.ordinal() != SIZE_TYPE.SIZE_MINIMAL.ordinal() && aSizeType.ordinal() != SIZE_TYPE.SIZE_DEFAULT.ordinal()) {
                if (adContainerFull != null) {
                    if (aAdView.getParent() != adContainerFull) {
                        if (aAdView.getParent() instanceof ViewGroup) {
                            ((ViewGroup) aAdView.getParent()).removeView(aAdView);
                        }

                        adContainerFull.addView(aAdView);
                    }

                    if (adContainerFull.getVisibility() != View.VISIBLE) {
                        adContainerFull.setVisibility(View.VISIBLE);
                    }
                }
            } else {
                if (aAdView.getParent() != null && aAdView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) aAdView.getParent()).removeView(aAdView);
                }

                if (adContainerFull != null) {
                    adContainerFull.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Copies aCurrent into the widgets. Pass false to keep the pending menstruation toggles
     * instead of reading them back from aCurrent.
     */
    private void refresh(boolean refreshMenstruationFlags) {
        // Runs first because the day-type label below reads the updated day type.
        aCurrent.updateDayType(aProfileData);

        adjustLayout();

        // A null bleeding type is shown as None; its index is found by scanning the enum values.
        BleedingType b = Helper.selectNotNull(aCurrent.getBleedingType(), BleedingType.None);
        BleedingType[] bvalues = BleedingType.values();
        int ds = 0;

        for (int i = 0; i < bvalues.length; i++) {
            if (bvalues[i] == b) {
                ds = i;
                break;
            }
        }

        // Clearing boxes may make the exclusivity listener re-check a box for a moment, but
        // setting index ds to true unchecks the others, so only ds stays checked.
        for (int i = 0; i < aViewsBleeding.length; i++) {
            aViewsBleeding[i].setChecked(i == ds);
        }

        // A null mucus type is shown as Undetermined; the same index lookup and checking rule
        // apply.
        CervicalMucusType c = Helper.selectNotNull(aCurrent.getCervicalMucusType(), CervicalMucusType.Undetermined);
        CervicalMucusType[] cvalues = CervicalMucusType.values();
        int cs = 0;

        for (int i = 0; i < cvalues.length; i++) {
            if (cvalues[i] == c) {
                cs = i;
                break;
            }
        }

        for (int i = 0; i < aViewsCervicalMucus.length; i++) {
            aViewsCervicalMucus[i].setChecked(i == cs);
        }

        aViewSexualIntercourse.setChecked(aCurrent.getSexualIntercourse());
        aViewMedications.setChecked(aCurrent.getMedications());
        aViewMittelschmerz.setSelected(aCurrent.getMittelschmerz());
        aViewMittelschmerzCB.setChecked(aCurrent.getMittelschmerz());
        aViewLHTest.setSelected(aCurrent.getLHTestPositive());
        aViewLHTestCB.setChecked(aCurrent.getLHTestPositive());
        aViewPregnant.setChecked(aCurrent.getPregnant());

        aViewSymptoms.setText(aCurrent.getSymptoms());
        aViewComment.setText(aCurrent.getComment());

        // aCalendar is set to the edited day here only to build the header date as day.month.year.
        aCurrent.toCalendar(aCalendar);

        StringBuilder sb = new StringBuilder();

        if (aViewCycleDayTop != null) {
            sb.append(CalendarHelper.getDayOfMonthAsNumber(aCalendar)).append('.');
            sb.append(CalendarHelper.getMonthNumber(aCalendar)).append('.');
            sb.append(aCalendar.get(Calendar.YEAR));

            String text = sb.toString();

            aViewCycleDayTop.setText(text);
        }

        // Pregnancy takes priority over the cycle-day label; a cycle day of 0 or less sets the
        // label to null, which clears it.
        int cycleDay = Profile.calcCycleDayAndTakeOverdueIntoAccount(aCurrent, true);

        String text = null;

        if (Profile.isPregnantOnDay(aCurrent)) {
            text = "Schwanger";
        } else if (cycleDay > 0) {
            sb.setLength(0);

            text = sb.append(cycleDay).append(". Zyklustag").toString();
        }

        aViewCycleDayLabel.setText(text);

        CalendarDayType dt = aCurrent.getDayType();

        // The day-type text is hidden when there is no type, or when the type is None or the cycle
        // day is not positive. A Pregnant type is still shown when the cycle day is not positive.
        if (dt == null || (dt == CalendarDayType.None || cycleDay <= 0) && dt != CalendarDayType.Pregnant) {
            aViewDayTypeText.setVisibility(View.GONE);
        } else {
            aViewDayTypeText.setText(dt.nameResId);
            aViewDayTypeText.setVisibility(View.VISIBLE);
        }

        CalendarDay.toCalendar(aMenstruationDateOut, aCalendar);

        // Temperature is stored in hundredths of a degree, with 0 as no value: 3650 gives progress
        // 3650 - 3500 + 1 = 151 and the text "36.50 °C".
        if (aCurrent.getTemperature() != 0) {
            aViewTemperatureBar.setProgress(aCurrent.getTemperature() - 3500 + 1);
            aViewTemperatureText.setText(String.format(Locale.GERMAN, "%d.%02d °C", aCurrent.getTemperature() / 100, aCurrent.getTemperature() % 100));
        } else {
            aViewTemperatureBar.setProgress(0);
            aViewTemperatureText.setText(R.string.add_data_temperature_undefined);
        }

        aViewTemperatureIgnore.setChecked(aCurrent.getIgnoreTemperature());

        // The overlay is shown exactly when the additional-data button frame is hidden.
        if (aOverlayFrame != null && aFrameAdditionalDataBtn != null) {
            aOverlayFrame.setVisibility(aFrameAdditionalDataBtn.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
        }

        // With false, toggles set by setMenstruationStart or setMenstruationEnd in full mode
        // survive this refresh.
        if (refreshMenstruationFlags) {
            aCurrentIsMenstruationStart = aCurrent.isMenstruationCycleStart() && aCurrent.isUserCreatedData();
            aCurrentIsMenstruationEnd = aCurrent.isMenstruationCycleEnd();
        }

        if (aBtnSetMenstruationStart != null) {
            aBtnSetMenstruationStart.setSelected(aCurrentIsMenstruationStart);
        }

        if (aBtnSetMenstruationEnd != null) {
            aBtnSetMenstruationEnd.setSelected(aCurrentIsMenstruationEnd);
        }

        // Only the default and full sizes are tracked; the full view also reports the edited date.
        if (aSizeType == SIZE_TYPE.SIZE_FULL) {
            Application.trackPageView(getActivity(), "/EditDataViewFull", String.valueOf(aCurrent == null ? null : aCurrent.getDate()));

            IOLSession.logEventViewAppeared("EditDataViewFull", String.valueOf(aCurrent == null ? null : aCurrent.getDate()), 1);

        } else if (aSizeType == SIZE_TYPE.SIZE_DEFAULT) {
            Application.trackPageView(getActivity(), "/EditDataView", null);

            IOLSession.logEventViewAppeared("EditDataView", null, 0);
        }
    }

    /**
     * update runs first so edits still in the widgets are part of the serialized day.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        update();

        savedInstanceState.putString("profileData", aProfileData.toJSONString());
        savedInstanceState.putString("current", aCurrent.toJSONString());
        savedInstanceState.putInt("menstruationDateIn", aMenstruationDateIn);
        savedInstanceState.putInt("sizeType", aSizeType.ordinal());
        savedInstanceState.putBoolean("addButton", aViewAddButton != null);

        // Out is written only when it differs; onCreate restores a missing value as In.
        if (aMenstruationDateOut != aMenstruationDateIn) {
            savedInstanceState.putInt("menstruationDateOut", aMenstruationDateOut);
        }
    }

    /**
     * Copies widget state into aCurrent; it does nothing when no view exists. The first checked
     * box gives the type by ordinal, and no checked box gives null.
     */
    private void update() {

        if (getView() == null) {
            return;
        }

        int ans = 0;

        for (; ans < aViewsBleeding.length; ans++) {
            if (aViewsBleeding[ans].isChecked()) {
                aCurrent.setBleedingType(BleedingType.values()[ans]);
                break;
            }
        }

        if (ans == aViewsBleeding.length) {
            aCurrent.setBleedingType(null);
        }

        for (ans = 0; ans < aViewsCervicalMucus.length; ans++) {
            if (aViewsCervicalMucus[ans].isChecked()) {
                aCurrent.setCervicalMucusType(CervicalMucusType.values()[ans]);
                break;
            }
        }

        if (ans == aViewsCervicalMucus.length) {
            aCurrent.setCervicalMucusType(null);
        }

        aCurrent.setSexualIntercourse(aViewSexualIntercourse.isChecked())
        .setMedications(aViewMedications.isChecked())
        .setMittelschmerz(aViewMittelschmerz.isSelected())
        .setLHTestPositive(aViewLHTest.isSelected())
        .setPregnant(aViewPregnant.isChecked())
        .setSymptoms(Helper.selectNotEmpty(Helper.trim(aViewSymptoms.getText().toString().intern())))
        .setComment(Helper.selectNotEmpty(Helper.trim(aViewComment.getText().toString().intern())));

        // Inverse of the seek bar mapping: progress 151 stores 3650 and progress 0 stores 0 (no
        // value).
        if (aViewTemperatureBar.getProgress() == 0) {
            aCurrent.setTemperature(0);
        } else {
            aCurrent.setTemperature(3500 + aViewTemperatureBar.getProgress() - 1);
        }

        aCurrent.setIgnoreTemperature(aViewTemperatureIgnore.isChecked());
    }

    private void close() {
        if (getView() != null) {
            SoftInputUtil.hideSoftKeyboardRecursive(getView());
        }

        getActivity().onBackPressed();
    }

    /**
     * update must run before updateNG so widget edits are included. The pending flags are cleared
     * once applied, then the profile is replaced, persisted and this fragment popped.
     */
    private void save() {
        update();

        aProfileData.updateNG(aCurrent, aCurrentIsMenstruationStart, aCurrentIsMenstruationEnd);

        aCurrentIsMenstruationStart = false;
        aCurrentIsMenstruationEnd = false;

        Profile.update(aProfileData);
        Profile.save();

        if (getView() != null) {
            SoftInputUtil.hideSoftKeyboardRecursive(getView());
        }

        getFragmentManager().popBackStack();
    }

    /**
     * Returns true to allow leaving and false after showing the discard dialog. Confirming sets
     * aLeaving and runs completion, so the retried leave passes at the first check. Edits are
     * checked only while the additional content is visible.
     */
    @Override
    protected boolean testLeave(final Runnable completion) {
        if (aLeaving) {
            return true;
        }

        if (getView() != null) {
            SoftInputUtil.hideSoftKeyboardRecursive(getView());
        }

        if (aFrameAdditionalDataContent != null && aFrameAdditionalDataContent.getVisibility() != View.VISIBLE) {
            return true;
        }

        update();

        if (!currentDataHasChanged()) {
            return true;
        }

        new AlertDialog.Builder(getActivity()).setTitle("Änderungen verwerfen?")
                .setPositiveButton("Ja", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        aLeaving = true;

                        if (completion != null) {
                            completion.run();
                        }
                    }
                }).setNegativeButton("Nein", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).show();

        return false;
    }

    /**
     * The activity's add button stays hidden from onStart to onStop.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (aViewAddButton != null) {
            aViewAddButton.hide();
        }
    }

    @Override
    public void onStop() {

        if (aViewAddButton != null) {
            aViewAddButton.show();
        }

        super.onStop();
    }

    /**
     * Counts as changed when either pending flag differs from what aCurrent now reports, or when
     * aCurrent no longer equals the stored day for its date.
     */
    private boolean currentDataHasChanged() {
        return aCurrentIsMenstruationStart != (aCurrent.isMenstruationCycleStart() && aCurrent.isUserCreatedData())
                || aCurrent.isMenstruationCycleEnd() != aCurrentIsMenstruationEnd || !aCurrent.equals(Profile.getCalendarDay(aCurrent
                .getDate()), true);
    }

    /**
     * Returns false only when the date is already shown. With changes and testShown false, it
     * shows a dialog and returns true at once: "Ja" calls again with forceNoSave true (discard)
     * and "Nein" with forceNoSave false (save first), both with testShown true so the dialog is
     * not repeated.
     */
    public boolean changeCurrentTo(final Calendar calendar, boolean forceNoSave, final boolean testShown) {
        if (CalendarDay.toDate(calendar) == aCurrent.getDate()) {
            return false;
        }

        if (getView() != null) {
            SoftInputUtil.hideSoftKeyboardRecursive(getView());
        }

        update();

        if (currentDataHasChanged()) {
            if (!testShown) {
                new AlertDialog.Builder(getActivity()).setTitle("Änderungen verwerfen?")
                        .setPositiveButton("Ja", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                changeCurrentTo(calendar, true, true);
                            }
                        }).setNegativeButton("Nein", new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                changeCurrentTo(calendar, false, true);
                            }
                        }).show();

                return true;
            }

            if (!forceNoSave) {
                // speichere bevor ein neuer Tag geladen wird
                aProfileData.updateNG(aCurrent, aCurrentIsMenstruationStart, aCurrentIsMenstruationEnd);

                Profile.update(aProfileData);
                Profile.save();
            }
        }

        // Only year, month and day are copied, so aCalendar keeps its own time of day.
        aCalendar.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        aCalendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        aCalendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH));

        // The profile is cloned again after any save above, so the new day reflects it.
        aProfileData = Profile.getInstance().clone();
        aCurrent = aProfileData.getCalendarDay(aCalendar).clone();
        aMenstruationDateOut = aMenstruationDateIn = aProfileData.getLastMenstruationStart(aCurrent).getDate();

        // dates after today are minimal
        Calendar c = Calendar.getInstance();
        // Builds the end of today, 23:59:59.999. A target before it (today or earlier) raises
        // SIZE_MINIMAL to SIZE_DEFAULT and keeps larger sizes; a later target, e.g. tomorrow at
        // 00:00, becomes SIZE_MINIMAL.
        c.clear();
        c.setTimeInMillis(System.currentTimeMillis());
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        c.set(Calendar.MILLISECOND, 999);

        aSizeType = c.getTimeInMillis() > calendar.getTimeInMillis() ? (aSizeType == SIZE_TYPE.SIZE_MINIMAL ? SIZE_TYPE.SIZE_DEFAULT
                : aSizeType) : SIZE_TYPE.SIZE_MINIMAL;

        refresh(true);

        return true;
    }

    /**
     * In full mode only the pending flag toggles, and refresh(false) keeps it. Otherwise the start
     * is applied to the profile at once, the day's type and flags are recomputed and persisted,
     * and refresh(true) reads the flags back.
     */
    private void setMenstruationStart() {
        if (aCurrent != null) {
            if (aFrameAdditionalDataContent != null && aFrameAdditionalDataContent.getVisibility() == View.VISIBLE) {
                // only update toggle if in full mode
                aCurrentIsMenstruationStart = !aCurrentIsMenstruationStart;
                refresh(false);
            } else {
                aProfileData.setMenstruationStartOnDay(aCurrent);
                aCurrent.updateDayType(aProfileData);
                aCurrent.updateFlags(aProfileData);

                Profile.update(aProfileData);
                Profile.save();

                refresh(true);
            }
        }
    }

    /**
     * Same two paths as setMenstruationStart, for the menstruation end.
     */
    private void setMenstruationEnd() {
        if (aCurrent != null) {
            if (aFrameAdditionalDataContent != null && aFrameAdditionalDataContent.getVisibility() == View.VISIBLE) {
                // only update toggle if in full mode
                aCurrentIsMenstruationEnd = !aCurrentIsMenstruationEnd;
                refresh(false);
            } else {
                aProfileData.setMenstruationEndOnDay(aCurrent);
                aCurrent.updateDayType(aProfileData);
                aCurrent.updateFlags(aProfileData);

                Profile.update(aProfileData);
                Profile.save();

                refresh(true);
            }
        }
    }

    /**
     * Places the ad view for the current size once the base class has fired its ad request.
     */
    @Override
    protected void onAdRequestFired() {
        layoutAdView();
    }
}
