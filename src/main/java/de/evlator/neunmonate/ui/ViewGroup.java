/*
 * Base view group that adds an alpha fallback for API levels below 11 and an optional rule that
 * shows the group in only one screen orientation. Below API 11 the alpha is stored in a field and
 * applied in dispatchDraw by drawing the children into a translucent layer; from 11 on, the
 * platform alpha is used. The orientation rule is applied when it is set and again on every
 * configuration change.
 */
package de.evlator.neunmonate.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;

import de.evlator.ui.util.IViewAlphaBackport;
import de.evlator.ui.util.IViewOrientationVisibility;
import de.evlator.ui.util.ViewUtil;

public abstract class ViewGroup extends android.view.ViewGroup implements IViewAlphaBackport, IViewOrientationVisibility {

    // 0: visible in every orientation
    private int aOrientationVisibility = 0;
    /**
     * Only read and written below API 11; 1.0 means fully opaque, and in that case no extra layer
     * is drawn.
     */
    private float aBackportAlpha = 1.0f;

    public ViewGroup(Context context) {
        this(context, null);
    }

    public ViewGroup(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings({"unused"})
    public ViewGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // parse attributes
        ViewUtil.parseAttributes(this, attrs, defStyle);
    }

    @Override public float getAlpha() {
        if (Build.VERSION.SDK_INT >= 11)
            return super.getAlpha();
        else
            return aBackportAlpha;
    }

    @Override public void setAlpha(float alpha) {
        if (Build.VERSION.SDK_INT >= 11) {
            super.setAlpha(alpha);
        } else if (aBackportAlpha != alpha) {
            aBackportAlpha = alpha;
            // onSetAlpha() takes 0..255, so 0.5 becomes 127. Redraw in either case, as
            // dispatchDraw applies the alpha.
            onSetAlpha((int) (255 * alpha));
            invalidate();
        }
    }

    @Override protected void dispatchDraw(Canvas canvas) {
        if ((Build.VERSION.SDK_INT < 11) && (aBackportAlpha < 1f)) {
            // Children are drawn into an offscreen layer at the stored alpha, so 0.5 gives 127,
            // and restoreToCount blends that layer back onto the canvas.
            int count = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), (int) (255 * aBackportAlpha), Canvas.ALL_SAVE_FLAG);
            super.dispatchDraw(canvas);
            canvas.restoreToCount(count);
        } else
            super.dispatchDraw(canvas);
    }

    @Override protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With 0 stored, visibility is left as it is; otherwise the group is visible only when the
        // new orientation equals the stored one.
        final int aov = aOrientationVisibility;
        if (aov != 0)
            if (aov == newConfig.orientation)
                setVisibility(this.VISIBLE);
            else
                setVisibility(this.GONE);
    }

    @Override public int getOrientationVisibility() {
        return aOrientationVisibility;
    }

    @Override public void setOrientationVisibility(int orientationVisibility) {
        if (aOrientationVisibility != orientationVisibility) {
            // Values other than 0, landscape and portrait return early and are not stored, so the
            // old rule stays in force; 0 makes the group visible again.
            if (orientationVisibility == 0)
                setVisibility(this.VISIBLE);
            else if ((orientationVisibility != Configuration.ORIENTATION_LANDSCAPE) && (orientationVisibility != Configuration.ORIENTATION_PORTRAIT))
                return;
            else if (getResources().getConfiguration().orientation == orientationVisibility)
                setVisibility(this.VISIBLE);
            else
                setVisibility(this.GONE);
            aOrientationVisibility = orientationVisibility;
        }
    }
}
