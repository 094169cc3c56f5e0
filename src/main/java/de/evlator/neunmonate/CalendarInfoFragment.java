/*
 * Shows the calendar key info as an overlay that slides in and out, and closes itself through the
 * back stack when its close button is pressed.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * <p>{@link AbstractFragment} overlay for displaying the calendar keys info.</p>
 */
public class CalendarInfoFragment extends AbstractFragment {

  public CalendarInfoFragment() {

    TAG = "CalendarInfoFragment";
    TRACK_TAG = "/CalendarView/Keys";

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_calendar_info, container, false);

    View button = view.findViewById(R.id.btn_info_close);

    if(button != null) {

      button.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {

          closeMe();

        }

      });

    }

    return view;

  }

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {

    // Entering and leaving use these animations whatever transit and nextAnim say.
    if(enter) {

      return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);

    } else {

      return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);

    }

  }

  private void closeMe() {

    Fragment fragment = getActiveOverlayFragment();
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

    // Pops only while this instance is the active overlay, so a click after another overlay has
    // taken its place does not remove that other overlay.
    if(fragment == this) {

      fragmentManager.popBackStack();

    }

  }

}
