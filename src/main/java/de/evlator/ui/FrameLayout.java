/*
 * Takes part in the window inset handling of WindowInsetsHelper. It reads fitsSystemWindows in the
 * constructor, keeps the inset data the helper stores on it, and lets the helper set the margins
 * of every child before each measure pass.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import de.neunmonate.app.R;
import de.evlator.ui.util.WindowInsetsHelper;

public class FrameLayout extends android.widget.FrameLayout implements WindowInsetsHelper.IViewWindowInsets {
    /**
     * Only one attribute is read, so WindowInsetsHelper.apply gets index 0 for it.
     */
    private static final int[] ATTRS = new int[] {
        R.attr.fitsSystemWindows
    };

    /**
     * Holds whatever WindowInsetsHelper stores through the setter, and is null until then.
     */
    private WindowInsetsHelper.ViewWindowInsetsData aWindowInsetData;

    public FrameLayout(final Context context) {
        this(context, null);
    }

    public FrameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray array = context.obtainStyledAttributes(attrs, ATTRS, defStyle, 0);
        WindowInsetsHelper.apply(this, array, 0);
        array.recycle();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public WindowInsetsHelper.ViewWindowInsetsData getCompatWindowInsetsData() {
        return this.aWindowInsetData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setCompatWindowInsetsData(final WindowInsetsHelper.ViewWindowInsetsData inset) {
        this.aWindowInsetData = inset;
    }

    /**
     * Vor der Messung werden die Ränder aller Kinder über den {@link WindowInsetsHelper} gesetzt.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        for (int i = 0, c = getChildCount(); i < c; i++) {
            // Margins are set again on every measure pass, so a change in the inset data takes
            // effect at the next measure.
            WindowInsetsHelper.setMargins(this, (LayoutParams) getChildAt(i).getLayoutParams());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
