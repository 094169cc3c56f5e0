/*
 * A debug dialog that shows one layout with a compare-saves button and keeps its window sized to
 * the screen. onCreateDialog builds a cancelable dialog without a title, and onCreateView inflates
 * the content and wires the button. Each time the fragment resumes or the configuration changes,
 * adjustSize resizes the window. Clicking the button opens DebugCompareSaveFilesChoseFragment
 * through the activity's fragment manager.
 */
package de.evlator.debug;

import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import de.neunmonate.app.R;
import de.evlator.neunmonate.AbstractDialogFragment;

public class DebugMainFragment extends AbstractDialogFragment {

    public static final String TAG = "DebugMainFragment";


    public static DebugMainFragment newInstance() {
        return new DebugMainFragment();
    }

    /**
     * The title feature must be requested before any content is set on the window, so it happens
     * here; a failure is only logged, and the dialog is still returned.
     */
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // request a window without the title
        final Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
            }
        };
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        try {
            if (dialog.getWindow() != null) {
                dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            }
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View layout = inflater.inflate(R.layout.fragment_debug_main, container, false);
        final View btnCompareSaves = layout.findViewById(R.id.btn_compare_saves);
        // The null check lets a layout without this button still inflate; no listener is attached
        // in that case.
        if(btnCompareSaves != null) {
            btnCompareSaves.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    onCompareSavesClicked();
                }
            });
        }
        return layout;
    }

    //
    // SIZE CHANGE
    //

    private void adjustSize() {
        // Example with density 2, a 1080x1920 px screen and a 48 px status bar: the margin is 40,
        // width is min(1200, 1040) = 1040 and height is min(1240, 1832) = 1240. When there is no
        // dialog, nothing happens.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            try {
                final float scaleFactor = getResources().getDisplayMetrics().density;
                final int maxHeight = getResources().getDisplayMetrics().heightPixels - getStatusBarHeight();
                final int maxWidth = getResources().getDisplayMetrics().widthPixels;
                final int margin = (int)(scaleFactor * 20); // 20dp kept free in each dimension
                // at most 600dp wide and 620dp high
                final int width = Math.min((int)(600 * scaleFactor), maxWidth - margin);
                final int height = Math.min((int)(620 * scaleFactor), maxHeight - margin);
                final ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
                params.width  = width;
                params.height = height;
                // Writing the attributes back to the window is what applies the new width and
                // height.
                dialog.getWindow().setAttributes((WindowManager.LayoutParams) params);
            } catch (final Throwable t) {
                t.printStackTrace();
            }
        }
    }

    private int getStatusBarHeight() {
        int result = 0;
        // The platform dimension is looked up by name. An id of 0 means it was not found, so the
        // full screen height is used.
        final int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A rotation changes the display metrics, so the size limits are recomputed.
        adjustSize();
    }

    @Override
    public void onResume() {
        super.onResume();
        // By resume the dialog window exists, so the size is applied to the window being shown.
        adjustSize();
    }

    //
    // METHODS
    //

    private void onCompareSavesClicked() {
        // The chooser is shown as its own dialog from the activity's manager, not nested inside
        // this fragment.
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        final DialogFragment choseFragment = DebugCompareSaveFilesChoseFragment.newInstance();
        choseFragment.show(fm, DebugCompareSaveFilesChoseFragment.TAG);
    }
}
