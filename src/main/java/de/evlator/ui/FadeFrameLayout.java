/*
 * Fades all children of the layout in and out over 250 ms. show and hide set the target state
 * aShown and start a fade through aAnimate, with aOffsetTime at -1 so that the first drawn frame
 * records the start time; a call made during a running fade reverses it from the current alpha.
 * From API 11, computeScroll, which runs in the draw pass, moves the view alpha; below that,
 * dispatchDraw paints the children through a translucent layer. Children become GONE only when a
 * fade-out ends, and touches reach them only while shown.
 */
package de.evlator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.os.Build;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.evlator.neunmonate.R;

public class FadeFrameLayout extends FrameLayout {
    // Fields ======================================================================================

    // -- Class Members --------------------------------------------------------

    private static final int DEFAULT_ANIMATION_DURATION = 250;

    // -- Members --------------------------------------------------------------

    private long aOffsetTime = -1;

    /**
     * aShown is the target state, not what is on screen; aAnimate is true while a fade runs;
     * aWindowAttached lets show and hide skip the fade on a detached view and jump to the end
     * state.
     */
    private boolean aShown, aAnimate, aWindowAttached;

    // Constructors ================================================================================

    public FadeFrameLayout(final Context context) {
        this(context, null);
    }

    public FadeFrameLayout(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @SuppressWarnings("deprecation")
    public FadeFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        // The shown attribute defaults to false, so a layout without it starts with its children
        // hidden.
        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs, R.styleable.FadeFrameLayout, defStyle, 0);
        final int size = array.getIndexCount();
        for (int i = 0; i < size; i++) {
            final int index = array.getIndex(i);
            // Index des Attributs "shown" in R.styleable.FadeFrameLayout
            if (index == 4) {
                this.aShown = array.getBoolean(index, false);
            }
        }
        array.recycle();
    }

    // Methods =====================================================================================

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children can be hidden only after inflation has added them, because in the constructor
        // there are none yet.
        if (!this.aShown) {
            makeHidden();
        }
    }

    @Override
    public void computeScroll() {
        super.computeScroll();
        if (this.aAnimate && Build.VERSION.SDK_INT >= 11) {
            final long stopCurrentAnimation = SystemClock.uptimeMillis();
            if (this.aOffsetTime == -1) {
                this.aOffsetTime = stopCurrentAnimation;
            }
            // Progress is the elapsed time over 250 ms, clamped to 0..1. For example, 50 ms
            // elapsed gives 0.2, which is alpha 0.2 when fading in and 0.8 when fading out.
            final float delta = Math.max(0f, Math.min(1f,
                (stopCurrentAnimation - this.aOffsetTime) / (float) DEFAULT_ANIMATION_DURATION));
            // At the end of a fade-out the children become GONE and drawing is switched back off,
            // and the final alpha of 1 or 0 is still set below.
            if (delta == 1f) {
                if (!this.aShown) {
                    makeHidden();
                }
                this.aAnimate = false;
                setWillNotDraw(true);
            }
            setAlphaHoneyComb(this.aShown ? delta : 1f - delta);
        }
    }

    private void setAlphaHoneyComb(final float alpha) {
        setAlpha(alpha);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Below API 11 the same progress is applied as layer alpha here, because the view alpha is
        // not available there.
        if (this.aAnimate && Build.VERSION.SDK_INT < 11) {
            final long l = SystemClock.uptimeMillis();
            if (this.aOffsetTime == -1) {
                this.aOffsetTime = l;
            }
            final float alpha = Math.max(0f, Math.min(1f,
                (l - this.aOffsetTime) / (float) DEFAULT_ANIMATION_DURATION));
            // The last frame draws without a layer at full opacity; on a fade-out the children are
            // already GONE by then.
            if (alpha == 1f) {
                if (!this.aShown) {
                    makeHidden();
                }
                this.aAnimate = false;
                setWillNotDraw(true);
                super.dispatchDraw(canvas);
            } else {
                canvas.saveLayerAlpha(0.0f, 0.0f, canvas.getWidth(), canvas.getHeight(), (int) ((this.aShown ? alpha : 1f - alpha) * 255), Canvas.ALL_SAVE_FLAG);
                super.dispatchDraw(canvas);
                canvas.restore();
            }
        } else {
            super.dispatchDraw(canvas);
        }
        // Invalidating after each frame keeps frames coming on both API paths until aAnimate turns
        // false.
        if (this.aAnimate) {
            invalidate();
        }
    }

    public void show() {
        if (this.aShown) {
            return;
        }
        this.aShown = true;
        makeShown();
        // A detached view gets no fade, and the end state is applied at once.
        if (!this.aWindowAttached) {
            this.aAnimate = false;
            this.aOffsetTime = -1;
            if (Build.VERSION.SDK_INT >= 11) {
                setAlphaHoneyComb(1f);
            }
        } else if (this.aAnimate) {
            // To reverse a fade that is e ms in, the start is moved by 2e-250, so the elapsed time
            // becomes 250-e and progress p becomes 1-p. Because the target flipped, the alpha
            // carries on from its current value: a fade-out 100 ms in, at alpha 0.6, resumes as a
            // fade-in at 150 ms, still at alpha 0.6.
            if (this.aOffsetTime != -1) {
                final long stopCurrentAnimation = SystemClock.uptimeMillis();
                final long currentAnimated = stopCurrentAnimation - this.aOffsetTime;
                final long leftAnimated = DEFAULT_ANIMATION_DURATION - currentAnimated;
                this.aOffsetTime += currentAnimated - leftAnimated;
            } else {
                // A hide that has not drawn a frame yet is simply cancelled.
                this.aAnimate = false;
            }
        } else {
            // setWillNotDraw(false) makes the layout run its draw pass, where the fade advances,
            // and the first frame sets the start time.
            this.aAnimate = true;
            this.aOffsetTime = -1;
            setWillNotDraw(false);
            invalidate();
        }
    }

    public void hide() {
        if (!this.aShown) {
            return;
        }
        this.aShown = false;
        if (!this.aWindowAttached) {
            this.aAnimate = false;
            this.aOffsetTime = -1;
            makeHidden();
        } else if (this.aAnimate) {
            if (this.aOffsetTime != -1) {
                final long stopCurrentAnimation = SystemClock.uptimeMillis();
                final long currentAnimated = stopCurrentAnimation - this.aOffsetTime;
                final long leftAnimated = DEFAULT_ANIMATION_DURATION - currentAnimated;
                this.aOffsetTime += currentAnimated - leftAnimated;
            } else {
                // A show that had not drawn a frame yet is dropped, and the children are hidden at
                // once.
                makeHidden();
                this.aAnimate = false;
                setWillNotDraw(true);
            }
        } else {
            this.aAnimate = true;
            this.aOffsetTime = -1;
            setWillNotDraw(false);
            invalidate();
        }
    }

    private void makeShown() {
        for (int i = 0, c = getChildCount(); i < c; i++) {
            // Children become visible at the start of a fade-in, so they are drawn at the rising
            // alpha.
            getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    private void makeHidden() {
        for (int i = 0, c = getChildCount(); i < c; i++) {
            getChildAt(i).setVisibility(View.GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        // Touches are dropped as soon as hide is called, including during the fade-out, and the
        // event is reported as not handled.
        return this.aShown && super.dispatchTouchEvent(event);
    }

    public boolean isCompletelyHidden() {
        // True only when the layout is hidden and no fade-out is still being drawn.
        return !this.aShown && !this.aAnimate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.aWindowAttached = true;
    }

    @Override
    protected void onDetachedFromWindow() {
        this.aWindowAttached = false;
        // A running fade is jumped to its end state, because once detached no frames will advance
        // it.
        if (this.aAnimate) {
            this.aAnimate = false;
            this.aOffsetTime = -1;
            if (!this.aShown) {
                makeHidden();
            }
            if (Build.VERSION.SDK_INT >= 11) {
                setAlphaHoneyComb(this.aShown ? 1f : 0f);
            }
            setWillNotDraw(true);
        }
        super.onDetachedFromWindow();
    }
}
