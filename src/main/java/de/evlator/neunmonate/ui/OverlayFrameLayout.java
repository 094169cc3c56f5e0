/*
 * Dismisses an overlay when a touch starts anywhere inside this frame. The id of the overlay view
 * is read from styled attributes at construction. On each ACTION_DOWN the frame looks up that id
 * in its own view tree and, if it finds an OverlayView, hides it before the event goes on to the
 * children as usual.
 */
package de.evlator.neunmonate.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.evlator.neunmonate.R;

public class OverlayFrameLayout extends android.widget.FrameLayout {

    /**
     * Stays -1 when the attribute is absent, which turns the touch handling off; getResourceId
     * falls back to the same -1.
     */
    private int aOverlayViewId = -1;

    @SuppressWarnings("unused")
    public OverlayFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initialize(context, attrs, defStyleAttr, defStyleRes);
    }

    @SuppressWarnings("unused")
    public OverlayFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initialize(context, attrs, defStyleAttr, 0);
    }

    /**
     * Chains down with a null attribute set and zero style, so initialize still runs and the id
     * stays -1.
     */
    public OverlayFrameLayout(Context context) {
        this(context, null);
    }

    public OverlayFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initialize(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.OverlayFrameLayout, defStyle, defStyleRes);
        for (int i = 0, c = a.getIndexCount(); i < c; ++i) {
            final int attr = a.getIndex(i);
            switch (attr) {
                // first styleable attribute: id of the overlay view
                case 0:
                    aOverlayViewId = a.getResourceId(attr, -1);
                    break;
            }
        }
        a.recycle();
    }

    /**
     * Only ACTION_DOWN triggers the hide, so a gesture hides once; the event is not consumed here,
     * so taps still reach the children.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // overlay view attached?
        if ((ev.getActionMasked() == MotionEvent.ACTION_DOWN) && (aOverlayViewId != -1)) {
            // get overlay view
            final View view = findViewById(aOverlayViewId);
            // overlay view?
            if (view instanceof OverlayView) {
                // hide overlay view
                ((OverlayView) view).hide();
            }
        }
        // call super
        return super.dispatchTouchEvent(ev);
    }
}
