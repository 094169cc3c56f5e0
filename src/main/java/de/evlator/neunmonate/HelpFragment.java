/*
 * Shows an introduction as a swipeable pager with a dot indicator that follows the current page.
 * Tapping a page moves to the next page without animation, and tapping the last page or the close
 * button closes the introduction. Closing stores a true "introduction" flag in the "settings"
 * preferences, pops the back stack and calls MainActivity.onStartUp. Each page the pager settles
 * on is tracked as a page view and as an IOLSession event.
 */
package de.evlator.neunmonate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import de.evlator.iol.IOLSession;
import de.evlator.neunmonate.model.DotAdapter;
import de.evlator.neunmonate.model.HelpPager;
import de.evlator.neunmonate.ui.FlowLayoutView;

public class HelpFragment extends AbstractFragment {

  public HelpFragment() {
    TAG = "HelpFragment"; //$NON-NLS-1$
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    final View root = inflater.inflate(R.layout.fragment_help, container, false);

    final ViewPager pager = root.findViewById(R.id.help_pager);
    final HelpPager adapter = new HelpPager();
    final FlowLayoutView progress = root.findViewById(R.id.help_pager_progress);
    final View close = root.findViewById(R.id.add_data_close);
    close.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        close();
      }
    });
    adapter.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        final int current = pager.getCurrentItem();
        // Example with 4 pages: a tap on index 2 moves to index 3, and a tap on index 3 closes.
        if (current + 1 < adapter.getCount()) {
          pager.setCurrentItem(current + 1, false);
        }
        else {
          close();
        }
      }
    });
    pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
      @Override
      public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
        // While dragging, position is the index of the first visible page, so the dots follow that
        // page until the scroll ends.
        progress.setSelection(position);
      }

      @Override
      public void onPageSelected(final int position) {
        progress.setSelection(position);
      }

      @Override
      public void onPageScrollStateChanged(final int state) {
        // Tracking waits until the scroll settles, so each page the user lands on is counted once
        // and not once per scroll frame.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
          trackPosition(pager.getCurrentItem());
        }
      }
    });
    // The dot count is taken from the pager adapter, so both show the same number of pages.
    progress.setAdapter(new DotAdapter(adapter.getCount()));
    pager.setAdapter(adapter);
    progress.setSelection(pager.getCurrentItem());

    // The first page is tracked here because no scroll-state change fires for it.
    trackPosition(pager.getCurrentItem());

    return root;
  }

  private void close() {
    // The flag is written before the back stack is popped, while getActivity() still returns the
    // host.
    getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean("introduction", true).apply();
    getFragmentManager().popBackStack();
    ((MainActivity)getActivity()).onStartUp();
  }

  @Override
  protected void triggerTracking() {
    // Does nothing when the view has not been created yet or the pager is missing.
    final View view = getView();
    final View pager = view == null ? null : view.findViewById(R.id.help_pager);
    if (pager instanceof ViewPager) {
      trackPosition(((ViewPager)pager).getCurrentItem());
    }
  }

  private void trackPosition(final int pPosition) {
    // Example: position 2 is tracked as the page "/HelpView/2" and as event "HelpView" with detail
    // "2".
    Application.trackPageView(getActivity(), "/HelpView/" + pPosition, null);
    IOLSession.logEventViewAppeared("HelpView", Integer.toString(pPosition), 1);
  }
}
