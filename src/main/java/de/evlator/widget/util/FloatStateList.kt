/*
 * Maps view state sets to float values: the first item whose state spec matches supplies the
 * value, and otherwise the default is used. Lists come either from the public constructor, filled
 * from a parsed selector, or from valueOf. valueOf returns a list with no specs, so every lookup
 * yields its single value. It shares one instance per value through a companion cache of weak
 * references, kept as sorted parallel arrays and guarded by synchronizing on the cache. Only
 * construction assigns the fields, so a shared instance cannot change under its other users.
 */
package de.evlator.widget.util

import android.util.StateSet
import java.lang.ref.WeakReference

class FloatStateList {
    /**
     * Parallel to aValues: spec i selects value i.
     */
    private var aStateSpecs: Array<IntArray>

    private var aValues: FloatArray

    private var aDefaultValue = 0f

    /**
     * Used only by valueOf; with no specs, every lookup falls through to the default, which holds
     * the given value.
     */
    private constructor(defaultValue: Float) {
        aStateSpecs = EMPTY
        aValues = EMPTY_VALUES
        aDefaultValue = defaultValue
    }

    /**
     * states and values must have the same length and are held directly, not copied. The passed
     * defaultValue survives only when states is empty.
     */
    constructor(states: Array<IntArray>, values: FloatArray, defaultValue: Float) {
        aStateSpecs = states
        aValues = values
        onValuesChanged(defaultValue)
    }

    // The default value becomes the value of the last item with an
    // empty state spec, or the value of the first item if none exist.
    private fun onValuesChanged(inDefaultValue: Float) {
        var defaultValue = inDefaultValue
        val stateSpecs = aStateSpecs
        if (stateSpecs.isNotEmpty()) {
            val values = aValues
            defaultValue = values[0]
            // Index 0 is never tested because it is already the fallback. For example, specs
            // [pressed], [], [selected], [] with values 10, 20, 30, 40 give 40, and with no empty
            // spec they give 10.
            for (i in stateSpecs.size - 1 downTo 1) {
                if (stateSpecs[i].isEmpty()) {
                    defaultValue = values[i]
                    break
                }
            }
        }
        aDefaultValue = defaultValue
    }

    fun getValueForState(stateSet: IntArray): Float {
        return getValueForState(stateSet, aDefaultValue)
    }

    /**
     * Scans in order and returns the first match. Because StateSet.stateSetMatches treats an empty
     * spec as matching any state set, items after an empty spec are never reached.
     */
    fun getValueForState(
        stateSet: IntArray,
        defaultValue: Float
    ): Float {
        val stateSpecs = aStateSpecs
        var i = 0
        val count = stateSpecs.size
        while (i < count) {
            val stateSpec = stateSpecs[i]
            if (StateSet.stateSetMatches(stateSpec, stateSet)) {
                return aValues[i]
            }
            i++
        }
        // Reached only when no spec matches, which includes every call on a list made by valueOf.
        return defaultValue
    }

    companion object {
        internal val EMPTY: Array<IntArray> = Array(0) { IntArray(0) }

        internal val EMPTY_VALUES = FloatArray(0)

        internal val SELECTED_STATE_SET: IntArray = intArrayOf(
            android.R.attr.state_selected
        )

        internal val PRESSED_STATE_SET: IntArray = intArrayOf(
            android.R.attr.state_pressed
        )

        internal val EMPTY_STATE_SET: IntArray = intArrayOf()

        private val cache: Cache = Cache()

        @JvmStatic
        fun valueOf(value: Float): FloatStateList {
            // A live cached instance is returned as is, and a cleared reference is dropped before
            // a new list is made.
            synchronized(cache) {
                val idx = cache.indexOfKey(value)
                if (idx >= 0) {
                    val list = cache.valueAt(idx).get()
                    if (list != null) {
                        return list
                    }
                    cache.removeAt(idx)
                }
                // Every miss also sweeps out all cleared references, walking backwards so that
                // removals do not shift entries not yet visited.
                var i = cache.size() - 1
                while (i >= 0) {
                    if (cache.valueAt(i).get() == null) cache.removeAt(i)
                    i--
                }
                val list = FloatStateList(value)
                cache.put(value, WeakReference(list))
                return list
            }
        }
    }

    /**
     * Keeps float keys sorted in ascending order, with weak-reference values at the same indices.
     * Capacity starts at zero and grows by four slots whenever it is full.
     */
    private class Cache {
        private var keys = FloatArray(0)
        private var values = arrayOfNulls<WeakReference<FloatStateList>>(0)
        private var size = 0

        /**
         * Linear scan that stops at the first key not below the target. For keys 1.0, 2.5, 4.0 it
         * returns 1 for 2.5, and -1 for 3.0 because the scan stops at 4.0.
         */
        fun indexOfKey(key: Float): Int {
            val k = keys
            for (i in 0 until size) {
                if (k[i] >= key) {
                    return if (k[i] > key) -1 else i
                }
            }
            return -1
        }

        fun valueAt(index: Int): WeakReference<FloatStateList> {
            // Callers pass only indices below size, and put fills every slot in that range.
            return values[index]!!
        }

        /**
         * Shifts later entries left by one, then nulls the freed last value slot so the array no
         * longer holds that reference.
         */
        fun removeAt(index: Int) {
            if (index + 1 < size) {
                System.arraycopy(keys, index + 1, keys, index, size - index - 1)
                System.arraycopy(values, index + 1, values, index, size - index - 1)
            }
            size--
            values[size] = null
        }

        fun size(): Int {
            return size
        }

        /**
         * An equal key is overwritten in place, and a larger key found first makes room by
         * shifting entries right. For keys 1.0, 2.5, 4.0, putting 3.0 stops at i = 2, moves 4.0 to
         * slot 3 and writes 3.0 at index 2.
         */
        fun put(key: Float, value: WeakReference<FloatStateList>) {
            var k = keys
            var i = 0
            val length = size
            while (i < length) {
                if (k[i] >= key) {
                    if (k[i] > key) {
                        if (k.size == size) {
                            k = k.copyOf(k.size + 4)
                            keys = k
                            values = values.copyOf(values.size + 4)
                        }
                        System.arraycopy(k, i, k, i + 1, size - i)
                        System.arraycopy(values, i, values, i + 1, size - i)
                        size++
                    }
                    break
                }
                i++
            }
            // Reached when no stored key is at least as large as the new one, so the new entry is
            // appended at index size.
            if (i >= size) {
                if (k.size == size) {
                    k = k.copyOf(k.size + 4)
                    keys = k
                    values = values.copyOf(values.size + 4)
                }
                size++
            }
            k[i] = key
            values[i] = value
        }
    }
}
