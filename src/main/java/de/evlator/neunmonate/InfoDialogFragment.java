/*
 * Shows a simple dialog with a title, a text and an OK button that dismisses it. getInstance
 * stores title and text as arguments, and onCreateView reads them back when it builds the view.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.evlator.ui.TextView;

public class InfoDialogFragment extends AbstractDialogFragment {

  public static final String TAG = "InfoDialogFragment"; //$NON-NLS-1$

  public static InfoDialogFragment getInstance(final String pTitle, final String pText) {
    final InfoDialogFragment lInfoDialog = new InfoDialogFragment();

    final Bundle lBundle = new Bundle();
    lBundle.putString("title", pTitle); //$NON-NLS-1$
    lBundle.putString("text", pText); //$NON-NLS-1$
    lInfoDialog.setArguments(lBundle);

    return lInfoDialog;
  }

  @Override
  public View onCreateView(final LayoutInflater li, final ViewGroup v, final Bundle savedInstancedState) {
    // inflate with a non-null v attaches the layout to v and returns v; with null it returns the
    // inflated layout itself.
    final View root = li.inflate(R.layout.dialog_fragment_info, v);

    final TextView title = root.findViewById(R.id.title);
    final TextView text = root.findViewById(R.id.text);
    final View ok = root.findViewById(R.id.btn_ok);
    // Any of the three views may be missing from the layout, so each is checked for null before
    // use.
    if (ok != null) {
      ok.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          dismissMe();
        }
      });
    }

    Bundle args = getArguments();

    // Without arguments, the title and text keep whatever the layout defines.
    if (args != null) {
      if (title != null) {
        // A missing "title" shows "Information", while a missing "text" sets null.
        title.setText(args.getString("title", "Information")); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (text != null) {
        text.setText(args.getString("text", null)); //$NON-NLS-1$
      }
    }

    return root;
  }

  private void dismissMe() {
    dismiss();
  }
}
