/*
 * Supplies a ViewPager with a fixed sequence of eight help images, one per page, each inflated
 * from the help page layout as a ScaleFitImageView. The listener stored by setOnClickListener is
 * attached to each page when that page is created, so pages created earlier keep whatever listener
 * they got then. Each page is keyed by its own view: instantiateItem adds and returns the view,
 * and destroyItem removes that same object.
 */
package de.evlator.neunmonate.model;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import de.evlator.neunmonate.R;
import de.evlator.widget.ScaleFitImageView;

public class HelpPager extends PagerAdapter
{
	// resources
	private static final int [] PAGES = { R.drawable.screen_01,
	                                      R.drawable.screen_02,
	                                      R.drawable.screen_03,
	                                      R.drawable.screen_04,
	                                      R.drawable.screen_05,
	                                      R.drawable.screen_06,
	                                      R.drawable.screen_07,
	                                      R.drawable.screen_08 };
	
	/**
	 * Read only inside instantiateItem, so it should be set before the pager builds its pages.
	 */
	private View.OnClickListener onClickListener;
	
	
	public void setOnClickListener (View.OnClickListener l)
	{
		onClickListener = l;
	}
	
	
	@Override
	public int getCount() { return PAGES.length; }
	
	@Override
	public boolean isViewFromObject (View v, Object o) { return v == o; }
	
	@Override
	public Object instantiateItem (final ViewGroup container, final int position)
	{
		// inflate page
		ScaleFitImageView page = (ScaleFitImageView)LayoutInflater.from(container.getContext()).inflate(R.layout.help_page, container, false);
		
		// set image
		page.setImageDrawable(page.getResources().getDrawable(PAGES[position]));
		
		// set click listener
		page.setOnClickListener(onClickListener);
		
		// add page and return
		container.addView(page);
		return page;
	}
	
	@Override
	public void destroyItem (final ViewGroup container, final int position, final Object object)
	{
		container.removeView((View)object);
	}
}
