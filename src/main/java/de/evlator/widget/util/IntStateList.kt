/*
 * Integer counterpart of FloatStateList: the first item whose state spec matches a view's state
 * set supplies the value, and otherwise the default is used. valueOf shares one single-value list
 * per integer through a SparseArray of weak references, synchronized on that array, and sweeps out
 * cleared entries on each miss.
 */
package de.evlator.widget.util

import android.util.SparseArray
import android.util.StateSet
import java.lang.ref.WeakReference

class IntStateList {
    private var aStateSpecs: Array<IntArray>

    private var aValues: IntArray

    private var aDefaultValue = 0

    private constructor(defaultValue: Int) {
        aStateSpecs = EMPTY
        aValues = EMPTY_VALUES
        aDefaultValue = defaultValue
    }

    /**
     * The arrays are held directly and must be the same length. The passed defaultValue survives
     * only when states is empty.
     */
    constructor(states: Array<IntArray>, values: IntArray, defaultValue: Int) {
        aStateSpecs = states
        aValues = values
        onValuesChanged(defaultValue)
    }

    // The default pixel size becomes the value of the last item with an
    // empty state spec, or the value of the first item if none exist.
    private fun onValuesChanged(inDefaultValue: Int) {
        var defaultValue = inDefaultValue
        val stateSpecs = aStateSpecs
        if (stateSpecs.isNotEmpty()) {
            val values = aValues
            defaultValue = values[0]
            // The loop stops at 1 because index 0 is already the fallback; specs [selected], []
            // with values 8, 12 give 12.
            for (i in stateSpecs.size - 1 downTo 1) {
                if (stateSpecs[i].isEmpty()) {
                    defaultValue = values[i]
                    break
                }
            }
        }
        aDefaultValue = defaultValue
    }

    fun getValueForState(stateSet: IntArray): Int {
        return getValueForState(stateSet, aDefaultValue)
    }

    /**
     * The first matching spec wins, so item order matters, and an empty spec matches any state
     * set.
     */
    fun getValueForState(stateSet: IntArray, defaultValue: Int): Int {
        val stateSpecs = aStateSpecs
        var i = 0
        val count = stateSpecs.size
        while (i < count) {
            val stateSpec = stateSpecs[i]
            if (StateSet.stateSetMatches(stateSpec, stateSet)) {
                return aValues[i]
            }
            i += 1
        }
        return defaultValue
    }

    companion object {
        internal val EMPTY: Array<IntArray> = Array(0) { IntArray(0) }

        internal val EMPTY_VALUES = IntArray(0)

        /**
         * JvmField exposes these as plain static fields to Java callers, unlike the internal state
         * sets in FloatStateList.
         */
        @JvmField
        val SELECTED_STATE_SET: IntArray = intArrayOf(
            android.R.attr.state_selected
        )

        @JvmField
        val PRESSED_STATE_SET: IntArray = intArrayOf(
            android.R.attr.state_pressed
        )

        @JvmField
        val EMPTY_STATE_SET: IntArray = intArrayOf()

        private val cache = SparseArray<WeakReference<IntStateList>>()

        @JvmStatic
        fun valueOf(value: Int): IntStateList {
            // Same lookup, drop and sweep steps as FloatStateList.valueOf, but SparseArray keeps
            // its keys sorted and finds them by binary search.
            synchronized(cache) {
                val idx = cache.indexOfKey(value)
                if (idx >= 0) {
                    val list = cache.valueAt(idx).get()
                    if (list != null) {
                        return list
                    }
                    cache.removeAt(idx)
                }
                var i = cache.size() - 1
                while (i >= 0) {
                    if (cache.valueAt(i).get() == null) cache.removeAt(i)
                    i--
                }
                val list = IntStateList(value)
                cache.put(value, WeakReference(list))
                return list
            }
        }
    }
}
