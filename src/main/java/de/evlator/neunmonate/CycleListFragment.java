/*
 * Shows the profile's cycle start days in a list through CycleStartDayAdapter, and closes through
 * the back stack. The adapter is refreshed whenever the base fragment reports an ad request.
 */
package de.evlator.neunmonate;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.evlator.neunmonate.model.CycleStartDayAdapter;
import de.evlator.neunmonate.model.Profile;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CycleListFragment extends AbstractFragment
{
	{
		TAG = "CycleListFragment";
		TRACK_TAG = "/CycleListView";
	}

	private View     			   aRoot;
	private CycleStartDayAdapter   aAdapter;

	@Override
	public void onCreate(Bundle aSavedInstance)
	{
		super.onCreate(aSavedInstance);

		// Both inherited settings are changed after the base onCreate has run and before any view
		// is built.
		aViewType           = 2;
		aAdInFragmentLayout = false;
	}

	@Override
	public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState)
	{
		return aRoot = aInflater.inflate(R.layout.fragment_cycle_list, aContainer, false);
	}

	@Override
	public void onViewCreated(View aView, Bundle aSavedInstanceState)
	{
		super.onViewCreated(aView, aSavedInstanceState);

		// aRoot is set only by onCreateView; without it there is no list to fill.
		if (aRoot == null)
			return;

		final View lBtnClose = aView.findViewById(R.id.add_data_close);

		lBtnClose.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				getFragmentManager().popBackStack();
			}
		});

		final ListView lList = aRoot.findViewById(R.id.list_cycle_start_day);

		// The adapter receives this fragment and the Profile singleton, so the list reads from the
		// shared profile.
		aAdapter = new CycleStartDayAdapter(this, Profile.getInstance());

		lList.setAdapter(aAdapter);
	}

	@Override
	protected void onAdRequestFired()
	{
		// Before onViewCreated the adapter does not exist yet, so the notification is skipped.
		if (aAdapter != null)
			aAdapter.notifyDataSetChanged();
	}
}
