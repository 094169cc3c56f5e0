/*
 * Makes a plain view report another view's laid-out size as its own minimum size. setView attaches
 * a layout-change listener to the followed view and copies its current width and height at once.
 * It also removes the listener from any view followed before.
 */
package de.evlator.neunmonate.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SizeView extends View {

    private View aView;

    private OnLayoutChangeListener aOnLayoutChangeListener;

    public SizeView(Context context) {
        this(context, null);
    }

    public SizeView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public SizeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    public SizeView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
    }

    /**
     * Setting the same view again does nothing, and null stops following and resets the minimum to
     * 0x0. Each branch ends in requestLayout, so the new minimum gets measured.
     */
    public void setView(View view) {
        if (aView != view) {
            // detach?
            if (aView != null)
                aView.removeOnLayoutChangeListener(aOnLayoutChangeListener);
            // new view
            aView = view;
            // attach?
            if (aView != null) {
                // create layout listener
                if (aOnLayoutChangeListener == null)
                    aOnLayoutChangeListener = new OnLayoutChangeListener() {
                        @Override   public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                            // Uses the new bounds, so a view laid out from left 10 to right 110
                            // gives a minimum width of 100.
                            setMinimumWidth(right - left);
                            setMinimumHeight(bottom - top);
                        }
                    };
                // add
                aView.addOnLayoutChangeListener(aOnLayoutChangeListener);
                // pretend layout
                setMinimumWidth(aView.getWidth());
                setMinimumHeight(aView.getHeight());
            } else {
                // reset
                setMinimumWidth(0);
                setMinimumHeight(0);
            }
            requestLayout();
        }
    }
}
