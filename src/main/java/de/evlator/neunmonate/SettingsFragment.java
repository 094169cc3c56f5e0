/*
 * Settings screen for two global profile numbers, cycle length and menstruation duration, plus a
 * switch for the average cycle length. onCreateView fills the fields from Profile and wires the
 * close button, the commit button and the checkbox. Commit runs save, which parses both fields,
 * writes them to Profile, persists it and pops the back stack. testLeave asks before leaving only
 * when either field's text differs from the stored value. The checkbox writes through
 * RememberHelper at once, independent of save.
 */
package de.evlator.neunmonate;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import de.evlator.neunmonate.model.Profile;
import de.evlator.ui.EditText;
import de.evlator.ui.util.SoftInputUtil;

import java.util.Locale;

/**
 * Settings fragment.
 */

public class SettingsFragment extends AbstractFragment {

  private TextView aViewCycleLength;
  private TextView aViewMenstruationDuration;
  /**
   * Set once the user confirms discarding changes. After that testLeave returns true without
   * comparing the fields.
   */
  private boolean aLeaving;

  private TextView aTextEnableCycleLength;
  private CheckBox aCheckboxEnableCycleLength;

  public SettingsFragment() {
    // TAG and TRACK_TAG are superclass fields and are filled in per subclass in the constructor.
    TAG = "SettingsFragment";
    TRACK_TAG = "/SettingsView";
  }

  public static SettingsFragment newInstance() {
    return new SettingsFragment();
  }

  // --------------------------------------------------------------------------
  // Non static stuff


  // Lifecycle
  @Override
  public void onCreate(final Bundle pSavedInstanceState) {
    super.onCreate(pSavedInstanceState);

    aViewType = 3;

  }


  @Override
  public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
  final View layout             = pInflater.inflate(R.layout.fragment_settings, pContainer, false);
                                  layout.requestFocus();

                                  // A tap on an EditText that already has focus fires no focus
                                  // change, so a click listener covers that case. Both listeners
                                  // route to arrangeEditText.
                                  View.OnFocusChangeListener onFocusChangeListener = new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        if (v instanceof EditText && hasFocus) {
          arrangeEditText((EditText) v);
        }
      }
    };

                                  View.OnClickListener onFocusClickListener = new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (v instanceof EditText && v.hasFocus()) {
          arrangeEditText((EditText) v);
        }
      }
    };

  // Get input fields
                                  aViewCycleLength = layout.findViewById(R.id.settings_cycle_length);
                                  aViewMenstruationDuration = layout.findViewById(R.id.settings_menstruation_duration);

    if(aViewCycleLength != null) {
      aViewCycleLength.setOnFocusChangeListener(onFocusChangeListener);
      aViewCycleLength.setOnClickListener(onFocusClickListener);
      // Returning false leaves the IME action to the default handling.
      aViewCycleLength.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
          return false;
        }
      });
      // The field shows the stored value in plain Integer.toString form. testLeave compares the
      // text against the same form.
      String	days                = Integer.toString(Profile.getGlobalCycleLength());
                                  aViewCycleLength.setText(days);
    }

    if(aViewMenstruationDuration != null) {
      aViewMenstruationDuration.setOnFocusChangeListener(onFocusChangeListener);
      aViewMenstruationDuration.setOnClickListener(onFocusClickListener);
      aViewMenstruationDuration.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
          return false;
        }
      });
      String	menstruation                = Integer.toString(Profile.getGlobalMenstruationDuration());
                                  aViewMenstruationDuration.setText(menstruation);
    }

                                  View view                   = layout.findViewById(R.id.btn_close);
    if(view != null) {
                                    view.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
// Back button pressed
          if(getView() != null) SoftInputUtil.hideSoftKeyboardRecursive(getView());
          // Close goes through the activity's back handling, while commit pops the back stack
          // directly in save.
          getActivity().onBackPressed();
        }
      });
    }

                                  View gotIt = layout.findViewById(R.id.settings_commit);
    if (gotIt != null) {
      gotIt.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          // On success save already hides the keyboard, but this call also hides it when save
          // fails and the screen stays open.
          save();
          SoftInputUtil.hideSoftKeyboardRecursive(layout);
        }

      });
    }


                                    aTextEnableCycleLength = layout.findViewById(R.id.settings_enable_cycle_length_text);
    if(aTextEnableCycleLength != null) {
      int calculatedDuration    = Profile.getCurrentAverageCycleLength();
                                    // The formatted string receives the current average as text,
                                    // and Locale.GERMAN fixes the formatting locale.
                                    aTextEnableCycleLength.setText(String.format(Locale.GERMAN, getString(R.string.text_enable_average_menstruation_length_calculation), String.valueOf(calculatedDuration)));
    }

                                    aCheckboxEnableCycleLength = layout.findViewById(R.id.settings_enable_cycle_length_checkbox);
    if(aCheckboxEnableCycleLength != null) {
                                      // The listener is attached before setChecked, so a stored
                                      // true value fires it once and writes the same value back.
                                      aCheckboxEnableCycleLength.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                          RememberHelper.setAverageCycleLengthEnabled(buttonView.getContext(), isChecked);
                                        }
                                      });
                                      aCheckboxEnableCycleLength.setChecked(RememberHelper.getAverageCycleLengthEnabled(getContext()));
    }

    return layout;
  }

  /**
   * Empty or non-numeric input makes parseInt throw. The user then gets a toast and the screen
   * stays open. Both fields are parsed before either is set, so a failure changes nothing.
   */
  private void save() {
  // Save entries
    try {
      final int cycleLength = Integer.parseInt(aViewCycleLength.getText().toString());
      final int menstruationDuration = Integer.parseInt(aViewMenstruationDuration.getText().toString());
      Profile.setGlobalCycleLength(cycleLength);
      Profile.setGlobalMenstruationDuration(menstruationDuration);
      Profile.save();
    } catch(Throwable pT) {
          pT.printStackTrace();

          Toast.makeText(getActivity(), "Es ist ein Fehler beim Speichern aufgetreten.", Toast.LENGTH_LONG).show();
          return;
    }
  // Hide keyboard and go back
    if(getView() != null) SoftInputUtil.hideSoftKeyboardRecursive(getView());
    // The screen is left only after a successful save, because the catch block returns early.
    getActivity().getSupportFragmentManager().popBackStack();
  }

  /**
   * Returns true when leaving may go ahead right away. Returns false when a dialog is shown
   * instead, and its Yes button runs pNextAction later.
   */
  @Override
  protected boolean testLeave(final Runnable pNextAction) {
  // Test if user need to confirm action
    if(aLeaving) return true;
    else {
      // Hide keyboard because of possible overlap with dialog
      if (getView() != null) SoftInputUtil.hideSoftKeyboardRecursive(getView());
    // something to ask?
      if(aViewMenstruationDuration.getText().toString().equals(String.valueOf(Profile.getGlobalMenstruationDuration())) &&
         aViewCycleLength.getText().toString().equals(String.valueOf(Profile.getGlobalCycleLength()))) return true;
      // Reaching this line means a field's text differs from the stored number. For example, "028"
      // against a stored 28 counts as a change, and so does an empty field.
      new AlertDialog.Builder(getActivity()).setTitle("Änderungen verwerfen?").setPositiveButton("Ja", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // The flag is set before pNextAction runs, so when that action asks testLeave again, the
          // answer is true at once.
          aLeaving = true;
          if (pNextAction != null) pNextAction.run();

        }
      }).setNegativeButton("Nein", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          // nothing
        }
      }).show();
      return false;
    }
  }

  private void arrangeEditText(EditText editText) {
  }

}
