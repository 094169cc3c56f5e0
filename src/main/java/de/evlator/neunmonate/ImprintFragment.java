/*
 * Shows the imprint page with a close button, link-enabled texts and slide animations. Close pops
 * the back stack, and both text views get LinkMovementMethod so that links in them respond to
 * taps.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import de.evlator.ui.TextView;

public class ImprintFragment extends AbstractFragment {

  public ImprintFragment() {
    TAG = "ImprintFragment"; //$NON-NLS-1$
    TRACK_TAG = "ImprintView"; //$NON-NLS-1$
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_imprint, container, false);

    final View close = root.findViewById(R.id.add_data_close);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        getFragmentManager().popBackStack();
      }
    });

    // Enable link in TextViews
    final View text = root.findViewById(R.id.text);
    // This is de.evlator.ui.TextView. Views that are missing or of another type are skipped rather
    // than cast.
    if (text instanceof TextView) {
      ((TextView)text).setMovementMethod(LinkMovementMethod.getInstance());
    }
    // Same handling for the second text block: it is skipped unless it is a
    // de.evlator.ui.TextView.
    final View text2 = root.findViewById(R.id.text2);
    if (text2 instanceof TextView) {
      ((TextView)text2).setMovementMethod(LinkMovementMethod.getInstance());
    }

    return root;
  }

  @Override
  public Animation onCreateAnimation(final int transit, final boolean enter, final int nextAnim) {
    // nextAnim and transit are ignored, so this fragment always slides in when entering and slides
    // out when leaving.
    if (enter) {
      return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in);
    }
    else {
      return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out);
    }
  }

}
