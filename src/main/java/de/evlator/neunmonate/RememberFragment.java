/*
 * Lets the user pick, clear and view the daily times of several reminders stored through
 * RememberHelper, plus a checkbox for WhatsApp reminders. Clicking a row opens a 24-hour time
 * picker, and the chosen hour and minute are packed into one int and saved; the row's clear button
 * saves -1 instead. Whenever RememberHelper reports a save, that row's sentence is rewritten with
 * the time in bold and its clear button is shown or hidden. onCreateView must run before any row
 * can be updated, and onStart refreshes every row from the stored values.
 */
package de.evlator.neunmonate;

import android.app.TimePickerDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.TimePicker;

import de.evlator.ui.util.TypefaceCache;

public class RememberFragment extends AbstractFragment {

    /**
     * Sentence templates indexed by reminder type ordinal, each with a single %s where the
     * formatted time goes; types without a row on screen, such as PeriodEnd, keep a null entry.
     */
    private static final String[] sTexts = new String[RememberHelper.Type.values().length];

    static {
        sTexts[RememberHelper.Type.Temperature.ordinal()] = "T\u00e4glich um %s Uhr erinnern, wenn noch nicht eingetragen ist.";
        sTexts[RememberHelper.Type.PeriodStart.ordinal()] = "Einen Tag vor Menstruationsbeginn und am letzten Tag der Periode um %s Uhr erinnern.";
        sTexts[RememberHelper.Type.FertileTimeStartsTomorrow.ordinal()] = "Einen Tag vor der fruchtbaren Zeit um %s Uhr erinnern.";
    }

    private Object aSpanColor;
    private Object aSpanBold;
    /**
     * Row text views and clear buttons, both indexed by type ordinal and refilled on each
     * onCreateView; slots for types without a row stay null.
     */
    private TextView[] aViewTimes;
    private View[] aViewCancel;

    public RememberFragment() {
        TAG = "RememberFragment";
        TRACK_TAG = "/RememberView";
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        aViewType = 4;
        aSpanColor = new ForegroundColorSpan(getResources().getColor(R.color.light_brown));
        aSpanBold = new TypefaceCache.TypefaceCacheStyleSpan(Typeface.BOLD);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Allocated here rather than in onCreate so a recreated view never keeps references to the
        // previous view's widgets.
        aViewTimes = new TextView[RememberHelper.Type.values().length];
        aViewCancel = new View[aViewTimes.length];

        View theView = inflater.inflate(R.layout.fragment_remember, container, false);
        
        theView.findViewById(R.id.remember_temperature_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(RememberHelper.Type.Temperature);
            }
        });
        aViewTimes[RememberHelper.Type.Temperature.ordinal()] = theView.findViewById(R.id.remember_temperature_text);
        aViewCancel[RememberHelper.Type.Temperature.ordinal()] = theView.findViewById(R.id.remember_temperature_cancel);
        aViewCancel[RememberHelper.Type.Temperature.ordinal()].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTime(RememberHelper.Type.Temperature, -1);
            }
        });


        theView.findViewById(R.id.remember_fertile_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(RememberHelper.Type.FertileTimeStartsTomorrow);
            }
        });
        aViewTimes[RememberHelper.Type.FertileTimeStartsTomorrow.ordinal()] = theView.findViewById(R.id.remember_fertile_text);
        aViewCancel[RememberHelper.Type.FertileTimeStartsTomorrow.ordinal()] = theView.findViewById(R.id.remember_fertile_cancel);
        aViewCancel[RememberHelper.Type.FertileTimeStartsTomorrow.ordinal()].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTime(RememberHelper.Type.FertileTimeStartsTomorrow, -1);
            }
        });


        theView.findViewById(R.id.remember_menstruation_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker(RememberHelper.Type.PeriodStart);
            }
        });
        aViewTimes[RememberHelper.Type.PeriodStart.ordinal()] = theView.findViewById(R.id.remember_menstruation_text);
        aViewCancel[RememberHelper.Type.PeriodStart.ordinal()] = theView.findViewById(R.id.remember_menstruation_cancel);
        aViewCancel[RememberHelper.Type.PeriodStart.ordinal()].setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The period row drives two stored types: clearing it clears both the start and
                // end reminders, just as the picker sets both to the same time.
                updateTime(RememberHelper.Type.PeriodStart, -1);
                updateTime(RememberHelper.Type.PeriodEnd, -1);
            }
        });

        theView.findViewById(R.id.add_data_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        // The checkbox may be absent from the layout; when present it mirrors the stored WhatsApp
        // setting and writes every change straight back.
        CheckBox checkbox = theView.findViewById(R.id.checkbox_whats_app);
        if (checkbox != null) {
            checkbox.setChecked(RememberHelper.getRememberWhatsAppEnabled(getContext()));
            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    RememberHelper.setRememberWhatsAppEnabled(compoundButton.getContext(), checked);
                }
            });
        }

        return theView;
    }

    private void showTimePicker(final RememberHelper.Type type) {
        // A negative stored time means no reminder is set, so it is clamped to 0 before being
        // unpacked into the picker's initial hour and minute.
        int time = Math.max(0, RememberHelper.getTime(getActivity(), type));
        TimePickerDialog dialog = new TimePickerDialog(getActivity(),
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hour, int minute) {
                        // The picker's hour and minute are packed into one int, the same form
                        // RememberHelper.getTime returns.
                        updateTime(type, RememberHelper.packHourMinute(hour, minute));

                        if (type == RememberHelper.Type.PeriodStart) {
                            updateTime(RememberHelper.Type.PeriodEnd, RememberHelper.packHourMinute(hour, minute));
                        }
                    }
                },
                RememberHelper.unpackHour(time), RememberHelper.unpackMinute(time), true);

        dialog.show();
    }

    /**
     * Redraws the row only when RememberHelper.setTime returns true; passing -1 clears the
     * reminder.
     */
    private void updateTime(RememberHelper.Type type, int time) {
        if (RememberHelper.setTime(getActivity(), type, time)) {
            updateViews(type);
        }
    }

    private void updateViews(RememberHelper.Type type) {
        // Skips types with no row on screen, such as PeriodEnd, which onStart still passes through
        // here.
        if (aViewTimes[type.ordinal()] != null) {
            int time = RememberHelper.getTime(getActivity(), type);
            String text = sTexts[type.ordinal()];
            String sTime;
            int visibility;

            // An unset time shows the placeholder and hides the clear button, since there is
            // nothing to clear.
            if (time < 0) {
                sTime = "--:--";
                visibility = View.GONE;
            }
            else {
                sTime = String.format("%02d:%02d", RememberHelper.unpackHour(time), RememberHelper.unpackMinute(time));
                visibility = View.VISIBLE;
            }

            SpannableStringBuilder sb = new SpannableStringBuilder(String.format(text, sTime));
            // String.format copies the text before %s unchanged, so its index in the template is
            // also where the time starts in the result; for a time of 07:30 the bold span runs
            // from start to start + 5 + 4.
            int start = text.indexOf("%s");
            // bold covers the time and the following " Uhr"
            sb.setSpan(aSpanBold, start, start + sTime.length() + 4, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

            aViewTimes[type.ordinal()].setText(sb);
            aViewCancel[type.ordinal()].setVisibility(visibility);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Every type is refreshed each time the fragment starts, so the rows show the currently
        // stored times.
        for (RememberHelper.Type t : RememberHelper.Type.values()) {
            updateViews(t);
        }
    }
    
    
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Enter uses the slide-in animation and exit the slide-out one, whatever transition the
        // fragment manager requested.
        if (enter) {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
        }
        else {
            return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
        }
    }

}
