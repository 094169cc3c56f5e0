package de.evlator.jsonx

/**
 * Each slot holds one string, and a colliding string replaces the previous occupant. A lookup
 * therefore never fails; it can only miss and allocate.
 */
class StringPool {
    /**
     * The size must stay a power of two for the mask below to reach every slot.
     */
    private val pool = arrayOfNulls<String>(512)

    private fun CharSequence.contentEquals(chars: CharArray, start: Int, length: Int): Boolean {
        if (this.length != length) {
            return false
        }

        for (i in 0 until length) {
            if (chars[start + i] != this[i]) {
                return false
            }
        }

        return true
    }

    /**
     * Looks up a string in this pool, or creates and caches a new instance if not found.
     *
     * @param array the character array to look up a string instance for.
     * @param start the starting position of the string.
     * @param length the length of the string.
     * @return the shared string instance.
     */
    operator fun get(array: CharArray, start: Int, length: Int): String {
        // Compute the hashcode and select a slot 0..511 via xor. Java's built-in collections use
        // the equivalent of 'hash & (size - 1)' to do this and we do the same.
        val end = start + length
        var hash = 0
        for (i in start until end) {
            // This is the String.hashCode formula, and overflow simply wraps.
            hash = 31 * hash + array[i].code
        }

        // High bits are mixed into the low ones before masking. "a" hashes to 97, spreads to 103,
        // and lands in slot 103.
        hash = hash xor (hash ushr 20 xor (hash ushr 12))

        hash = hash xor (hash ushr 7 xor (hash ushr 4))
        hash = hash and (pool.size - 1)
        var pooled = pool[hash]
        if (pooled != null && pooled.contentEquals(array, start, length)) {
            return pooled
        }

        pooled = String(array, start, length)
        pool[hash] = pooled
        return pooled
    }
}
