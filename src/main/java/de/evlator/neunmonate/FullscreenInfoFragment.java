/*
 * Shows a full-screen hint layer that either asks the user to rate the app or points to the
 * remember view, depending on the menu id given to newInstance. onCreate turns that id into a type
 * once, and onCreateView inflates the layout that matches it; onSaveInstanceState keeps the type
 * so the same layer comes back after recreation. onResume marks the hint as shown through
 * Application and tracks that it opened, and each button tracks its own click. Closing pops the
 * back stack and calls MainActivity.onStartUp, so the host activity must be a MainActivity.
 */
package de.evlator.neunmonate;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.util.Log;

public class FullscreenInfoFragment extends AbstractFragment {

  private static final String TRACK_EVENT_CATEGORY_REMEMBER = "Remember";
  private static final String TRACK_EVENT_CATEGORY_RATING = "Rating";

  private static final String TRACK_EVENT_ACTION_CLICK = "Click";

  private static final String TRACK_EVENT_ACTION_OPEN_REMEMBER = "Show_Remember_Hint";
  private static final String TRACK_EVENT_ACTION_OPEN_RATING = "Show_Rating_Hint";

  private static final String TRACK_EVENT_LABEL_LAYER = "Layer";
  private static final String TRACK_EVENT_LABEL_SHOW_REMEMBER = "Yes_Show_Remember_View";
  private static final String TRACK_EVENT_LABEL_SHOW_RATING = "Yes_Rate_App";
  private static final String TRACK_EVENT_LABEL_CLOSE = "No_Thanks";

  /**
   * ARG_ID carries the menu id in the arguments, and ARG_TYPE carries the resolved type in the
   * saved state.
   */
  private static final String ARG_ID = "a"; //$NON-NLS-1$
  private static final String ARG_TYPE = "b"; //$NON-NLS-1$

  private static final int TYPE_NONE = 0;
  private static final int TYPE_RATING = 1;
  private static final int TYPE_REMEMBER = 2;

  /**
   * Starts as TYPE_NONE and is resolved in onCreate; if it is still TYPE_NONE when the view is
   * built, onCreateView throws.
   */
  private int aType = TYPE_NONE;

  /**
   * pId is meant to be R.id.menu_item_rating_info or R.id.menu_item_remember_info; any other id
   * gives a fragment whose onCreateView throws.
   */
  public static FullscreenInfoFragment newInstance(final int pId) {
    final FullscreenInfoFragment f = new FullscreenInfoFragment();
    final Bundle args = new Bundle();
    args.putInt(ARG_ID, pId);
    f.setArguments(args);
    return f;
  }

  public FullscreenInfoFragment() {
    TAG = "FullscreenInfoFragment"; //$NON-NLS-1$
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Saved state is read first so a recreated fragment keeps its type; a saved TYPE_NONE still
    // falls through to the arguments below.
    if (savedInstanceState != null) {
      aType = savedInstanceState.getInt(ARG_TYPE, TYPE_NONE);
    }
    if (aType == TYPE_NONE) {
      final Bundle arg = getArguments();
      if ((arg != null) && (arg.containsKey(ARG_ID))) {
        // Example: pId == R.id.menu_item_rating_info gives TYPE_RATING,
        // R.id.menu_item_remember_info gives TYPE_REMEMBER, and any other id leaves TYPE_NONE.
        aType = arg.getInt(ARG_ID) == R.id.menu_item_rating_info ? TYPE_RATING : arg.getInt(ARG_ID) == R.id.menu_item_remember_info ? TYPE_REMEMBER : TYPE_NONE;
      }
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    switch (aType) {
    case TYPE_RATING:
      return buildRatingLayout(inflater, container);
    case TYPE_REMEMBER:
      return buildRememberLayout(inflater, container);
    default:
      // Without a known type there is no layout to show, so creation fails at once instead of
      // returning an empty view.
      throw new IllegalStateException("Cannot create " + TAG);
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt(ARG_TYPE, aType);
  }

  private View buildRatingLayout(final LayoutInflater inflater, final ViewGroup container) {
    final View root = inflater.inflate(R.layout.fragment_rating_info, container, false);

    final View no = root.findViewById(R.id.btn_no);
    if (no != null) {
      no.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY_RATING, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_CLOSE);
          close();
        }
      });
    }
    final View yes = root.findViewById(R.id.btn_yes);
    if (yes != null) {
      yes.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY_RATING, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_SHOW_RATING);
          // The store activity is started before the layer is popped, while the fragment is still
          // attached and getContext() is not null.
          toThePlayStore();
          close();
        }
      });
    }

    return root;
  }

  private View buildRememberLayout(final LayoutInflater inflater, final ViewGroup container) {
    final View root = inflater.inflate(R.layout.fragment_remember_info, container, false);

    final View show = root.findViewById(R.id.btn_show);
    if (show != null) {
      show.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          Application.trackEvent(getContext(), TRACK_EVENT_CATEGORY_REMEMBER, TRACK_EVENT_ACTION_CLICK, TRACK_EVENT_LABEL_SHOW_REMEMBER);
          // The layer is popped and onStartUp runs first, and only then does the remember
          // presentation get selected on the activity.
          close();
          showRememberFragment();
        }
      });
    }
    // Unlike the rating layer's "no" button, this close button tracks no event.
    final View close = root.findViewById(R.id.btn_close);
    if (close != null) {
      close.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          close();
        }
      });
    }

    return root;
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();

    final Context context = getContext();
    // Without a context the hint is neither marked as shown nor tracked.
    if (context == null) {
      return;
    }

    String lCategory = null;
    String lAction = null;
    switch (aType) {
    case TYPE_RATING:
      Application.setRatingInfoShown(context);
      lCategory = TRACK_EVENT_CATEGORY_RATING;
      lAction = TRACK_EVENT_ACTION_OPEN_RATING;
      break;
    case TYPE_REMEMBER:
      Application.setRememberInfoShown(context);
      lCategory = TRACK_EVENT_CATEGORY_REMEMBER;
      lAction = TRACK_EVENT_ACTION_OPEN_REMEMBER;
      break;
    }
    // Category and action are set only for the two known types, so for TYPE_NONE this check skips
    // tracking.
    if (!(TextUtils.isEmpty(lCategory) || TextUtils.isEmpty(lAction))) {
      Application.trackEvent(getContext(), lCategory, lAction, TRACK_EVENT_LABEL_LAYER);
    }
  }

  private void toThePlayStore() {
    try {
      final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.neunmonate.app")); //$NON-NLS-1$
      // Browser.EXTRA_APPLICATION_ID carries this app's package name, so a browser that handles
      // the link can reuse one window for this app.
      intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
      startActivity(intent);
    }
    catch (final ActivityNotFoundException e) {
      // If nothing can open the link, the error is only logged, and the caller still closes the
      // layer.
      Log.e(this, e);
    }
  }

  private void showRememberFragment() {
    ((MainActivity)getActivity()).setCurrentPresentation(R.id.menu_item_remember, true);
  }

  /**
   * Used by every button; it needs an attached fragment because both getFragmentManager() and
   * getActivity() are used without null checks.
   */
  private void close() {
    getFragmentManager().popBackStack();
    ((MainActivity)getActivity()).onStartUp();
  }
}
