/*
 * Shows the disclaimer. Confirming it stores the acceptance flag, removes this fragment and
 * resumes the activity's startup.
 */
package de.evlator.neunmonate;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DisclaimerFragment extends AbstractFragment
{
	{
		TAG = "DisclaimerFragment";
		TRACK_TAG = "/DisclaimerView";
	}

	@Override
	public View onCreateView(final LayoutInflater aInflater, final ViewGroup aContainer, final Bundle aSavedInstanceState)
	{
		final View lView = aInflater.inflate(R.layout.fragment_disclaimer, aContainer, false);
		
		lView.findViewById(R.id.add_data_commit).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				SharedPreferences lSettings = getActivity().getSharedPreferences("settings",0);
				// apply writes to disk asynchronously, but later reads in the app see the new
				// value at once.
				lSettings.edit().putBoolean("disclaimer", true).apply();

				// Popping immediately finishes removing this fragment before onStartUp runs.
				getFragmentManager().popBackStackImmediate();
				
				((MainActivity)getActivity()).onStartUp();
			}
		});
		
		return lView;
	}
}
