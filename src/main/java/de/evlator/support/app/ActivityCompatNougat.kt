package de.evlator.support.app

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build

/**
 * Nougat-specific static helpers for [android.app.Activity].
 */
@TargetApi(Build.VERSION_CODES.N)
object ActivityCompatNougat {
    /**
     * Returns whether the activity is currently in multi-window mode. Multi-window mode was
     * introduced in API 24 (Android N).
     *
     * @return True if the activity is in multi-window mode.
     */
    @JvmStatic
    fun isInMultiWindowMode(activity: Activity): Boolean {
        // Needs API 24. ActivityCompat calls this only after checking SDK_INT against N.
        return activity.isInMultiWindowMode
    }
}
