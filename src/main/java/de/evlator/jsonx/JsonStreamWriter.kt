/*
 * Streams JSON text to a Writer, or to an OutputStream encoded as UTF-8, as the caller issues
 * begin, name, value and end calls, checking each call against a stack of nesting states. The
 * scope array holds one state per open level, with scope[0] for the document itself. push adds a
 * level, the end methods drop one, and the private value() writes the comma or colon a value needs
 * and marks its level non-empty. Names and string values go through string(), which copies plain
 * runs in one write and writes escapes between them. A call that doesn't fit the current state
 * throws JsonExpectException before it writes anything.
 */
package de.evlator.jsonx

import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Formatter
import java.util.Locale

import kotlin.text.Charsets

class JsonStreamWriter(private val writer: Writer) : JsonWriter, Closeable {

    /**
     * The UTF-8 OutputStreamWriter may hold encoded characters back until close() closes it.
     */
    constructor(output: OutputStream) : this(OutputStreamWriter(output, Charsets.UTF_8))

    companion object {
        // Level states, compared only for equality. The DOCUMENT states belong to scope[0] before
        // and after the single root value, DANGLING_NAME marks an object whose last name still
        // waits for its value, and close() sets CLOSED.
        private const val SCOPE_EMPTY_DOCUMENT = 4
        private const val SCOPE_NONEMPTY_DOCUMENT = 7
        private const val SCOPE_EMPTY_ARRAY = 3
        private const val SCOPE_NONEMPTY_ARRAY = 6
        private const val SCOPE_EMPTY_OBJECT = 5
        private const val SCOPE_NONEMPTY_OBJECT = 8
        private const val SCOPE_DANGLING_NAME = 2
        private const val SCOPE_CLOSED = 1

        private val ARRAY_OPEN = charArrayOf('[')
        private val ARRAY_CLOSE = charArrayOf(']')

        // Written when value(Boolean, typeSafe) gets typeSafe false, so booleans appear as the
        // digits 1 and 0.
        private val BOOLEAN_TRUE = charArrayOf('1')
        private val BOOLEAN_TRUE_LONG = charArrayOf('t', 'r', 'u', 'e')
        private val BOOLEAN_FALSE = charArrayOf('0')
        private val BOOLEAN_FALSE_LONG = charArrayOf('f', 'a', 'l', 's', 'e')

        // Escape sequences that string() writes in place of the matching character.
        private val CHAR_BACKSLASH = charArrayOf('\\', '\\')
        private val CHAR_BACKSPACE = charArrayOf('\\', 'b')
        private val CHAR_FORM_FEED = charArrayOf('\\', 'f')
        // U+2028 and U+2029 are escaped too, although JSON would accept them unescaped.
        private val CHAR_LINE_SEPARATOR = charArrayOf('\\', 'u', '2', '0', '2', '8')
        private val CHAR_PARAGRAPH_SEPARATOR = charArrayOf('\\', 'u', '2', '0', '2', '9')
        private val CHAR_NEWLINE = charArrayOf('\\', 'n')
        private val CHAR_QUOTE = charArrayOf('\\', '"')
        private val CHAR_RETURN = charArrayOf('\\', 'r')
        private val CHAR_TAB = charArrayOf('\\', 't')

        private val COLON = charArrayOf(':')
        private val COMMA = charArrayOf(',')

        private val NULL = charArrayOf('n', 'u', 'l', 'l')

        private val OBJECT_OPEN = charArrayOf('{')
        private val OBJECT_CLOSE = charArrayOf('}')

        private val QUOTE = charArrayOf('"')
    }

    private var formatter: Formatter? = null
    /**
     * Index of the innermost open level in scope; 0 means no container is open.
     */
    private var scopePos = 0
    /**
     * Starts with room for four levels. Example: with scopePos 3, the next push makes it 4, equal
     * to the size, so the array grows to 8 before the store.
     */
    private var scope = intArrayOf(SCOPE_EMPTY_DOCUMENT, 0, 0, 0)

    override fun close() {
        // Closing with an object or array still open throws, so a truncated document isn't
        // finished silently.
        if (scopePos != 0) throw IOException()

        // A second close does nothing. Once scope[0] is CLOSED, every value, name or container
        // call throws.
        if (scope[0] == SCOPE_CLOSED) return

        scope[0] = SCOPE_CLOSED
        writer.close()
        formatter = null
    }

    private fun push(scope: Int) {
        scopePos++
        if (scopePos == this.scope.size) this.scope = this.scope.copyOf(this.scope.size + 4)
        this.scope[scopePos] = scope
    }

    override fun beginObject(): JsonStreamWriter {
        // An object level needs name() first, and a document that already has its root takes no
        // second one.
        when (scope[scopePos]) {
            SCOPE_CLOSED, SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_DOCUMENT, SCOPE_NONEMPTY_OBJECT ->
                throw JsonExpectException()
        }
        // value() runs on the enclosing level before push, so a pending name gets its colon and
        // the parent is already non-empty when this object ends.
        this.value()
        this.push(SCOPE_EMPTY_OBJECT)
        writer.write(OBJECT_OPEN, 0,1)
        return this
    }

    override fun name(name: String): JsonStreamWriter {
        // The comma goes before every name but the first. A name straight after another name
        // throws, because the level is then DANGLING_NAME.
        if (scope[scopePos] == SCOPE_NONEMPTY_OBJECT) {
            writer.write(COMMA, 0,1)
        }
        else if (scope[scopePos] != SCOPE_EMPTY_OBJECT) {
            throw JsonExpectException()
        }
        // The state is set before string(name) writes, so the next value() emits a colon.
        scope[scopePos] = SCOPE_DANGLING_NAME
        string(name)
        return this
    }

    override fun endObject(): JsonStreamWriter {
        // Only the innermost level is checked, and the parent needs no update because value()
        // marked it when the object began.
        if (scope[scopePos] != SCOPE_EMPTY_OBJECT && scope[scopePos] != SCOPE_NONEMPTY_OBJECT)
            throw JsonExpectException()
        scopePos--
        writer.write(OBJECT_CLOSE, 0,1)
        return this
    }

    override fun beginArray(): JsonStreamWriter {
        when (scope[scopePos]) {
            SCOPE_CLOSED, SCOPE_EMPTY_OBJECT, SCOPE_NONEMPTY_DOCUMENT, SCOPE_NONEMPTY_OBJECT ->
                throw JsonExpectException()
        }
        this.value()
        this.push(SCOPE_EMPTY_ARRAY)
        writer.write(ARRAY_OPEN, 0, 1)
        return this
    }

    override fun endArray(): JsonStreamWriter {
        if (scope[scopePos] != SCOPE_EMPTY_ARRAY && scope[scopePos] != SCOPE_NONEMPTY_ARRAY) {
            throw JsonExpectException()
        }
        scopePos--
        if (scope[scopePos] == SCOPE_DANGLING_NAME) {
            scope[scopePos] = SCOPE_NONEMPTY_OBJECT
        }
        writer.write(ARRAY_CLOSE, 0, 1)
        return this
    }

    override fun value(value: Boolean, typeSafe: Boolean): JsonStreamWriter {
        this.value()
        // typeSafe true writes the JSON literals. false writes 1 or 0, which a reader sees as
        // numbers.
        if (typeSafe) {
            if (value)
                writer.write(BOOLEAN_TRUE_LONG, 0, 4)
            else
                writer.write(BOOLEAN_FALSE_LONG, 0, 5)
        }
        else {
            if (value)
                writer.write(BOOLEAN_TRUE, 0, 1)
            else
                writer.write(BOOLEAN_FALSE, 0, 1)
        }
        return this
    }

    override fun value(value: Int): JsonStreamWriter {
        this.value()
        writer.write(value.toString())
        return this
    }

    override fun value(value: Long): JsonStreamWriter {
        this.value()
        writer.write(value.toString())
        return this
    }

    override fun value(value: Float): JsonStreamWriter {
        // NaN and infinities have no JSON form. The check comes before value(), so a rejected
        // number leaves the state and output untouched.
        if (value.isNaN() || value.isInfinite()) {
            throw JsonExpectException()
        }
        this.value()
        writer.write(value.toString())
        return this
    }

    override fun value(value: Double): JsonStreamWriter {
        if (value.isNaN() || value.isInfinite()) {
            throw JsonExpectException()
        }
        this.value()
        writer.write(value.toString())
        return this
    }

    override fun value(value: String?): JsonStreamWriter {
        this.value()
        if (value == null)
            writer.write(NULL, 0,4)
        else
            this.string(value)
        return this
    }

    override fun nullValue(): JsonStreamWriter {
        this.value()
        writer.write(NULL, 0,4)
        return this
    }

    /**
     * Writes the separator a new value needs in the innermost level and records that the level now
     * holds something. Example: inside [1 the level is NONEMPTY_ARRAY, so the next value first
     * writes a comma. An object level without a pending name, a finished document or a closed
     * writer throws.
     */
    private fun value() {
        if (scope[scopePos] == SCOPE_NONEMPTY_ARRAY) {
            writer.write(COMMA, 0,1)
        }
        else if (scope[scopePos] == SCOPE_DANGLING_NAME) {
            scope[scopePos] = SCOPE_NONEMPTY_OBJECT
            writer.write(COLON, 0,1)
        }
        else if (scope[scopePos] == SCOPE_EMPTY_ARRAY) {
            scope[scopePos] = SCOPE_NONEMPTY_ARRAY
        }
        else if (scope[scopePos] == SCOPE_EMPTY_DOCUMENT) {
            scope[scopePos] = SCOPE_NONEMPTY_DOCUMENT
        }
        else throw JsonExpectException()
    }

    private fun string(string: String) {
        writer.write(QUOTE, 0,1)
        // from marks the first character not yet written. Example: for the input a"b, i=1 flushes
        // a and sets from to 2, then writes the two-character escape, and the final block flushes
        // b.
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
                            writer.write(string, from, i - from)
                            from = i + 1
                        } else from++
                        val fmt = formatter ?: Formatter(writer, null)
                            .also { formatter = it }
                        fmt.format(null as Locale?, "\\u%04x", c.code)
                        // Formatter keeps I/O errors from its target to itself, so the error is
                        // fetched and rethrown here and the cached formatter is dropped.
                        fmt.ioException()?.let { formatter = null; throw it }
                    }

                    i++
                    continue
                }
            }
            // When nothing is pending, from just steps past the escaped character.
            if (from != i) {
                writer.write(string, from, i - from)
                from = i + 1
            } else from++
            writer.write(replace, 0, replace.size)
            i++
        }
        // Flushes the tail after the last escape, or the whole string if nothing needed escaping.
        if (from != i) {
            writer.write(string, from, i - from)
        }
        writer.write(QUOTE, 0, 1)
    }

    override fun reset(): JsonStreamWriter {
        // Returns to an empty document without touching the writer, so text already written stays
        // written and a closed writer stays closed.
        scopePos = 0
        scope[0] = SCOPE_EMPTY_DOCUMENT
        return this
    }
}
