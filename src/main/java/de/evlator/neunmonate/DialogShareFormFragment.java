/*
 * Presents a message-entry dialog. onCreateDialog builds an AlertDialog with a title and two
 * buttons, onCreateView supplies the form, and onViewCreated focuses the form's text field and
 * asks for the soft keyboard.
 */
package de.evlator.neunmonate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import de.evlator.ui.util.ViewUtil;

@SuppressWarnings("unused")
public class DialogShareFormFragment extends DialogFragment
{
	private EditText aInputField;

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
	{
        return aInflater.inflate(R.layout.dialog_fragment_share_form, aContainer);
    }

    @Override
    public void onViewCreated(View aRoot, Bundle aStates)
    {
    	super.onViewCreated(aRoot, aStates);

    	// Takes the EditText that ViewUtil.findViewByClass finds in the form; the requestFocus
    	// call below needs one to be present.
    	aInputField = ViewUtil.findViewByClass(aRoot, EditText.class);
    	aInputField.requestFocus();
    	// STATE_VISIBLE opens the keyboard as the dialog window appears, so typing can start
    	// without tapping the field.
    	getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();

    	// Dropping the reference lets the destroyed view hierarchy be released while the fragment
    	// itself lives on.
    	aInputField = null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A null listener on the negative button still dismisses the dialog, because AlertDialog
        // closes after any button press.
        return new AlertDialog.Builder(getActivity()).setTitle("Nachricht eingeben").setPositiveButton("abschicken", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface aDialog, int aWhich)
            {
            }
        }).setNegativeButton("abbrechen", null).create();
    }
}
