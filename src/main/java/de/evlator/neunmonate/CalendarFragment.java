/*
 * Shows the calendar as a ListView of days and opens it scrolled near its end. Clicking a day
 * toggles the add-data view for that day, and a button in the parent fragment's view scrolls back
 * to the same position. The info button toggles a CalendarInfoFragment overlay. Every overlay
 * change clears the list selection, except when an AddDataTwoStepFragment is the overlay being
 * added.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.CalendarListAdapter;
import de.evlator.neunmonate.ui.OnItemClickedListener;
import de.evlator.ui.util.ViewUtil;

import java.util.Calendar;

/**
 * <p>{@link AbstractFragment} that shows all data.</p>
 * <p>Clicking a day toggles adding data for that day.</p>
 * <p>When the overlay changes {@link CalendarListAdapter#clearSelectedItem()} will be called, unless
 * {@link AddDataTwoStepFragment} is the active overlay.</p>
 */
public class CalendarFragment extends AbstractFragment {

  public static final String TRACK_TAG_STATIC = "/CalendarView";

  private CalendarListAdapter aAdapter;
  /**
   * One Calendar reused for every click; it is passed to CalendarDay.toCalendar to get the date
   * handed to toggleAddData.
   */
  private Calendar aCalendar = Calendar.getInstance();

  private View aViewNowButton;

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    aViewType = 0;

  }

  public static CalendarFragment newInstance() {

    return new CalendarFragment();

  }

  public CalendarFragment() {

    TAG = "CalendarFragment";
    TRACK_TAG = "";

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_calendar, container, false);

    return view;

  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {

    super.onViewCreated(view, savedInstanceState);

    final ListView listView = ViewUtil.findViewByClass(view, ListView.class);
    if (listView != null) {

      aAdapter = new CalendarListAdapter(this);

      aAdapter.setOnItemClickedListener(new OnItemClickedListener() {

        @Override
        public void onItemClicked(ViewGroup listView, View view, Object item) {

          CalendarDay clickedItem = (CalendarDay) item;

          toggleAddData(null, clickedItem.toCalendar(aCalendar));

        }

        @Override
        public int getClickedItemDate() {

          return -1;

        }

      });

      listView.setAdapter(aAdapter);

      // Opens the list 13 rows before its end, so with 100 rows position 87 is selected. The now
      // button scrolls to the same position.
      listView.setSelection(listView.getCount() - 13);

    }

  }

  @Override
  protected boolean wantInfoButton() {

    return true;

  }

  @Override
  protected void onInfoButtonClicked(View view) {

    if(getActivity() == null) {

      return;

    }

    Fragment fragment = getActiveOverlayFragment();
    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();

    // Toggle behaviour. A shown info overlay is popped off the back stack. Otherwise the other
    // overlays are hidden first, and the info overlay is added on top with the active fragment's
    // tag as the back-stack name, so Back removes it again.
    if(fragment instanceof CalendarInfoFragment) {

      fragmentManager.popBackStack();

    } else {

      hideActiveOverlayFragments();

      fragmentManager.beginTransaction()
              .add(R.id.overlay_container, new CalendarInfoFragment())
              .addToBackStack(getActiveFragment().getTag())
              .commit();

    }

  }

  @Override
  protected void onOverlayFragmentUpdate(boolean isOverlayFragmentAdded) {

    super.onOverlayFragmentUpdate(isOverlayFragmentAdded);

    // When an overlay is removed, or an overlay of another kind is added, the selected day is
    // cleared.
    if(isOverlayFragmentAdded) {

      // keep the selection while the add data overlay is shown
      if(getActiveOverlayFragment() instanceof AddDataTwoStepFragment) {

        return;

      }

    }

    if(aAdapter != null) {

      aAdapter.clearSelectedItem();

    }

  }

  @Override
  protected void attachButtons() {

    super.attachButtons();

    // The now button lives in the parent fragment's view, not in this fragment's layout, so it is
    // wired only when that parent view exists.
    Fragment parentFragment = getParentFragment();

    if(parentFragment != null) {

      View parentFragmentView = parentFragment.getView();

      if(parentFragmentView != null) {

        View view = parentFragmentView.findViewById(R.id.calendar_day_now);

        if(view != null) {

          view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

              // The ListView is looked up again on each click from the current view, so a
              // recreated view is still found.
              ListView listView = ViewUtil.findViewByClass(getView(), ListView.class);
              if(listView != null) {

                int position = listView.getCount() - 13;

                listView.smoothScrollToPosition(position);

              }

            }

          });

          // Kept so that detachButtons can remove the listener.
          aViewNowButton = view;

        }

      }

    }

  }

  @Override
  protected void detachButtons() {

    super.detachButtons();

    if(aViewNowButton != null) {

      aViewNowButton.setOnClickListener(null);

      aViewNowButton = null;

    }

  }

  /**
   * <p>When ad request is fired we update the adapter to update the ad view.</p>
   */
  @Override
  protected void onAdRequestFired() {

    if(aAdapter != null) {

      aAdapter.notifyDataSetChanged();

    }

  }

}
