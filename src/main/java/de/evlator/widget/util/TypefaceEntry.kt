/*
 * Loads a typeface by file name from the assets fonts folder and caches it through a soft
 * reference. The cached typeface can be reclaimed under memory pressure and is then reloaded on
 * the next getTypeface call.
 */
package de.evlator.widget.util

import android.content.res.AssetManager
import android.graphics.Typeface
import java.lang.ref.Reference
import java.lang.ref.SoftReference

class TypefaceEntry(private val filename: String) {
    @JvmField
    var family: Int = 0

    @JvmField
    var flags: Int = 0
    private var ref: Reference<Typeface?>? = null

    /**
     * Without an AssetManager, only an already cached typeface can be returned.
     */
    fun getTypeface(assetManager: AssetManager?): Typeface? {
        val ref = ref
        if (ref != null) {
            val typeface = ref.get()
            if (typeface != null) {
                return typeface
            }
            this.ref = null
        }

        if (assetManager != null) {
            val typeface = Typeface.createFromAsset(assetManager, "fonts/$filename")

            if (typeface != null) {
                this.ref = SoftReference(typeface)
                return typeface
            }
            // When createFromAsset returns null, flags is set to -1 and the call returns null.
            flags = -1
        }
        return null
    }

    /**
     * Reads the cache only and never loads, so it is null until getTypeface succeeds and again
     * after the soft reference is cleared.
     */
    val typeface: Typeface?
        get() {
            val ref = ref
            if (ref != null) {
                val typeface = ref.get()
                if (typeface != null) {
                    return typeface
                }
                this.ref = null
            }
            return null
        }
}
