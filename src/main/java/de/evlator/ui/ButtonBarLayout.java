/*
 * Lays out the visible children of a LinearLayout in equal slots that together span a fixed 960
 * pixels minus padding; the width does not come from the measure spec. Each pass first clears the
 * minimum widths and left margins left by earlier passes, lets LinearLayout measure, then widens
 * narrower children to the slot width and uses left margins to centre each child in its slot. The
 * measured width becomes the padding plus the children's final widths.
 */
package de.evlator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Special LinearLayout that centers the visible buttons in equal slots
 * of an available space of 960 pixel.
 */
public final class ButtonBarLayout extends LinearLayout
{
	/**
	 * @see android.widget.LinearLayout#LinearLayout(android.content.Context)
	 */
	public ButtonBarLayout(Context context)
	{
		this(context, null);
	}

	/**
	 * @see android.widget.LinearLayout#LinearLayout(android.content.Context, android.util.AttributeSet)
	 */
	public ButtonBarLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * @see android.widget.LinearLayout#LinearLayout(android.content.Context, android.util.AttributeSet, int)
	 */
	public ButtonBarLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// count visible children and reset their minimum width and left margin
		final int itemCount = getChildCount();
		int visibleCount = 0;
		View child;
        for (int i = 0; i<itemCount; ++i)
        {
        	child = getChildAt(i);
        	if (View.GONE != child.getVisibility())
        	{
        		child.setMinimumWidth(0);
        		((LinearLayout.LayoutParams)child.getLayoutParams()).leftMargin = 0;
        		visibleCount++;
        	}
        }
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// available space is selected to 960 pixel
		final int avSpace = 960 - (getPaddingLeft() + getPaddingRight());
		// get default width
		final int measShouldWidth = this.getMeasuredWidth();
		// With no visible children the slot width is zero, so there is no division by zero; e.g. 3
		// visible children and no padding give slots of 320.
		final int itemWidth = visibleCount == 0 ? 0 : avSpace / visibleCount;
		int measWidth = getPaddingLeft() + getPaddingRight();
		int left = 0;
		int oldLeft = 0;
		int measItemWidth;
		LinearLayout.LayoutParams params;
		for (int i = 0; i<itemCount; ++i)
		{
			child = getChildAt(i);
        	if (View.GONE != child.getVisibility())
        	{
        		measItemWidth = child.getMeasuredWidth();

        		// A child narrower than a slot is measured again at exactly the slot width, so its
        		// centring offset becomes zero.
        		if (measItemWidth < itemWidth)
        		{
        			child.setMinimumWidth(itemWidth);
            		child.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY), heightMeasureSpec);
        			measItemWidth = child.getMeasuredWidth();
        		}

        		params = ((LinearLayout.LayoutParams)child.getLayoutParams());
        		// A child wider than its slot gets a negative offset, and the margin adds the
        		// previous child's offset; e.g. slot 320 and widths 200, 400, 100 give margins 0,
        		// -40, -40 and a total width of 320 + 400 + 320 = 1040.
        		left = (itemWidth - measItemWidth) / 2;
        		params.setMargins(oldLeft + left, params.topMargin, params.rightMargin, params.bottomMargin);
        		measWidth += measItemWidth;
        		oldLeft = left;
        	}
		}
		if (measShouldWidth != measWidth)
			setMeasuredDimension(measWidth, getMeasuredHeight());
	}
}
