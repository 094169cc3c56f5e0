/*
 * Shows the calendar and curve pages in a swipeable pager, kept in step with a two-tab strip, and
 * a date bar with today's month, day, cycle day type and cycle day. The field aCurrentMenuId holds
 * the selected menu id. setCurrentTab is the one path that updates it, the tab host, the pager,
 * the hosting MainActivity and the page tracking, so swipes, tab taps and the starting id all pass
 * through it. The date bar is redrawn from Profile through a DataSetObserver registered in
 * onCreateView and unregistered in onDestroyView.
 */
package de.evlator.neunmonate;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import de.evlator.iol.IOLSession;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.CalendarDayType;
import de.evlator.neunmonate.model.Profile;
import de.evlator.ui.util.ViewUtil;

import java.util.Calendar;
import java.util.Locale;

public class MainFragment extends AbstractFragment {
	
	/**
	 * Array order sets the pager positions: index i is page i, and setCurrentTab searches this
	 * array to turn a menu id into a position.
	 */
	private static int[] IDS = {
		R.id.menu_item_calendar, 
		R.id.menu_item_curve, 
	};
	
	static int DEFAULT_ID = 
		R.id.menu_item_calendar;
	
	/**
	 * Zero means no page chosen yet; setCurrentTab ignores any id equal to this value.
	 */
	private int aCurrentMenuId;
	
	private ViewPager aViewPager;

	// Top Datebar
	private TextView aViewDayType;
	private TextView aViewDayDate;
	private TextView aViewDayDay;
	private TextView aViewDayTypeInfo;
	private ImageView aViewDayTypeIcon;
	private DataSetObserver aProfileObserver;
	
	public MainFragment()
	{
		TAG = "";
	}

    /**
     * Returns a new instance of this fragment.
     */
    public static MainFragment newInstance(int pMenuId)
    {
    	final MainFragment lReturn = new MainFragment();
        final Bundle lArgs = new Bundle();
        {
	        lArgs.putInt("menuId", pMenuId);
        }
        lReturn.setArguments(lArgs);
        return lReturn;
    }
    
    @Override
	public void onCreate(Bundle pSavedInstanceState)
	{
		super.onCreate(pSavedInstanceState);

	    final Bundle lArguments = getArguments();
	    if (lArguments != null)
		{
			// Without the argument the id stays 0, which matches no entry in IDS.
			aCurrentMenuId = lArguments.getInt("menuId", 0);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState)
    {
		final View lRootView = pInflater.inflate(R.layout.fragment_main, pContainer, false);
		
    	aViewDayType = lRootView.findViewById(R.id.calendar_day_type);
    	aViewDayTypeIcon = lRootView.findViewById(R.id.calendar_day_type_icon);
    	aViewDayTypeInfo = lRootView.findViewById(R.id.calendar_day_type_info);
    	aViewDayDay = lRootView.findViewById(R.id.calendar_day_day);
    	aViewDayDate = lRootView.findViewById(R.id.calendar_day_date);
    	
    	// The observer is built once per fragment instance and reused when the view is recreated,
    	// so onDestroyView unregisters the same object that was registered here.
    	if (aProfileObserver == null)
    	{
    		aProfileObserver = new DataSetObserver() {
    			@Override
    			public void onChanged()
    			{
    				refreshDateBar();
    			}
    		};
    	}
    	Profile.registerDataSetObserver(aProfileObserver);
    	
    	refreshDateBar();
    	
        aViewPager = lRootView.findViewById(R.id.viewpager);
        aViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			
			@Override
			public void onPageSelected(int pPosition)
			{
				// setCurrentTab stores the id before it moves the pager, so the onPageSelected
				// that follows arrives with an equal id and stops at the equality check instead of
				// looping.
				setCurrentTab(IDS[pPosition]);
			}
			
			@Override
			public void onPageScrolled(int pPosition, float pPositionOffset, int pPositionOffsetPixels)
			{	
			}
			
			@Override
			public void onPageScrollStateChanged(int pState)
			{
			}
		});
        aViewPager.setAdapter(new PagerAdapter(getChildFragmentManager()));
        
        // The id is reset to 0 before it is applied, because setCurrentTab skips an id equal to
        // the stored one; with "menuId" set to the calendar id, nothing would be positioned
        // otherwise.
        final int lCurrentMenuId = aCurrentMenuId;
        aCurrentMenuId = 0;
        setCurrentTab(lCurrentMenuId);
		
		return lRootView;
    }
    
    @Override
	public void onResume()
	{
		super.onResume();
		// Page views are tracked on every resume, and on every tab change through setCurrentTab.
		attachButtonsWithoutTabs();
		trackCurrentPage();
	}
    
    @Override
    protected boolean wantTabHost()
    {
    	return true;
    }
    
    @Override
    protected void configureTabHost(TabHost pTabHost)
    {
    	super.configureTabHost(pTabHost);
    	
        // The tabs get empty content views because the pager shows the pages; each tab tag is the
        // menu id as a decimal string, which onTabChanged parses back.
        final DummyTabFactory lTabFactory = new DummyTabFactory(getActivity());
        final TabHost.TabSpec lTabCalendar = pTabHost.newTabSpec(Integer.toString(R.id.menu_item_calendar));
        lTabCalendar.setContent(lTabFactory);
        lTabCalendar.setIndicator(createTab(getActivity(), pTabHost.getTabWidget(), R.string.menu_calendar, 80, R.drawable.tabwidget_bg_even));
        pTabHost.addTab(lTabCalendar);
        
        final TabHost.TabSpec lTabCurve = pTabHost.newTabSpec(Integer.toString(R.id.menu_item_curve));
        lTabCurve.setContent(lTabFactory);
        lTabCurve.setIndicator(createTab(getActivity(), pTabHost.getTabWidget(), R.string.menu_quick_curve, 80, R.drawable.tabwidget_bg_even));
        pTabHost.addTab(lTabCurve);
    }
    
    @Override
    protected void onTabChanged(String pTabId) 
    {
    	// A null or non-numeric tag leaves 0, which matches no IDS entry, so setCurrentTab changes
    	// nothing and only tracks the current page again.
    	int lId = 0; 
    	try 
    	{
    		if (pTabId != null) lId = Integer.parseInt(pTabId);
		} 
    	catch (NumberFormatException pException) { }
		
    	setCurrentTab(lId);
    	
    	hideActiveOverlayFragments();
	}
    
    
    private static View createTab(Context pContext, TabWidget pTabWidget, int pTitleResId, int pMinWidth, int pBgResId)
	{
		final View lReturn = LayoutInflater.from(pContext).inflate(R.layout.tab, pTabWidget, false);
		
		// Converts dp to pixels, with at least 1, and rounds by adding 0.5 before truncating; for
		// example 80 dp at density 1.5 gives 120.0 + 0.5, which truncates to 120 px. A width of 0
		// or less sets no minimum.
		lReturn.setMinimumWidth(pMinWidth > 0 ? (int)(Math.max(1, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, pMinWidth, pContext.getResources().getDisplayMetrics())) + 0.5f) : 0);
		
		final TextView lTabTitle = ViewUtil.findViewByClass(lReturn, TextView.class);
		if (lTabTitle != null)
		{
			lTabTitle.setText(pTitleResId);
		}
		
		lReturn.setBackgroundResource(pBgResId);
		
		return (lReturn);
	}
    
    
    @Override
	public void onDestroyView()
	{
		super.onDestroyView();
		
    	if (aProfileObserver != null)
    	{
    		Profile.unregisterDataSetObserver(aProfileObserver);
    	}
    	
    	aViewPager = null;
    	aViewDayType = null;
    	aViewDayDate = null;
    	aViewDayDay = null;
    	aViewDayTypeInfo = null;
	}
    
    
    private void trackCurrentPage()
    {
    	if (aCurrentMenuId == R.id.menu_item_calendar)
		{
			Application.trackPageView(getActivity(), "/CalendarView", null);
			// The IOL event name is the tracking path without slashes, "CalendarView".
			IOLSession.logEventViewAppeared("/CalendarView".replace("/", ""),null,0);
		}
		else if (aCurrentMenuId == R.id.menu_item_curve)
		{
			Application.trackPageView(getActivity(), "/CurveView", null);
			IOLSession.logEventViewAppeared("/CurveView".replace("/", ""),null,0);
		}
    }
    
    @Override
    public void triggerTracking()
    {
    	trackCurrentPage();
    }
    
    /**
     * Can run from the Profile observer as well as from onCreateView, so each view is null-checked
     * and skipped after onDestroyView cleared it.
     */
    void refreshDateBar()
    {
    	final Calendar lToday = Calendar.getInstance();
		if (aViewDayDate != null)
		{
			aViewDayDate.setText(lToday.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.GERMANY));
		}
		if (aViewDayDay != null)
		{
			aViewDayDay.setText(Integer.toString(lToday.get(Calendar.DAY_OF_MONTH)));
		}
		
		final CalendarDay lTodayDay = Profile.getCalendarDayToday();
		final int lTodayCycleDay = Profile.calcCycleDayAndTakeOverdueIntoAccount(lTodayDay, true);
		// Pregnancy takes precedence over the stored day type.
		final CalendarDayType lTodayType = Profile.isPregnantOnDay(lTodayDay) ? CalendarDayType.Pregnant : lTodayDay.getDayType();
		
		if (aViewDayType != null)
		{
			// Label and icon are hidden for a missing or None type, and for a cycle day of 0 or
			// less unless pregnant.
			if (lTodayType == null || lTodayType == CalendarDayType.None ||
				lTodayCycleDay <= 0 && lTodayType != CalendarDayType.Pregnant)
			{
				aViewDayType.setText(null);
			}
			else
			{
				aViewDayType.setText(lTodayType.nameResId);
			}
		}
		if (aViewDayTypeIcon != null)
		{
			if (lTodayType == null || lTodayType == CalendarDayType.None ||
				lTodayCycleDay <= 0 && lTodayType != CalendarDayType.Pregnant)
			{
				aViewDayTypeIcon.setImageDrawable(null);
				aViewDayTypeIcon.setVisibility(View.GONE);
			}
			else
			{
				aViewDayTypeIcon.setImageResource(lTodayType.mediumIconResId);
				aViewDayTypeIcon.setVisibility(View.VISIBLE);
			}
		}
		if (aViewDayTypeInfo != null)
		{
			// && binds tighter than ||, so this reads as (pregnant) || cycleDay <= 0. A cycle day
			// of 0 is hidden here, as the label above hides it.
			if (lTodayType != null && lTodayType == CalendarDayType.Pregnant || 
				lTodayCycleDay <= 0)
			{
				// if pregnant or no valid cycle day - show nothing
				aViewDayTypeInfo.setVisibility(View.GONE);
			}
			else
			{
				// else - show cycle day
				try
				{
					// For cycle day 14 this produces "14. ZT".
					String lCycleDayString = lTodayCycleDay + ". ZT";
					aViewDayTypeInfo.setText(lCycleDayString);
				}
				catch (Throwable pException)
				{
					pException.printStackTrace();
					aViewDayTypeInfo.setText(null);
				}
				aViewDayTypeInfo.setVisibility(View.VISIBLE);
			}
		}
    }
	
    @Override
    public void onSaveInstanceState(Bundle pSavedInstanceState)
    {
		super.onSaveInstanceState(pSavedInstanceState);
        pSavedInstanceState.putInt("menuId", aCurrentMenuId);
    }
    
	@Override
	public void onViewStateRestored(Bundle pSavedInstanceState)
	{
		super.onViewStateRestored(pSavedInstanceState);
		if (pSavedInstanceState != null)
		{
			// If the key is absent, the current id is kept.
			aCurrentMenuId = pSavedInstanceState.getInt("menuId", aCurrentMenuId);
		}
	}
	
    int getCurrentTab()
    {
    	return aCurrentMenuId;
    }
    
    /**
     * Unknown ids leave all state unchanged, but the current page is still tracked; the id is
     * stored first so the tab and pager callbacks triggered below re-enter with an equal id and
     * return at once.
     */
    void setCurrentTab(int pMenuId)
    {
    	if (pMenuId != aCurrentMenuId)
    	{
	    	for (int i = 0; i < IDS.length; i++)
	    	{
	    		if (IDS[i] == pMenuId)
	    		{
	    			aCurrentMenuId = pMenuId;
	
	    			final FragmentActivity lActivity = getActivity();
					if (lActivity instanceof MainActivity)
					{
						((MainActivity)lActivity).setCurrentPresentation(pMenuId, false);
					}

	    			setCurrentTabByTag(Integer.toString(pMenuId));
	    			if (aViewPager != null)
	    			{
	    				aViewPager.setCurrentItem(i);
	    			}
	    			break;
	    		}
	    	}
	    	
	    	trackCurrentPage();
    	}
    }
    
    /**
     * Pages are created on demand by position through the menu id at that index of IDS.
     */
    static class PagerAdapter extends FragmentStatePagerAdapter
	{
		public PagerAdapter(FragmentManager pFragmentManager)
		{
			super(pFragmentManager);
		}

		@Override
		public Fragment getItem(int pPosition)
		{
			final Fragment lReturn;
			
			final int lMenuId = IDS[pPosition];
			if (lMenuId == R.id.menu_item_curve)
			{
				lReturn = new CurveFragment();
			}
			else if (lMenuId == R.id.menu_item_overview)
			{
				lReturn = new OverviewFragment();
			}
			else if (lMenuId == R.id.menu_item_calendar)
			{
				lReturn = CalendarFragment.newInstance();
			}
			else
			{
				// Ids without a page class yield no fragment.
				lReturn = null;
			}
			
			return lReturn;
		}

		@Override
		public int getCount()
		{
			return IDS.length;
		}
		
	}
	
	/**
	 * Supplies empty views with zero minimum size, so the TabHost contributes only its tab strip
	 * while the pager holds the content.
	 */
	static class DummyTabFactory implements TabHost.TabContentFactory
	{

	    private final Context mContext;

	    public DummyTabFactory(Context pContext)
	    {
	        mContext = pContext;
	    }

	    @Override
	    public View createTabContent(String pTabTag)
	    {
	    	final View lReturn = new View(mContext);
	        lReturn.setMinimumWidth(0);
	        lReturn.setMinimumHeight(0);
	        return (lReturn);
	    }

	}
}
