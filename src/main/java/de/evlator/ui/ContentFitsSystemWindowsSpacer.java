/*
 * An always invisible view whose measured size is at least the window content inset width and
 * height reported by WindowInsetsHelper, so it reserves that space in a layout without drawing.
 * initialize passes the fitsSystemWindows attribute to WindowInsetsHelper.apply, and the helper
 * keeps its per-view data through the getter and setter. setVisibility turns VISIBLE into
 * INVISIBLE, so the view keeps its space, while GONE still removes it.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import de.neunmonate.app.R;
import de.evlator.ui.util.WindowInsetsHelper;

/**
 * Invisible spacer sized by the window content insets.
 */
@SuppressWarnings("ALL")
public class ContentFitsSystemWindowsSpacer extends View implements WindowInsetsHelper.IViewWindowInsets
{
    /**
     * The array has one entry, so the attribute sits at index 0 of the styled array.
     */
    private static final int[] ATTRS = {R.attr.fitsSystemWindows};

    // window insets data managed by WindowInsetsHelper
    private WindowInsetsHelper.ViewWindowInsetsData aWindowInsetsData;

    public ContentFitsSystemWindowsSpacer(Context context)
    {
        this(context, null);
    }

    public ContentFitsSystemWindowsSpacer(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public ContentFitsSystemWindowsSpacer(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initialize(context, attrs, defStyle, 0);
    }

    public ContentFitsSystemWindowsSpacer(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        initialize(context, attrs, defStyle, defStyleRes);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        TypedArray a = context.obtainStyledAttributes(attrs, ATTRS, defStyle, defStyleRes);

        WindowInsetsHelper.apply(this, a, 0);

        a.recycle();

        // Visibility from XML can be applied without going through this class's setVisibility, so
        // it is corrected here.
        if (getVisibility() == VISIBLE)
            setVisibility(INVISIBLE);
    }

    /** Get window insets compat data. */
    @Override
    public WindowInsetsHelper.ViewWindowInsetsData getCompatWindowInsetsData()
    {
        return this.aWindowInsetsData;
    }

    /** Set window insets compat data. */
    @Override
    public void setCompatWindowInsetsData(WindowInsetsHelper.ViewWindowInsetsData data)
    {
        this.aWindowInsetsData = data;
    }

    @Override
    public void setVisibility(int visibility)
    {
		/* never visible - the spacer only takes up space */
        super.setVisibility(visibility == View.VISIBLE ? INVISIBLE : visibility);
    }


    @SuppressWarnings("SameParameterValue")
    private static int getDefaultSize2(int size, int measureSpec)
    {
        // Unlike View.getDefaultSize, AT_MOST yields the smaller of the wanted size and the limit;
        // e.g. wanted 48 under AT_MOST 30 gives 30, and under AT_MOST 100 gives 48.
        int result = size;
        int specMode = View.MeasureSpec.getMode(measureSpec);
        int specSize = View.MeasureSpec.getSize(measureSpec);

        switch (specMode)
        {
            case View.MeasureSpec.UNSPECIFIED:
                result = size;
                break;
            case View.MeasureSpec.AT_MOST:
                result = Math.min(size, specSize);
                break;
            case View.MeasureSpec.EXACTLY:
                result = specSize;
                break;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Each dimension wants the larger of the minimum size and the inset; e.g. an inset height
        // of 72 with minimum 0 under UNSPECIFIED measures 72.
        setMeasuredDimension(
                getDefaultSize2(Math.max(getSuggestedMinimumWidth(), WindowInsetsHelper.getWindowContentInsetWidth(this)), widthMeasureSpec),
                getDefaultSize2(Math.max(getSuggestedMinimumHeight(), WindowInsetsHelper.getWindowContentInsetHeight(this)),heightMeasureSpec));
    }

    /**
     * Overriding draw as a whole means neither the background nor the foreground is drawn.
     */
    @Override
    public void draw(Canvas canvas)
    {
        // just a spacer - nothing to draw
    }

}
