/*
 * Compares two char sequences ignoring case, with a String fast path and a char-by-char fallback.
 */
package de.evlator.text

object TextUtils {
    @JvmStatic
    fun equalsIgnoreCase(a: CharSequence?, b: CharSequence?): Boolean {
        if (a === b) {
            return true
        }
        if (a == null || b == null) {
            return false
        }
        var length = a.length
        if (length != b.length) {
            return false
        }
        if (a is String && b is String) {
            return a.equals(b, true)
        }
        // Walks from the last index down to 0; for "aB" and "Ab" each pair matches once
        // uppercased.
        while (--length >= 0) {
            val a1 = a[length]
            val b1 = b[length]
            if (a1 != b1 && Character.toUpperCase(a1) != Character.toUpperCase(b1)) {
                return false
            }
        }
        return true
    }
}
