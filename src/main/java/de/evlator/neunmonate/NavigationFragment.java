/*
 * Drives the navigation drawer: it shows or hides two menu entries from RemoteAppConfig, and moves
 * and scales the main layout while the drawer slides. The activity must call setUp after the
 * fragment is created to bind the DrawerLayout and the fragment's container view; before that, the
 * drawer methods do nothing or return false. The selected position survives recreation through the
 * saved state. A preference records whether the user has seen the drawer and opens it once if not.
 */
package de.evlator.neunmonate;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import de.evlator.neunmonate.model.RemoteAppConfig;
import de.evlator.ui.util.ViewUtil;

public class NavigationFragment extends AbstractFragment {

    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    private static final String PREF_USER_LEARNED_DRAWER = "navigation_drawer_learned";

    private NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;

    private View mFragmentContainerView;

    private int mCurrentSelectedPosition = 0;

    /**
     * These hold the end values of the previous slide animation, so each new animation starts
     * where the last one ended.
     */
    private float lastTranslate = 0.0f;
    private float lastScale = 1.0f;

    private boolean newItemSelected = false;

    private boolean mUserLearnedDrawer;
    
    private boolean mFromSavedInstanceState;

    private ListView mDrawerListView;

    /**
     * Invalidation is handled like a change, and either one re-reads the remote config.
     */
    private final DataSetObserver aObserver =
    	new DataSetObserver() {
    		@Override
    		public void onChanged()
    		{
    			refreshNavigation();
    		}
    		
    		@Override
    		public void onInvalidated()
    		{
    			onChanged();
    		}
    	}
	;
    
    public NavigationFragment()
    {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Defaults to true when the preference is missing, so the drawer is opened automatically
        // only when it is stored as false.
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_USER_LEARNED_DRAWER, true);
        
        if (savedInstanceState != null)
        {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
            mFromSavedInstanceState = true;
        }
        // Runs before setUp, while the drawer layout is still null, so here it only records the
        // position.
        this.selectItemByPosition(mCurrentSelectedPosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_navigation, container, false);
    }
    
    @Override
	public void onViewCreated(View pView, Bundle pSavedInstanceState)
	{
		super.onViewCreated(pView, pSavedInstanceState);
		
		final View lOvyOffer = pView.findViewById(R.id.menu_item_advertorial);
		if (lOvyOffer != null)
		{
			lOvyOffer.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View pView)
				{
					final Activity lActivity = getActivity();
					if (lActivity instanceof MainActivity)
					{
						((MainActivity)lActivity).onMenuItemClicked(pView);
					}
				}
			});
		}
	}
    
    
    @Override
	public void onResume()
	{
		super.onResume();
		// The observer is registered only between resume and pause; the immediate refresh picks up
		// config changes made while paused.
		RemoteAppConfig.sObservable.registerObserver(aObserver);
		refreshNavigation();
	}
    
    
    @Override
	public void onPause()
	{
    	RemoteAppConfig.sObservable.unregisterObserver(aObserver);
		super.onPause();
	}
    
    
    private void refreshNavigation()
    {
    	if (getView() != null)
    	{
    		final RemoteAppConfig lConfig = RemoteAppConfig.getInstance();
    		final boolean lShowOvyHint = lConfig.showOvyHint();
			
			final View lOvyOffer = getView().findViewById(R.id.menu_item_advertorial);
			if (lOvyOffer != null)
			{
				// showOvyHint true hides the advertorial entry and shows the overtake entry, and
				// false does the reverse.
				lOvyOffer.setVisibility(lShowOvyHint ? View.GONE : View.VISIBLE);
			}
			
			final View lOvyOvertake = getView().findViewById(R.id.menu_item_ovy_overtake);
			if (lOvyOvertake != null)
			{
				lOvyOvertake.setVisibility(lShowOvyHint 
						                   ? View.VISIBLE 
						                   : View.GONE);
			}
    	}
    }

    boolean isDrawerOpen()
    {
        // Returns false until setUp has supplied the DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }
    
    public void toggleDrawer()
    {
		if (mDrawerLayout != null)
		{
		    if (isDrawerOpen())
		    {
        	    mDrawerLayout.closeDrawer(mFragmentContainerView);
		    }
		    else
		    {
		    	mDrawerLayout.openDrawer(mFragmentContainerView);
		    }
        }
    }

    /**
     * Users of this fragment must call this method to set up the
     * navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout)
    {
        // Needs the fragment attached to an activity, because both views are looked up there.
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        final View main_layout = getActivity().findViewById(R.id.main_layout);

        // The scrim is transparent because the main layout is moved aside instead of being dimmed.
        mDrawerLayout.setScrimColor(Color.TRANSPARENT);
        
        DrawerLayout.DrawerListener lDrawerListener = new DrawerLayout.SimpleDrawerListener()
        {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                // Skips the preference write once the fragment is detached, because getActivity is
                // needed for it.
                if (!isAdded()) return;
                
                if (!mUserLearnedDrawer)
                {
                    mUserLearnedDrawer = true;
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    sp.edit().putBoolean(PREF_USER_LEARNED_DRAWER, true).apply();
                }
            }

			@Override
			public void onDrawerSlide(View pDrawerView, float pSlideOffset)
			{
				super.onDrawerSlide(pDrawerView, pSlideOffset);
				
				// shrink and move the main layout along with the drawer
				float scale = 1.f - 0.100000024f * pSlideOffset;
			    float translate = getView().getWidth() * pSlideOffset;
			    ScaleAnimation sAnim     = new ScaleAnimation( lastScale, scale, lastScale, scale,  0,  (mFragmentContainerView.getHeight() / 2));
			    lastScale = scale;
			    TranslateAnimation tAnim = new TranslateAnimation(lastTranslate, translate, 0, 0);
			    lastTranslate = translate;
			    AnimationSet aSet = new AnimationSet(true);

			    aSet.addAnimation(sAnim);
			    aSet.addAnimation(tAnim);
			    // Zero duration with fill-after applies each transform at once and keeps it, so
			    // the layout tracks the finger; it changes only the drawing, not the layout
			    // bounds.
			    aSet.setDuration(0);
			    aSet.setFillAfter(true);

			    main_layout.startAnimation(aSet);
			}
			
			@Override
			public void onDrawerStateChanged(int newState)
			{
				super.onDrawerStateChanged(newState);
			}
        };
        
        // If the user hasn't 'learned' about the drawer, open it to introduce them to the drawer.
        if (!mUserLearnedDrawer && !mFromSavedInstanceState)
        {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }

        // setDrawerListener replaces any listener set before, so repeated setUp calls do not stack
        // listeners.
        mDrawerLayout.setDrawerListener(lDrawerListener);
    }
    
    /**
     * Marks only the TextView with the given id as selected, clears all the others, then uses
     * position 0 to clear the list check and close the drawer.
     */
    public void selectItemById(final int id)
    {
    	for (TextView aItem : ViewUtil.findViewsByClass(getView(), TextView.class))
    	{
    		aItem.setSelected(aItem.getId() == id);
    	}
    	this.selectItemByPosition(0);
    }

    public void selectItemByPosition(int position)
    {
        if (mDrawerListView != null)
        {
        	// Position 0 or less clears the previous check instead of checking a row.
        	if (position > 0) mDrawerListView.setItemChecked(position, true);
        	else this.resetSelection();
        }
        if (mDrawerLayout != null)
        {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
        // The field is updated only after resetSelection, so that call unchecks the old position,
        // not the new one.
        mCurrentSelectedPosition = position;
        if (this.newItemSelected)
        {
        	if (this.mCallbacks != null && this.mDrawerLayout != null)
        	{
                this.newItemSelected = false;
                // The callback receives the adapter's item id at that position, not the position
                // itself.
                this.mCallbacks.onNavigationDrawerItemSelected((int)this.mDrawerListView.getItemIdAtPosition(position));
        	}
        }
    }
    
    public void resetSelection()
    {
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, false);
    }
    
    public void closeNavDrawer() 
    {
		if (mDrawerLayout != null && 
			mDrawerLayout.isDrawerOpen(mFragmentContainerView))
		{
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            // The host activity must implement the callbacks; otherwise attaching fails with this
            // message.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Cleared so that no selection is reported to an activity that has been detached.
        mCallbacks = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, which also marks the fragment as restored so the drawer is not
        // opened automatically.
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerCallbacks
    {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }
}
