/*
 * Modal confirmation dialog with a headline, a message and two buttons. getInstance puts the texts
 * into the arguments and fills in default button labels. onCreateView reads them back and binds
 * them to the views. Each button calls the matching listener method and then dismisses. The
 * listener lives only in a field set through setOnYesNoClickListener, so an instance the framework
 * recreates has no listener and only dismisses. closeInstance and hasInstance find the dialog by
 * TAG, so they only see instances shown under that tag.
 */
package de.evlator.neunmonate;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import de.evlator.ui.TextView;

public class YesNoDialogFragment extends AbstractDialogFragment {
// Reference to button click listener
  public interface OnYesNoDialogFragmentClickListener {
    void onYesClicked();
    void onNoClicked();
  };

  /**
   * Serves both as the tag passed to show and as the key for the lookups in closeInstance and
   * hasInstance.
   */
  static final String                   TAG = "YES_NO_DIALOG_FRAGMENT";

  /**
   * Kept out of the arguments because a listener object cannot go into a Bundle. It may be null.
   */
  private                     OnYesNoDialogFragmentClickListener aListener;

  String                      aHeadline;

  String                      aMessage;

  String                      aTextYes;

  String                      aTextNo;

  private                     TextView aButtonYes;

  private                     TextView aButtonNo;

  private                     TextView aViewHeadline;

  private                     TextView aViewMessage;

  public static YesNoDialogFragment getInstance(final String pHeadline, final String pMessage, final String pTextYes, final String pTextNo) {
                                YesNoDialogFragment frag = new YesNoDialogFragment();
// Set arguments
                                Bundle args = new Bundle();
                                args.putString("headline", pHeadline);
                                args.putString("message", pMessage);
                                // A null or empty label falls back to the default. For example,
                                // getInstance(h, m, "", null) gets the default text on both
                                // buttons.
                                args.putString("textYes", (pTextYes != null && pTextYes.length() > 0) ? pTextYes : "JA");
                                args.putString("textNo", (pTextNo != null && pTextNo.length() > 0) ? pTextNo : "NEIN");
                                frag.setArguments(args);
                                return frag;
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public Dialog onCreateDialog(final Bundle savedInstanceState) {
// Create default dialog
                                final Dialog dialog = super.onCreateDialog(savedInstanceState);

// No back key possible
    setCancelable(false);
    dialog.setCancelable(false);
    dialog.setCanceledOnTouchOutside(false);
    return dialog;
  }

  @Override
  public void onDestroy() {
// And destroy
    super.onDestroy();
  };

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
                                    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
// Get root view
                                View view                   = inflater.inflate(R.layout.dialog_fragment_yes_no, container);

// Get arguments
                                Bundle args                 = getArguments();
    // Without arguments all four texts stay null, and the views are given null text.
    if(args != null) {
                                  aMessage                  = args.getString("message", null);
                                  aHeadline                 = args.getString("headline", null);
                                  aTextYes                  = args.getString("textYes", null);
                                  aTextNo                   = args.getString("textNo", null);
    }

    aButtonYes                  =
                                    view.findViewById(R.id.btn_yes);
    if(aButtonYes != null) {
      aButtonYes.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onYesClicked();
        }
      });
                                  aButtonYes.setText(aTextYes);
    }
    aButtonNo                  =
                                    view.findViewById(R.id.btn_no);
    if(aButtonNo != null) {
      aButtonNo.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          onNoClicked();
        }
      });
                                  aButtonNo.setText(aTextNo);
    }

// Set message
    aViewMessage                =
                                    view.findViewById(R.id.text);
    if(aViewMessage != null) {
                                  aViewMessage.setText(aMessage);
    }

// Set headline
    aViewHeadline               = view.findViewById(R.id.title);
    if(aViewHeadline != null) {
                                aViewHeadline.setText(aHeadline);
    }

    return view;
  }

  public void setOnYesNoClickListener(final OnYesNoDialogFragmentClickListener pListener) {
    this.aListener              = pListener;
  }

  private void onYesClicked() {
    // The listener runs before dismiss, while the dialog is still attached. A null listener still
    // dismisses.
    if(aListener != null) aListener.onYesClicked();
    dismiss();
  }

  private void onNoClicked() {
    if(aListener != null) aListener.onNoClicked();
    dismiss();
  }

  /**
   * Does nothing when nothing is found under TAG or the fragment found is of another type.
   */
  public static void closeInstance(final FragmentManager pFragmentManager) {
                                  Fragment fragment           = pFragmentManager.findFragmentByTag(TAG);
    if(fragment instanceof YesNoDialogFragment) {
                                  ((YesNoDialogFragment)fragment).dismiss();
    }
  }

  public static boolean hasInstance(final FragmentManager pFragmentManager) {
    // A null manager counts as having no instance. Any fragment under TAG counts, whatever its
    // type.
    return (pFragmentManager != null && pFragmentManager.findFragmentByTag(TAG) != null);
  }
}
