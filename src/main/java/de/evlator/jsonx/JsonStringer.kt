/*
 * Builds JSON text in a StringBuilder, with the same nesting checks as the stream writer. A stack
 * of level states in scope, with scope[0] for the document, is checked and advanced by every
 * begin, name, value and end call. The private value() appends the comma or colon a value needs
 * and marks its level non-empty, and string() escapes names and strings. toString() returns
 * whatever has been appended so far, and reset() empties both the state and the builder.
 */
package de.evlator.jsonx

import java.util.Formatter
import java.util.Locale

/**
 * A supplied builder is shared with the caller, and output is appended after its current contents.
 * reset() clears all of it, including any text it held before.
 */
class JsonStringer(builder: StringBuilder? = null) : JsonWriter {

    companion object {
        /**
         * Level states, compared only for equality. DANGLING_NAME marks an object whose last name
         * still waits for its value.
         */
        private const val SCOPE_EMPTY_DOCUMENT = 4
        private const val SCOPE_NONEMPTY_DOCUMENT = 7
        private const val SCOPE_EMPTY_ARRAY = 3
        private const val SCOPE_NONEMPTY_ARRAY = 6
        private const val SCOPE_EMPTY_OBJECT = 5
        private const val SCOPE_NONEMPTY_OBJECT = 8
        private const val SCOPE_DANGLING_NAME = 2
        private const val SCOPE_CLOSED = 1

        private val CHAR_BACKSLASH = charArrayOf('\\', '\\')
        private val CHAR_BACKSPACE = charArrayOf('\\', 'b')
        private val CHAR_FORM_FEED = charArrayOf('\\', 'f')
        /**
         * Line and paragraph separators are escaped even though JSON accepts them unescaped.
         */
        private val CHAR_LINE_SEPARATOR = charArrayOf('\\', 'u', '2', '0', '2', '8')
        private val CHAR_PARAGRAPH_SEPARATOR = charArrayOf('\\', 'u', '2', '0', '2', '9')
        private val CHAR_NEWLINE = charArrayOf('\\', 'n')
        private val CHAR_QUOTE = charArrayOf('\\', '"')
        private val CHAR_RETURN = charArrayOf('\\', 'r')
        private val CHAR_TAB = charArrayOf('\\', 't')
    }


    private val builder : StringBuilder = builder ?: StringBuilder()

    private var formatter: Formatter? = null
    /**
     * Innermost open level; 0 means only the document level is active.
     */
    private var scopePos = 0
    private var scope = intArrayOf(SCOPE_EMPTY_DOCUMENT, 0, 0, 0)

    private fun push(scope: Int) {
        // Grows the stack by four slots when the new index would run past the end.
        scopePos++
        if (scopePos == this.scope.size) this.scope = this.scope.copyOf(this.scope.size + 4)
        this.scope[scopePos] = scope
    }

    override fun beginObject(): JsonStringer {
        // An object level without a pending name, or a document that already has its root, can't
        // start a new value.
        when (scope[scopePos]) {
            SCOPE_CLOSED, SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_DOCUMENT, SCOPE_NONEMPTY_OBJECT ->
                throw JsonExpectException()
        }
        // value() runs on the parent before push, so a pending name gets its colon and the parent
        // is already non-empty when this object ends.
        this.value()
        this.push(SCOPE_EMPTY_OBJECT)
        builder.append('{')
        return this
    }

    override fun name(name: String): JsonStringer {
        // Commas separate members. Two names in a row throw, because the level is DANGLING_NAME
        // after the first.
        if (scope[scopePos] == SCOPE_NONEMPTY_OBJECT) {
            builder.append(',')
        }
        else if (scope[scopePos] != SCOPE_EMPTY_OBJECT) {
            throw JsonExpectException()
        }
        scope[scopePos] = SCOPE_DANGLING_NAME
        string(name)
        return this
    }

    override fun endObject(): JsonStringer {
        if (scope[scopePos] != SCOPE_EMPTY_OBJECT && scope[scopePos] != SCOPE_NONEMPTY_OBJECT)
            throw JsonExpectException()
        // Popping needs no parent update, because value() marked the parent when the object began.
        scopePos--
        builder.append('}')

        return this
    }

    override fun beginArray(): JsonStringer {
        when (scope[scopePos]) {
            SCOPE_CLOSED, SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_DOCUMENT, SCOPE_NONEMPTY_OBJECT ->
                throw JsonExpectException()
        }
        this.value()
        this.push(SCOPE_EMPTY_ARRAY)
        builder.append('[')
        return this
    }

    override fun endArray(): JsonStringer {
        if (scope[scopePos] != SCOPE_EMPTY_ARRAY && scope[scopePos] != SCOPE_NONEMPTY_ARRAY) {
            throw JsonExpectException()
        }
        scopePos--
        if (scope[scopePos] == SCOPE_DANGLING_NAME) {
            scope[scopePos] = SCOPE_NONEMPTY_OBJECT
        }
        builder.append(']')
        return this
    }

    override fun value(value: Boolean, typeSafe: Boolean): JsonWriter {
        this.value()
        // false appends 1 or 0, which a reader parses as numbers rather than booleans.
        if (typeSafe) {
            builder.append(if (value) "true" else "false")
        }
        else {
            builder.append(if (value) '1' else '0')
        }
        return this
    }

    override fun value(value: Int): JsonStringer {
        this.value()
        builder.append(value)
        return this
    }

    override fun value(value: Long): JsonStringer {
        this.value()
        builder.append(value)
        return this
    }

    override fun value(value: Float): JsonStringer {
        // Rejected before value(), so the state and text stay unchanged; NaN and infinities have
        // no JSON form.
        if (value.isNaN() || value.isInfinite()) {
            throw JsonExpectException()
        }

        this.value()
        builder.append(value)
        return this
    }

    override fun value(value: Double): JsonStringer {
        if (value.isNaN() || value.isInfinite()) {
            throw JsonExpectException()
        }
        this.value()
        builder.append(value)
        return this
    }

    override fun value(value: String?): JsonStringer {
        this.value()
        if (value == null)
            builder.append("null")
        else
            this.string(value)
        return this
    }

    override fun nullValue(): JsonStringer {
        this.value()
        builder.append("null")
        return this
    }

    /**
     * Example: after {"a" the level is DANGLING_NAME, so the next value appends a colon and the
     * level becomes NONEMPTY_OBJECT. A value after that, without a new name(), throws.
     */
    private fun value() {
        when (scope[scopePos]) {
            SCOPE_DANGLING_NAME -> {
                scope[scopePos] = SCOPE_NONEMPTY_OBJECT
                builder.append(':')
            }
            SCOPE_NONEMPTY_ARRAY -> {
                builder.append(',')
            }
            SCOPE_EMPTY_ARRAY -> {
                scope[scopePos] = SCOPE_NONEMPTY_ARRAY
            }
            SCOPE_EMPTY_DOCUMENT -> {
                scope[scopePos] = SCOPE_NONEMPTY_DOCUMENT
            }
            else -> throw JsonExpectException()
        }
    }

    private fun string(string: String) {
        // Reserves room for the unescaped text plus two quotes; escapes can still make the builder
        // grow.
        builder.ensureCapacity(builder.length + string.length + 2)
        builder.append('"')
        // from marks the first character not yet appended. Plain runs go in with one append each,
        // and escapes are appended between them.
        var from = 0
        var i: Int = 0
        var replace : CharArray
        var length = string.length
        while (i < length) {
            when (val c = string[i]) {
                '\\' -> replace = CHAR_BACKSLASH
                '"' -> replace = CHAR_QUOTE
                '\b' -> replace = CHAR_BACKSPACE
                '\n' -> replace = CHAR_NEWLINE
                '\r' -> replace = CHAR_RETURN
                '\u000C' -> replace = CHAR_FORM_FEED

                '\t' -> replace = CHAR_TAB

                '\u2028' -> replace = CHAR_LINE_SEPARATOR
                '\u2029' -> replace = CHAR_PARAGRAPH_SEPARATOR

                else -> {
                    if (c.code <= 0x1f) {
                        if (from != i) {
                            builder.append(string, from, i)
                            from = i + 1
                        } else from++
                        val fmt = formatter ?: Formatter(builder, null)
                            .also { formatter = it }
                        // A null locale means no localization. Appending to a StringBuilder raises
                        // no IOException, so no error check follows.
                        fmt.format(null as Locale?, "\\u%04x", c.code)
                    }

                    i++
                    continue
                }
            }
            if (from != i) {
                builder.append(string, from, i)
                from = i + 1
            } else from++
            builder.append(replace, 0, replace.size)
            i++
        }
        // Appends the tail after the last escape, or the whole input if no escape was needed.
        if (from != i) {
            builder.append(string, from, i)
        }
        builder.append('"')
    }

    override fun reset(): JsonStringer {
        scopePos = 0
        scope[0] = SCOPE_EMPTY_DOCUMENT
        // setLength(0) empties the text and keeps the builder's capacity for the next document.
        builder.setLength(0)
        return this
    }

    /**
     * Returns the text so far, even if containers are still open.
     */
    override fun toString(): String = builder.toString()
}
