package de.evlator.widget

import android.animation.TimeInterpolator
import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.core.view.ViewCompat
import androidx.vectordrawable.graphics.drawable.AnimationUtilsCompat
import de.evlator.widgets.R

/**
 * Fades its children in and out through the view's alpha. Children are drawn only while shown or
 * while a fade is running. Pointers that went down while shown are tracked, so a gesture already
 * in progress can still end after hide().
 */
class FadeFrameLayout : FrameLayout {
    private var aInterpolator: TimeInterpolator? = null

    /**
     * Pointer ids recorded while shown; only the first aActivePointersLength entries are valid.
     * The array grows but never shrinks.
     */
    private var aActivePointers: IntArray? = null
    private var aActivePointersLength = 0

    /**
     * the fade duration in milliseconds when showing this view
     */
    private var aDuration: Int

    /**
     * the fade duration in milliseconds when hiding this view
     */
    private var aDurationHide: Int = 0

    /**
     * the offset time
     */
    private var aOffsetTime = -1L

    /**
     * the animation flags
     */
    private var aFlags: Int

    /**
     * constructor interface used when creating this view in XML
     */
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        // styles and attributes
        aFlags = 0
        // Both durations start at the default. A lone android:duration also sets the hide duration
        // (see below).
        aDuration = sDefaultAnimationDuration
        aDurationHide = sDefaultAnimationDuration

        // parse attributes
        context.theme.obtainStyledAttributes(
            attrs, R.styleable.FadeFrameLayout, defStyleAttr, 0
        ).run {
            val aCount = indexCount

            var aHasDuration = false
            var aHasDurationHide = false
            for (aI in 0 until aCount) {
                val aIndex = getIndex(aI)

                if (aIndex == R.styleable.FadeFrameLayout_android_visible) {
                    // Without android:visible the flags stay 0, so the view starts hidden with
                    // alpha 0.
                    aFlags = (aFlags and PFLAG_SHOWN.inv()) or
                            (if (getBoolean(aIndex, false)) PFLAG_SHOWN else 0)
                } else if (aIndex == R.styleable.FadeFrameLayout_android_duration) {
                    // At least 1 because computeScroll divides by this value. A 0 would become 1
                    // ms, and the fade would finish on its first frame.
                    aDuration = getInteger(aIndex, sDefaultAnimationDuration).coerceAtLeast(1)
                    aHasDuration = true
                } else if (aIndex == R.styleable.FadeFrameLayout_android_interpolator) {
                    val aResId = getResourceId(aIndex, 0)
                    if (aResId != 0) {
                        aInterpolator = AnimationUtilsCompat.loadInterpolator(context, aResId)
                    }
                } else if (aIndex == R.styleable.FadeFrameLayout_durationHide) {
                    // hide duration
                    aDurationHide = getInteger(aIndex, sDefaultAnimationDuration).coerceAtLeast(1)
                    aHasDurationHide = true
                }
            }

            // release
            recycle()

            // Example: android:duration=400 without durationHide fades 400 ms both ways.
            // durationHide=100 alone keeps 250 ms for show.
            if (aHasDuration && !aHasDurationHide) {
                aDurationHide = aDuration
            }
        }

        // apply visibility flag
        alpha = if ((aFlags and PFLAG_SHOWN) != 0) 1.0f else 0.0f
    }

    /**
     * Per-frame step of the fade. The start time is taken on the first frame after the animation
     * starts, so timing runs from the first drawn frame, not from the show()/hide() call. Example:
     * 125 ms into a 250 ms fade gives progress 0.5.
     */
    override fun computeScroll() {
        if ((aFlags and PFLAG_ANIMATE) != 0) {
            // get time
            val aUptime = SystemClock.uptimeMillis()
            if (aOffsetTime == -1L) {
                aOffsetTime = aUptime
            }

            // calculate alpha value
            val aAlpha = if ((aFlags and PFLAG_SHOWN) == 0) {
                // fade out
                ((aUptime - aOffsetTime).toFloat() / aDurationHide).coerceIn(0.0f, 1.0f)
            } else {
                // fade in
                ((aUptime - aOffsetTime).toFloat() / aDuration).coerceIn(0.0f, 1.0f)
            }

            // Progress is clamped to 1 once the elapsed time reaches the duration. The flag is
            // cleared before alpha is applied, so this last frame still sets the final alpha and
            // no further frame is posted.
            if (aAlpha == 1.0f) {
                // turn off animation
                aFlags = aFlags and PFLAG_ANIMATE.inv()

                // disable drawing
                setWillNotDraw(true)
            }

            // apply alpha
            val aInterpolator = this.aInterpolator
            // Progress runs 0 to 1 in both directions. A fade-out subtracts the interpolated value
            // from 1, so without an interpolator 0.5 progress gives alpha 0.5 either way.
            alpha = if ((aFlags and PFLAG_SHOWN) == 0) {
                // fade out
                1.0f - (aInterpolator?.getInterpolation(aAlpha) ?: aAlpha)
            } else {
                // fade in
                aInterpolator?.getInterpolation(aAlpha) ?: aAlpha
            }

            // trigger next redraw
            if ((aFlags and PFLAG_ANIMATE) != 0) {
                ViewCompat.postInvalidateOnAnimation(this)
            }
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are skipped only when hidden and no fade-out is running. A fading-out view
        // keeps drawing until its alpha reaches 0.
        if ((aFlags and (PFLAG_SHOWN or PFLAG_ANIMATE)) != 0) {
            super.dispatchDraw(canvas)
        }
    }

    /**
     * shows this view by fading it in
     */
    fun show(force: Boolean = false) {
        // get flags
        val aFlags = aFlags
        // Already shown: without force this is a no-op even during a fade-in. With force, a
        // running fade jumps straight to alpha 1.
        if ((aFlags and PFLAG_SHOWN) != 0) {
            if (force && (aFlags and PFLAG_ANIMATE) != 0) {
                // cancel animation
                this.aFlags = aFlags and PFLAG_ANIMATE.inv()

                // reset offset
                aOffsetTime = -1L

                // disable drawing
                setWillNotDraw(true)

                // show fully
                alpha = 1.0f

                // trigger redraw
                invalidate()
            }

            // already visible
            return
        }

        // update flag
        this.aFlags = aFlags or PFLAG_SHOWN

        // animate
        if (ViewCompat.isAttachedToWindow(this) && !force) {
            // A fade-out is running, so it is turned around instead of restarting from alpha 0. If
            // no frame has been drawn yet, the view snaps fully visible.
            if ((this.aFlags and PFLAG_ANIMATE) != 0) {
                // get time
                if (aOffsetTime != -1L) {
                    // get time
                    val aNow = SystemClock.uptimeMillis()
                    val aSinceStart = aNow - aOffsetTime

                    // correct time
                    aOffsetTime = if (aSinceStart > aDurationHide) {
                        -1L
                    } else {
                        // inverse elapsed time
                        aNow - (aDuration - (aDuration * (aSinceStart.toFloat() / aDurationHide)).toLong())
                    }
                } else {
                    // cancel animation
                    this.aFlags = this.aFlags and PFLAG_ANIMATE.inv()

                    // disable drawing
                    setWillNotDraw(true)

                    // show fully
                    alpha = 1.0f

                    // trigger redraw
                    invalidate()
                }
            } else {
                // start animation
                this.aFlags = this.aFlags or PFLAG_ANIMATE

                // reset offset
                aOffsetTime = -1L

                // enable drawing
                setWillNotDraw(false)

                // reset alpha
                alpha = 0.0f

                // draw
                invalidate()
            }
        } else {
            // cancel animation
            this.aFlags = this.aFlags and PFLAG_ANIMATE.inv()

            // reset offset
            aOffsetTime = -1L

            // disable drawing
            setWillNotDraw(true)

            // show fully
            alpha = 1.0f

            // trigger redraw
            invalidate()
        }
    }

    /**
     * hides this view by fading it out
     */
    fun hide(force: Boolean = false) {
        if ((aFlags and PFLAG_SHOWN) == 0) {
            // Already hidden: without force a running fade-out continues. With force it jumps to
            // alpha 0.
            if (force && (aFlags and PFLAG_ANIMATE) != 0) {
                // cancel animation
                aFlags = aFlags and PFLAG_ANIMATE.inv()

                // reset offset
                aOffsetTime = -1L

                // disable drawing
                setWillNotDraw(true)

                // reset alpha
                alpha = 0.0f

                // trigger redraw
                invalidate()
            }
            return
        }

        // update flags
        aFlags = aFlags and PFLAG_SHOWN.inv()

        // remove intercepts
        requestDisallowInterceptTouchEvent(false)

        // animate
        if (!ViewCompat.isAttachedToWindow(this) || force) {
            // cancel animation
            aFlags = aFlags and PFLAG_ANIMATE.inv()

            // reset offset
            aOffsetTime = -1L

            // disable drawing
            setWillNotDraw(true)

            // reset alpha
            alpha = 0.0f

            // trigger redraw
            invalidate()
        } else if ((aFlags and PFLAG_ANIMATE) != 0) {
            // get time
            if (aOffsetTime != -1L) {
                // get time
                val aNow = SystemClock.uptimeMillis()
                val aSinceStart = aNow - aOffsetTime

                // correct time
                aOffsetTime = if (aSinceStart >= aDuration) {
                    -1
                } else {
                    // inverse elapsed time
                    aNow - (aDurationHide - (aDurationHide * (aSinceStart.toFloat() / aDuration)).toLong())
                }
            } else {
                // cancel animation
                aFlags = aFlags and PFLAG_ANIMATE.inv()

                // disable drawing
                setWillNotDraw(true)

                // reset alpha
                alpha = 0.0f

                // trigger redraw
                invalidate()
            }
        } else {
            // start animation
            this.aFlags = aFlags or PFLAG_ANIMATE

            // reset offset
            aOffsetTime = -1L

            // enable drawing
            setWillNotDraw(false)

            // reset alpha
            alpha = 1.0f

            // draw
            invalidate()
        }
    }

    /**
     * While hidden, the first event of a pointer captured while shown is intercepted and that
     * pointer is dropped. Intercepting sends ACTION_CANCEL to the children for the gesture in
     * progress.
     */
    override fun onInterceptTouchEvent(aEvent: MotionEvent): Boolean {
        if ((aFlags and PFLAG_SHOWN) == 0) {
            // not showing
            if (aActivePointersLength > 0) {
                // get pointer id
                val aPointerId = aEvent.getPointerId(aEvent.actionIndex)

                // search pointer
                for (aIO in aActivePointersLength - 1 downTo 0) {
                    // Not null here, because the array is allocated before the length is first
                    // increased.
                    if (aActivePointers!![aIO] == aPointerId) {
                        // remove pointer from array
                        if (aIO + 1 < aActivePointersLength) {
                            System.arraycopy(
                                aActivePointers,
                                aIO + 1,
                                aActivePointers,
                                aIO,
                                aActivePointersLength - aIO - 1
                            )
                        }

                        // dec active pointer count
                        aActivePointersLength--

                        // intercept all touch events
                        return true
                    }
                }
            }

            return super.onInterceptTouchEvent(aEvent)
        }

        // pass all events to view if it is actually shown
        return super.onInterceptTouchEvent(aEvent)
    }

    override fun dispatchTouchEvent(aEvent: MotionEvent): Boolean {
        // While hidden, events of uncaptured pointers return false, so touches fall through to
        // views below. Captured pointers still reach the children so their gesture can finish.
        if ((aFlags and PFLAG_SHOWN) == 0) {
            // not showing
            if (aActivePointersLength > 0) {
                // get pointer id
                val aPointerId = aEvent.getPointerId(aEvent.actionIndex)

                // search pointer
                for (aIO in aActivePointersLength - 1 downTo 0) {
                    if (aActivePointers!![aIO] == aPointerId) {
                        // pass events for captured pointers
                        return super.dispatchTouchEvent(aEvent)
                    }
                }
            }

            // do not monitor this pointer event at all
            return false
        }

        // pass all events to view if it is actually shown
        if (!super.dispatchTouchEvent(aEvent)) {
            // if nobody is interested in handling this event, simply return
            return false
        }

        // get action
        val aAction = aEvent.actionMasked
        // For ACTION_MOVE the action index is 0, so only the first pointer's id is checked or
        // recorded.
        val aPointerId = aEvent.getPointerId(aEvent.actionIndex)
        // Up and cancel remove the pointer and still report the event as handled, even if the
        // pointer was never recorded.
        if (aAction == MotionEvent.ACTION_UP ||
            aAction == MotionEvent.ACTION_POINTER_UP ||
            aAction == MotionEvent.ACTION_CANCEL
        ) {
            // search pointer
            for (aIO in aActivePointersLength - 1 downTo 0) {
                if (aActivePointers!![aIO] == aPointerId) {
                    // remove pointer from array
                    if (aIO + 1 < aActivePointersLength) {
                        System.arraycopy(
                            aActivePointers,
                            aIO + 1,
                            aActivePointers,
                            aIO,
                            aActivePointersLength - aIO - 1
                        )
                    }

                    // dec active pointer count
                    aActivePointersLength--

                    // exit loop
                    return true
                }
            }

            // exit here...
            return true
        }

        // search pointer
        for (aIO in aActivePointersLength - 1 downTo 0) {
            // The pointer is already recorded, so it is not added twice.
            if (aActivePointers!![aIO] == aPointerId) {
                // exit here...
                return true
            }
        }

        // store pointer id in array
        if (aActivePointers == null || aActivePointers!!.size == aActivePointersLength) {
            // Grows by one slot when full, starting at size 1. Example: a second finger turns size
            // 1 into 2.
            aActivePointers = if (aActivePointers == null) {
                IntArray(1)
            } else {
                aActivePointers?.copyOf(aActivePointersLength + 1)
            }
        }

        aActivePointers!![aActivePointersLength] = aPointerId
        aActivePointersLength++

        return true
    }

    /**
     * True only when hidden with no fade-out still running.
     */
    val isCompletelyHidden: Boolean
        get() = (aFlags and (PFLAG_SHOWN or PFLAG_ANIMATE)) == 0

    @Suppress("unused")
    val isHidden: Boolean
        get() = (aFlags and PFLAG_SHOWN) == 0

    /**
     * Once detached, no further frames arrive, so a running fade snaps to its end alpha here.
     */
    override fun onDetachedFromWindow() {
        // check flag
        if ((aFlags and PFLAG_ANIMATE) != 0) {
            // cancel animation
            aFlags = aFlags and PFLAG_ANIMATE.inv()

            // reset offset
            aOffsetTime = -1L

            // disable drawing
            setWillNotDraw(true)

            // reset alpha
            alpha = if ((aFlags and PFLAG_SHOWN) == 0) 0.0f else 1.0f

            // trigger redraw
            invalidate()
        }

        super.onDetachedFromWindow()
    }

    companion object {
        private const val PFLAG_SHOWN =
            0x00000001 // indicates whether this view is shown (fading in)
        private const val PFLAG_ANIMATE =
            0x00000002 // indicates whether currently an animation is running
        private const val sDefaultAnimationDuration = 250 // the default animation duration
    }
}
