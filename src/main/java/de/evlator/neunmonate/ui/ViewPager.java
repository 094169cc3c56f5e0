/*
 * Lets the pager set its height to that of its tallest page when the parent does not fix the
 * height.
 */
package de.evlator.neunmonate.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class ViewPager extends androidx.viewpager.widget.ViewPager {

    public ViewPager(Context context) {
        super(context);
    }
    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // An exact height is kept as given. Otherwise every child that is not GONE is measured
        // with the incoming specs, and the tallest one becomes an exact height, capped by any
        // AT_MOST limit: children of 120 and 200 under AT_MOST 150 give EXACTLY 150.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        else {
            // measure all visible children
            final int n = getChildCount();
            int ch = 0;
            if (n > 0) {
                for (int i = 0; i < n; ++i) {
                    final View view = getChildAt(i);
                    if (view.getVisibility() == GONE) continue;
                    view.measure(widthMeasureSpec, heightMeasureSpec);
                    ch = Math.max(ch, view.getMeasuredHeight());
                }
                heightMeasureSpec = MeasureSpec.makeMeasureSpec((MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) ? Math.min(ch, MeasureSpec.getSize(heightMeasureSpec)) : ch, MeasureSpec.EXACTLY);
            }
            // With no children at first, the height spec passes through unchanged; the measure
            // pass run again below then sees the new children, so it recurses at most once.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            // children were added during measuring, measure again
            if ((n == 0) && (n != getChildCount()))
                onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
