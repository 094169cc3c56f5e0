/*
 * Extends Scroller to report, for each axis, how far the scroll moved since the previous
 * computeScrollOffset call, besides the absolute position. fling and startScroll set the reference
 * point to the start coordinates. Each computeScrollOffset call that reports the scroll as still
 * running turns the new position into a delta and moves the reference forward.
 */
package de.evlator.widget

import android.content.Context
import android.view.animation.Interpolator
import android.widget.Scroller

/**
 * A replacement for [android.widget.Scroller] that also returns the delta offset instead of just the current offset.
 *
 */
open class DeltaScroller @JvmOverloads constructor(context: Context, interpolator: Interpolator? = null, flywheel: Boolean = true): Scroller(context, interpolator, flywheel) {

    //region properties

    var currDeltaX = 0
        private set

    var currDeltaY = 0
        private set

    //endregion

    //region attributes

    private var lastX: Int = 0
    private var lastY: Int = 0

    //endregion

    //region overridden methods: Scroller

    override fun fling(startX: Int, startY: Int, velocityX: Int, velocityY: Int, minX: Int, maxX: Int, minY: Int, maxY: Int) {
        super.fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY)
        lastX = startX
        lastY = startY
    }

    override fun startScroll(startX: Int, startY: Int, dx: Int, dy: Int, duration: Int) {
        super.startScroll(startX, startY, dx, dy, duration)
        lastX = startX
        lastY = startY
    }

    override fun computeScrollOffset(): Boolean {
        var it = false
        if (super.computeScrollOffset()) {
            // The also block runs before the assignment, so lastX still holds the previous
            // position. After startScroll(0, 0, 100, 0, d), positions 30 then 55 give deltas 30
            // then 25.
            lastX = currX.also {
                currDeltaX = it - lastX
            }
            lastY = currY.also {
                currDeltaY = it - lastY
            }
            it = true
        }
        // Once the scroll has finished, false is returned and the deltas keep their last values
        // instead of resetting to zero.
        return it
    }

    //endregion
}
