package de.evlator.support.graphics

import android.graphics.drawable.Drawable
import android.os.Build

object DrawableUtils {
    private val CHECKED_STATE_SET = intArrayOf(android.R.attr.state_checked)

    private val EMPTY_STATE_SET = IntArray(0)

    /**
     * This method might be helpful to fix an invisible VectorDrawable problem on Android API level 21
     * by changing its state and restoring it afterwards.
     *
     * @param drawable the `Drawable` to apply fix
     * @return `true` if the fix has been performed on the VectorDrawable
     */
    fun fixDrawable(drawable: Drawable?): Boolean {
        if (drawable != null
            && Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
            && "android.graphics.drawable.VectorDrawable" == drawable.javaClass.name
        ) {
            val state = drawable.state
            // Switches to any state different from the current one (empty becomes checked,
            // anything else becomes empty), then restores the saved array.
            if (state.size == 0) {
                drawable.setState(CHECKED_STATE_SET)
            } else {
                drawable.setState(EMPTY_STATE_SET)
            }
            drawable.setState(state)
            return true
        }
        return false
    }
}
