/*
 * Supplies the given number of identical dot images; each new view is an ImageView showing the dot
 * drawable.
 */
package de.evlator.neunmonate.model;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import de.evlator.neunmonate.R;

public class DotAdapter extends BaseAdapter {
	private int aCount;

	public DotAdapter(final int count) {
		// A negative count is clamped to zero, giving an empty adapter.
		aCount = Math.max(0, count);
	}

	@Override
	public int getCount() {
		return aCount;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled ImageViews are returned as they are, without setting the drawable again.
		if (convertView instanceof ImageView) {
			return convertView;
		}

		ImageView image = new ImageView(parent.getContext());
		image.setImageResource(R.drawable.dot);

		return image;
	}
}
