/*
 * Backs a navigation menu list: each row shows text from a string array with a leading icon from a
 * typed array, and the row's view id is set from a parallel id array that getItemId also reads.
 * New rows cache their child views in keyed tags so recycled rows skip findViewById. The row at
 * the split index shows a spacer without a divider, the last row shows neither, and every other
 * row shows a divider.
 */
package de.evlator.neunmonate.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.evlator.neunmonate.R;

public class NavAdapter extends BaseAdapter
{

	private LayoutInflater mInflater;
	private TypedArray mIds;
	private TypedArray mImages;
	private String[] mTexts;
	private int mSplit;
	private int mResource;

	public NavAdapter (Context context, int resource, TypedArray ids, TypedArray images, String[] texts, int split)
	{
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mResource = resource;
		mIds = ids;
		mImages = images;
		mTexts = texts;
		mSplit = split;
	}

	public int getCount ()
	{
		return mTexts.length;
	}

	public Object getItem (int position)
	{
		return null;
	}

	public long getItemId (int position)
	{
		return mIds.getResourceId(position, -1);
	}

	public View getView (int position, View convertView, ViewGroup parent)
	{
		View v;
		TextView textView;
		View nav_space;
		View nav_divider;
		int nId;
		
		if (convertView == null)
		{
			v = mInflater.inflate(mResource, parent, false);
			
			textView = v.findViewById(R.id.menu_item);
			nav_space = v.findViewById(R.id.nav_space);
			nav_divider = v.findViewById(R.id.nav_divider);
			nId = 0;

			// The unkeyed tag records the icon resource currently on the text view; 0 means none
			// has been set yet.
			v.setTag(nId);
			v.setTag(R.id.menu_item, textView);
			v.setTag(R.id.nav_space, nav_space);
			v.setTag(R.id.nav_divider, nav_divider);
		}
		else
		{
			v = convertView;
			nId = (Integer)v.getTag();
			textView = (TextView)v.getTag(R.id.menu_item);
			nav_space = (View)v.getTag(R.id.nav_space);
			nav_divider = (View)v.getTag(R.id.nav_divider);
		}
		
		v.setId(mIds.getResourceId(position, -1));
		int id = mImages.getResourceId(position, 0);
		// Recycled rows skip resetting the drawable when they already show this icon, e.g. reusing
		// row 2's view for row 2 again.
		if (id != nId)
			textView.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);
		v.setTag(id);
		textView.setText(mTexts[position]);
		if (position == mSplit)
		{
			nav_space.setVisibility(View.VISIBLE);
			nav_divider.setVisibility(View.GONE);
		}
		else if (position == getCount() - 1)
		{
			nav_space.setVisibility(View.GONE);
			nav_divider.setVisibility(View.GONE);
		}
		else
		{
			nav_space.setVisibility(View.GONE);
			nav_divider.setVisibility(View.VISIBLE);
		}
		return v;
	}
	
}
