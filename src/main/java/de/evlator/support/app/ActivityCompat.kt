package de.evlator.support.app

import android.annotation.TargetApi
import android.app.Activity
import android.os.Build

/**
 * Helper for accessing features in [android.app.Activity] introduced
 * after API level in a backwards compatible fashion.
 */
object ActivityCompat {
    /**
     * Chosen once from SDK_INT when the object is initialised and never reassigned afterwards.
     */
    private val IMPL: ActivityCompatImpl

    private interface ActivityCompatImpl {
        fun isInMultiWindowMode(activity: Activity): Boolean
    }

    private open class BaseActivityCompatImpl : ActivityCompatImpl {
        override fun isInMultiWindowMode(activity: Activity): Boolean {
            // Below API 24 there is no multi-window mode, so the answer is always false.
            return false
        }
    }

    @TargetApi(value = Build.VERSION_CODES.N)
    private class NougatActivityCompatImpl : BaseActivityCompatImpl() {
        override fun isInMultiWindowMode(activity: Activity): Boolean {
            // The API 24 call lives in ActivityCompatNougat and is reached only when SDK_INT is at
            // least N.
            return ActivityCompatNougat.isInMultiWindowMode(activity)
        }
    }

    init {
        val sdk = Build.VERSION.SDK_INT
        IMPL = if (sdk >= Build.VERSION_CODES.N) {
            // N
            NougatActivityCompatImpl()
        } else BaseActivityCompatImpl()
    }

    /**
     * Returns whether the activity is currently in multi-window mode even if Android doesn't
     * support multi-windows. Multi-window mode was introduced in API 24 (Android N).
     *
     * @return True if the activity is in multi-window mode.
     */
    fun isInMultiWindowMode(activity: Activity): Boolean {
        return IMPL.isInMultiWindowMode(activity)
    }
}
