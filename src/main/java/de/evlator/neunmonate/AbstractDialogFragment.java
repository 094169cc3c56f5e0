/*
 * A DialogFragment that passes itself to one optional listener when dismissed, before the
 * framework's own dismiss handling runs.
 */
package de.evlator.neunmonate;

import android.content.DialogInterface;

import androidx.fragment.app.DialogFragment;

public class AbstractDialogFragment extends DialogFragment
{

    private OnDismissListener aDismissListener;

    public interface OnDismissListener
    {
        void onDismiss(DialogFragment dialog);
    }

    public void setOnDismissListener(OnDismissListener aListener)
    {
        aDismissListener = aListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        // Called before super, so the listener runs ahead of DialogFragment's dismiss handling.
        if (aDismissListener != null) aDismissListener.onDismiss(this);
        super.onDismiss(dialog);
    }

}
