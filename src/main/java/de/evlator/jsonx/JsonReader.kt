/*
 * Reads one JSON document from a Reader token by token, and can also build whole arrays and
 * objects as org.json JSONArray and JSONObject values. Characters move from the reader into buf
 * through fillBuffer, and nextNonWhitespace, nextValue, nextString and nextNumber scan them
 * between pos and lim. peek picks which scanner to run from the state on top of the scope stack,
 * then caches the token it found in token, with the text in valStr and a boolean in valBool. The
 * consuming methods reset token to TOKEN_NONE, and only after that does the next peek read
 * further. The top-level value must be an array or an object, and input that ends cleanly after it
 * yields TOKEN_END_DOCUMENT.
 */
package de.evlator.jsonx

import android.util.Log
import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.io.Reader
import java.io.StringReader
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * bufferSize is the capacity of buf; strings and numbers longer than the unread space are
 * assembled across refills in a StringBuilder.
 */
class JsonReader(private val reader: Reader, bufferSize: Int = 4096) : Closeable {

    /**
     * Marks Int values that hold one of the TOKEN_ constants; with source retention it adds no
     * check at run time.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class JsonToken

    /**
     * Marks Int values that hold one of the SCOPE_ constants, again without any run-time check.
     */
    @Retention(AnnotationRetention.SOURCE)
    private annotation class Scope

    /**
     * Stack of nesting states, one entry per open container plus the document level at index 0;
     * entries above scopePos are leftovers and are never read.
     */
    private var scope = intArrayOf(SCOPE_EMPTY_DOCUMENT, 0, 0, 0)
    /**
     * Index of the current top of scope; closing a container only decrements it.
     */
    private var scopePos: Int = 0
    private val stringPool: StringPool = StringPool()
    /**
     * Text of the last name, string, number or boolean token; null for JSON null, for an empty
     * string without escapes, and for strings or numbers read while skipping.
     */
    private var valStr: String? = null
    private var valBool: Boolean = false
    private var buf: CharArray = CharArray(bufferSize)
    /**
     * Characters in buf from pos up to lim are read but not yet consumed; pos is the next one to
     * look at.
     */
    private var pos: Int = 0
    private var lim: Int = 0
    /**
     * Cached result of the last peek; TOKEN_NONE means the next peek must scan the input.
     */
    @JsonToken
    private var token: Int = TOKEN_NONE
    /**
     * While true, nextString and nextNumber validate their input but build no String, so skipValue
     * does not allocate text it drops.
     */
    private var skipping: Boolean = false

    /**
     * InputStreamReader without a charset uses the platform default, which on Android is UTF-8.
     */
    constructor(input: InputStream) : this(InputStreamReader(input))
    constructor(string: String) : this(StringReader(string))

    override fun close() {
        reader.close()
    }

    /**
     * Grows the stack by four slots when it is full: with size 4 and scopePos 3, a push makes
     * scopePos 4 and copies into an array of 8.
     */
    private fun push(@Scope newStartState: Int) {
        scopePos++
        if (scopePos == scope.size) scope = scope.copyOf(scopePos + 4)
        scope[scopePos] = newStartState
    }

    /**
     * Moves the unread tail to the front, then reads more after it. With pos 4090 and lim 4096,
     * the six unread chars go to 0..5, lim becomes 6, and up to 4090 chars are read. Reads that
     * return 0 are repeated until data or end of input arrives.
     */
    private fun fillBuffer(): Boolean {
        if (lim != pos) {
            lim -= pos
            System.arraycopy(buf, pos, buf, 0, lim)
        } else {
            lim = 0
        }
        pos = 0
        var total: Int
        do {
            total = reader.read(buf, lim, buf.size - lim)
            // End of input surfaces as JsonEOFException, which peek catches only after the
            // top-level value to report TOKEN_END_DOCUMENT.
            if (total < 0) throw JsonEOFException()
        } while (total <= 0)
        lim += total
        return true
    }

    /**
     * Returns the first char that is not tab, LF, CR or space, with pos already past it; callers
     * that only wanted to look ahead step pos back.
     */
    private fun nextNonWhitespace(): Char {
        do {
            if (pos >= lim && !fillBuffer()) throw MalformedJsonException()
            val p = buf[pos++]
            if (p != '\t' && p != '\n' && p != '\r' && p != ' ') return p
        } while (true)
    }

    @JsonToken
    fun peek(): Int {
        // A cached token is returned again without reading, so repeated peeks are cheap and
        // consistent.
        if (token != TOKEN_NONE) return token
        when (scope[scopePos]) {
            SCOPE_EMPTY_ARRAY -> return nextInArray(true)
            SCOPE_NONEMPTY_ARRAY -> return nextInArray(false)
            SCOPE_EMPTY_OBJECT -> return nextInObject(true)
            // A name and its ':' were read, so the value comes next; the state becomes
            // NONEMPTY_OBJECT first so the peek after the value expects ',' or '}'.
            SCOPE_DANGLING_NAME -> {
                scope[scopePos] = SCOPE_NONEMPTY_OBJECT
                return nextValue()
            }
            SCOPE_NONEMPTY_OBJECT -> return nextInObject(false)
            SCOPE_EMPTY_DOCUMENT -> {
                scope[scopePos] = SCOPE_NONEMPTY_DOCUMENT
                val t = nextValue()
                // A scalar at top level, such as the document 42, is rejected here.
                return if (t == TOKEN_BEGIN_ARRAY || t == TOKEN_BEGIN_OBJECT) t else throw MalformedJsonException()
            }
            SCOPE_NONEMPTY_DOCUMENT -> {
                // Only end of input is allowed after the top-level value: for "{}{}" nextValue
                // returns TOKEN_BEGIN_OBJECT and the next statement throws, while "{} " reaches
                // EOF and caches TOKEN_END_DOCUMENT for all later peeks.
                try { nextValue() } catch (e: JsonEOFException) { return TOKEN_END_DOCUMENT.apply { token = this } }
                throw MalformedJsonException()
            }
            SCOPE_CLOSED -> throw IOException()
            else -> throw MalformedJsonException()
        }
    }

    @JsonToken
    private fun nextValue(): Int {
        when (nextNonWhitespace()) {
            '[' -> {
                push(SCOPE_EMPTY_ARRAY)
                return TOKEN_BEGIN_ARRAY.apply { token = this }
            }
            '{' -> {
                push(SCOPE_EMPTY_OBJECT)
                return TOKEN_BEGIN_OBJECT.apply { token = this }
            }
            '"' -> {
                valStr = nextString()
                return TOKEN_STRING.apply { token = this }
            }
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '-' -> {
                // The first char belongs to the number, so it is put back for nextNumber to
                // validate.
                pos--
                valStr = nextNumber()
                return TOKEN_NUMBER.apply { token = this }
            }
            't' -> {
                // Only 't' was consumed; nextBoolean checks the remaining letters.
                nextBoolean(true)
                valBool = true
                valStr = "true"
                return TOKEN_BOOLEAN.apply { token = this }
            }
            'f' -> {
                nextBoolean(false)
                valBool = false
                valStr = "false"
                return TOKEN_BOOLEAN.apply { token = this }
            }
            'n' -> {
                nextNull()
                valStr = null
                return TOKEN_NULL.apply { token = this }
            }
            else -> throw MalformedJsonException()
        }
    }

    /**
     * nextValue has already consumed the first letter, so "rue" or "alse" is matched from pos; a
     * refill is tried until enough chars are buffered.
     */
    private fun nextBoolean(expect: Boolean) {
        if (expect) {
            if (pos + 3 > lim) do {
                if (!fillBuffer()) break
            } while (pos + 3 > lim)
            if (pos + 3 > lim) throw MalformedJsonException()
            if (buf[pos] != 'r' || buf[pos + 1] != 'u' || buf[pos + 2] != 'e') throw MalformedJsonException()
            pos += 3
        } else {
            if (pos + 4 > lim) do {
                if (!fillBuffer()) break
            } while (pos + 4 > lim)
            if (pos + 4 > lim) throw MalformedJsonException()
            if (buf[pos] != 'a' || buf[pos + 1] != 'l' || buf[pos + 2] != 's' || buf[pos + 3] != 'e') throw MalformedJsonException()
            pos += 4
        }
    }

    /**
     * Checks the "ull" after the 'n' nextValue consumed.
     */
    private fun nextNull() {
        if (pos + 3 > lim) do {
            if (!fillBuffer()) break
        } while (pos + 3 > lim)
        if (pos + 3 > lim) throw MalformedJsonException()
        if (buf[pos] != 'u' || buf[pos + 1] != 'l' || buf[pos + 2] != 'l') throw MalformedJsonException()
        pos += 3
        valStr = null
    }

    /**
     * Scans from pos to the first char that cannot belong to a number and leaves that char
     * unconsumed for nextInArray or nextInObject. For "-0.5e+3," the flags become 0x1, 0x3, 0xB,
     * 0x1B, 0x3B, 0x7B and 0xFB, and at ',' the final check passes because a mantissa digit and
     * all of 0xe0 are set.
     */
    @Throws(MalformedJsonException::class)
    private fun nextNumber(): String? {
        val mask = 0xff // (240 + 1 + 2 + 4 + 8)
        var numStart: Int
        var sb: StringBuilder? = null
        // flags: 0x1 leading '-', 0x2 zero, 0x4 other digit, 0x8 '.', 0x10 digit after '.',
        // 0x20 'e' or 'E', 0x40 sign or digit of the exponent, 0x80 digit of the exponent
        var numFlags = 0
        // Each pass scans the current buffer chunk; numStart marks where the chunk's part of the
        // number begins.
        while (true) {
            numStart = pos
            while (pos < lim) {
                when (buf[pos]) {
                    '+'            -> {
                        if (numFlags and 0x20 == 0 || numFlags and 0x40 != 0) throw MalformedJsonException() // '+' only directly after 'e' or 'E'
                        numFlags = numFlags or 0x40
                    }
                    'e', 'E'       -> {
                        if (numFlags and 0x20 != 0 || numFlags and 0x1e == 0) throw MalformedJsonException() // 'e' or 'E' only once and only after a digit
                        numFlags = numFlags or 0x20
                    }
                    '-'            -> {
                        if (numFlags and 0x20 != 0) { // '-' only at the start or directly after 'e' or 'E'
                            if (numFlags and 0x40 != 0) throw MalformedJsonException()
                            numFlags = numFlags or 0x40
                        }
                        else {
                            // Outside an exponent, '-' is allowed only before any other char, so
                            // "1-2" fails.
                            if (numFlags and mask != 0) throw MalformedJsonException()
                            numFlags = numFlags or 0x1
                        }
                    }
                    '.'            -> { // '.' only once and only after a digit
                        if (numFlags and 0x6 == 0 || numFlags and 0x8 != 0) throw MalformedJsonException()
                        numFlags = numFlags or 0x8
                    }
                    '0'            -> {
                        if (numFlags and 0x20 == 0) { // no second zero directly after a leading zero
                            // The flags are exactly "zero seen, no other digit, no '.'", so a
                            // second zero, as in "00", is rejected.
                            if (numFlags and 0xe == 0x02) throw MalformedJsonException()
                            numFlags = numFlags or 0x2
                        } else {
                            numFlags = numFlags or 0xc0
                        }
                    }
                    '1', '2', '3', '4',
                    '5', '6', '7', '8',
                    '9'            -> {
                        // In the exponent a digit sets 0x40 and 0x80, before '.' it sets both
                        // mantissa digit bits, and after '.' it marks a fraction digit.
                        numFlags = when {
                            numFlags and 0x20 != 0 -> numFlags or 0xc0
                            numFlags and 0x8 == 0 -> numFlags or 0x6
                            else -> numFlags or 0x10
                        }
                    }
                    else           -> {
                        // the number needs a digit and, after an 'e' or 'E', a digit of the exponent
                        if (numFlags and 0x6 == 0 || numFlags and 0x20 != 0 && numFlags and 0xe0 != 0xe0) throw MalformedJsonException()
                        // The number is validated even while skipping, but no text is built.
                        if (skipping) return null
                        if (sb != null) sb!!.append(buf, numStart, pos - numStart)
                        // A number that fits in one buffer chunk comes straight from the pool; one
                        // that spanned a refill is completed in sb.
                        return sb?.toString() ?: stringPool.get(buf, numStart, pos - numStart)
                    }
                }
                pos += 1
            }
            // Saves the chunk before refilling, because with pos equal to lim fillBuffer keeps
            // nothing of the current buffer.
            if (!skipping && pos > numStart) { if (sb == null) sb = StringBuilder(); sb!!.append(buf, numStart, pos - numStart) }
            fillBuffer()
        }
    }

    /** A number text with '.' or an exponent is read as a Double, any other as a whole number. */
    private fun isFloatingPoint(number: String) = '.' in number || 'e' in number || 'E' in number

    /**
     * Returns true when valStr is not number text by the same grammar nextNumber uses. Null and
     * any other char, including surrounding spaces, give true. For "1." the flags end as 0xE, and
     * 0x18 masked to 0x8 reports true; "-5" ends as 0x7 and gives false.
     */
    private fun isNaN(): Boolean {
        var numFlags = 0
        val mask = 0xff // (240 + 1 + 2 + 4 + 8)
        var index = 0
        val length = valStr?.length ?: return true
        while (index < length) {
            when (valStr!![index]) {
                '+'            -> {
                    if (numFlags and 0x20 == 0 || numFlags and 0x40 != 0) return true // '+' only directly after 'e' or 'E'
                    numFlags = numFlags or 0x40
                }
                'e', 'E'       -> {
                    if (numFlags and 0x20 != 0 || numFlags and 0x1e == 0) return true // 'e' or 'E' only once and only after a digit
                    numFlags = numFlags or 0x20
                }
                '-'            -> {
                    if (numFlags and 0x20 != 0) { // '-' only at the start or directly after 'e' or 'E'
                        if (numFlags and 0x40 != 0) return true
                        numFlags = numFlags or 0x40
                    } else if (numFlags and mask != 0) return true
                    else numFlags = numFlags or 0x1
                }
                '.'            -> { // '.' only once and only after a digit
                    if (numFlags and 0x6 == 0 || numFlags and 0x8 != 0) return true
                    numFlags = numFlags or 0x8
                }
                '0'            -> {
                    if (numFlags and 0x20 == 0) { // no second zero directly after a leading zero
                        if (numFlags and 0xe == 0x2) return true
                        // After '.', a zero counts as a fraction digit, so "0.0" passes the final
                        // check.
                        numFlags = numFlags or if (numFlags and 0x8 != 0) 0x10 else 0x2
                    } else {
                        numFlags = numFlags or 0xc0
                    }
                }
                '1', '2', '3', '4',
                '5', '6', '7', '8',
                '9'            -> {
                    numFlags = when {
                        numFlags and 0x20 != 0 -> numFlags or 0xc0
                        numFlags and 0x8 == 0 -> numFlags or 0x6
                        else -> numFlags or 0x10
                    }
                }
                else -> return true
            }
            index++
        }
        // a digit is needed, a '.' needs a following digit and an 'e' or 'E' a digit of the exponent
        return numFlags and 0x6 == 0 || numFlags and 0x18 == 0x8 || numFlags and 0x20 != 0 && numFlags and 0xe0 != 0xe0
    }

    /**
     * With start true nothing has been read in this array yet, so no ',' is expected; otherwise
     * each element must follow a ',' or the array must close.
     */
    @JsonToken
    private fun nextInArray(start: Boolean): Int {
        if (start) {
            if (nextNonWhitespace() == ']') {
                scopePos--
                return TOKEN_END_ARRAY.apply { token = this }
            }
            // The char was the start of the first element, so it is put back for nextValue.
            pos--
        } else when (nextNonWhitespace()) {
            ',' -> Unit
            ']' -> {
                scopePos--
                return TOKEN_END_ARRAY.apply { token = this }
            }
            else -> throw MalformedJsonException()
        }
        // Marking the array non-empty before the element is read makes the next call require a ','
        // or ']'.
        scope[scopePos] = SCOPE_NONEMPTY_ARRAY
        return nextValue()
    }

    /**
     * Reads the separator, the quoted name and the ':' in one step and leaves the value to the
     * next peek through SCOPE_DANGLING_NAME; the name goes to valStr.
     */
    @JsonToken
    private fun nextInObject(start: Boolean): Int {
        if (start) {
            if (nextNonWhitespace() == '}') {
                --scopePos
                return TOKEN_END_OBJECT.apply { token = this }
            }
            pos--
        } else when (nextNonWhitespace()) {
            ',' -> Unit
            '}' -> {
                --scopePos
                return TOKEN_END_OBJECT.apply { token = this }
            }
            else -> throw MalformedJsonException()
        }
        if (nextNonWhitespace() != '"') throw MalformedJsonException()
        valStr = nextString()
        if (nextNonWhitespace() != ':') throw MalformedJsonException()
        scope[scopePos] = SCOPE_DANGLING_NAME
        return TOKEN_NAME.apply { token = this }
    }

    // an empty string without escapes yields null
    @Throws(MalformedJsonException::class)
    private fun nextString(): String? {
        // Skipping scans to the closing quote; escapes go through readEscapeCharacter so that an
        // escaped quote does not end the string.
        if (skipping) {
            do {
                if (pos >= lim) if (!fillBuffer()) throw MalformedJsonException()
                when (buf[pos++]) {
                    '"'  -> return null
                    '\\' -> readEscapeCharacter()
                }
            } while (true)
        }
        var sb: StringBuilder? = null
        do {
            // strPos is the start of the current run of plain chars not yet copied anywhere.
            var strPos = pos
            while (pos < lim) {
                when (buf[pos++]) {
                    '"'  -> { if (sb != null) { sb.append(buf, strPos, pos - strPos - 1); sb.toString()?.let { return it } }; return if (pos - strPos - 1 != 0) stringPool.get(buf, strPos, pos - strPos - 1) else null }
                    '\\' -> {
                        // The builder appears only at the first backslash, so strings without
                        // escapes are never copied into one.
                        if (sb == null) sb = StringBuilder(pos - strPos)
                        sb.append(buf, strPos, pos - strPos - 1)
                        sb.append(readEscapeCharacter())
                        // The escape has been appended, so the next plain run starts after it.
                        strPos = pos
                    }
                }
            }
            // The unfinished run is saved before fillBuffer discards the consumed buffer.
            if (pos > strPos) { if (sb == null) sb = StringBuilder(); sb.append(buf, strPos, pos - strPos) }
        } while (fillBuffer())
        throw MalformedJsonException()
    }

    @Throws(MalformedJsonException::class)
    private fun readEscapeCharacter(): Char {
        if (pos == lim && !fillBuffer()) throw MalformedJsonException()
        val result = buf[pos++]
        when (result) {
            'u' -> {
                // All four digits must be buffered before they are checked.
                if (pos + 4 > lim) do {
                    if (!fillBuffer()) break
                } while (pos + 4 > lim)
                if (pos + 4 > lim) throw MalformedJsonException()
                val c1: Char = buf[pos++]
                if (c1 !in '0'..'9' && c1 !in 'a'..'f' && c1 !in 'A'..'F') throw MalformedJsonException()
                val c2: Char = buf[pos++]
                if (c2 !in '0'..'9' && c2 !in 'a'..'f' && c2 !in 'A'..'F') throw MalformedJsonException()
                val c3: Char = buf[pos++]
                if (c3 !in '0'..'9' && c3 !in 'a'..'f' && c3 !in 'A'..'F') throw MalformedJsonException()
                val c4: Char = buf[pos++]
                if (c4 !in '0'..'9' && c4 !in 'a'..'f' && c4 !in 'A'..'F') throw MalformedJsonException()
                return stringPool.get(buf, pos - 4, 4).toInt(16).toChar()
            }
            't' -> return '\t'
            'b' -> return '\b'
            'n' -> return '\n'
            'r' -> return '\r'
            'f' -> return '\u000C'
            else -> return result
        }
    }

    /**
     * Arrays and objects are read completely into JSONArray or JSONObject. A number containing '.'
     * or an exponent becomes a Double, otherwise a Long.
     */
    fun get(): Any? = when (peek()) {
        TOKEN_BEGIN_ARRAY -> getJSONArray()
        TOKEN_BEGIN_OBJECT -> getJSONObject()
        // A JSON null gives null; the token is cleared like any consumed scalar.
        TOKEN_NULL -> null.apply { token = TOKEN_NONE }
        // A whole number outside the Long range makes toLong throw NumberFormatException, which
        // get passes on to its caller.
        TOKEN_NUMBER -> valStr!!.let { if (isFloatingPoint(it)) it.toDouble() else it.toLong() }.apply { token = TOKEN_NONE }
        TOKEN_STRING -> valStr.apply { token = TOKEN_NONE }
        TOKEN_BOOLEAN -> valBool.apply { token = TOKEN_NONE }
        else -> throw JsonExpectException()
    }

    /**
     * Any other value, nested ones included, is skipped whole. At the end of a container skipValue
     * throws MalformedJsonException.
     */
    fun optBeginObject(): Boolean = if (peek() == TOKEN_BEGIN_OBJECT) true.apply { token = TOKEN_NONE } else { skipValue(); false }

    fun beginObject() { if (peek() != TOKEN_BEGIN_OBJECT) throw JsonExpectException(); token = TOKEN_NONE }

    /**
     * A missing close raises MalformedJsonException rather than JsonExpectException.
     */
    fun endObject() { if (peek() != TOKEN_END_OBJECT) throw MalformedJsonException(); token = TOKEN_NONE }

    fun optBeginArray(): Boolean = if (peek() == TOKEN_BEGIN_ARRAY) true.apply { token = TOKEN_NONE } else { skipValue(); false }

    fun beginArray() { if (peek() != TOKEN_BEGIN_ARRAY) throw JsonExpectException(); token = TOKEN_NONE }

    fun endArray() { if (peek() != TOKEN_END_ARRAY) throw MalformedJsonException(); token = TOKEN_NONE }

    /**
     * A number containing '.' or an exponent goes through Double and is truncated, so "2.9"
     * gives 2. One outside the Int range, such as "3000000000", fails to parse and gives
     * defaultValue after a log warning. A string is parsed the same way only when isNaN accepts
     * it. Booleans and null give defaultValue; arrays and objects are skipped and give
     * defaultValue.
     */
    fun optInt(defaultValue: Int = 0): Int = when (peek()) {
        // Double.toInt truncates toward zero and clamps, so "-2.9" gives -2 and "3e9" gives
        // 2147483647, while the whole number 3000000000 gives defaultValue.
        TOKEN_NUMBER -> try { valStr?.let { if (isFloatingPoint(it)) it.toDouble().toInt() else it.toInt(10) } ?: defaultValue } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); defaultValue }.apply { token = TOKEN_NONE }
        TOKEN_STRING -> token.let { if (isNaN()) defaultValue else { token = TOKEN_NONE; try { valStr?.let { if (isFloatingPoint(it)) it.toDouble().toInt() else it.toInt(10) } ?: defaultValue } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); defaultValue } } }.apply { token = TOKEN_NONE }
        TOKEN_BOOLEAN -> defaultValue.apply { token = TOKEN_NONE }
        TOKEN_NULL -> defaultValue.apply { token = TOKEN_NONE }
        TOKEN_END_ARRAY,
        TOKEN_END_DOCUMENT,
        TOKEN_END_OBJECT,
        TOKEN_NAME,
        TOKEN_NONE -> throw MalformedJsonException()
        else       -> { skipValue(); defaultValue }
    }

    /**
     * As optInt with Long: "1e19" clamps to 9223372036854775807 through Double, while the whole
     * number 9223372036854775808 fails toLong and gives defaultValue.
     */
    fun optLong(defaultValue: Long = 0): Long = when (peek()) {
        TOKEN_NUMBER -> try { valStr?.let { if (isFloatingPoint(it)) it.toDouble().toLong() else it.toLong(10) } ?: defaultValue } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); defaultValue }.apply { token = TOKEN_NONE }
        TOKEN_STRING -> token.let { if (isNaN()) defaultValue else { token = TOKEN_NONE; try { valStr?.let { if (isFloatingPoint(it)) it.toDouble().toLong() else it.toLong(10) } ?: defaultValue } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); defaultValue } } }.apply { token = TOKEN_NONE }
        TOKEN_BOOLEAN -> defaultValue.apply { token = TOKEN_NONE }
        TOKEN_NULL -> defaultValue.apply { token = TOKEN_NONE }
        TOKEN_END_ARRAY,
        TOKEN_END_DOCUMENT,
        TOKEN_END_OBJECT,
        TOKEN_NAME,
        TOKEN_NONE -> throw MalformedJsonException()
        else       -> { skipValue(); defaultValue }
    }

    /**
     * Number text always parses as a Double; "1e400" gives Infinity. A string such as " 1.5" with
     * a space, or "1.", fails isNaN and gives defaultValue.
     */
    fun optDouble(defaultValue: Double = .0): Double = when (peek()) {
        TOKEN_NUMBER -> try { valStr?.toDouble() ?: defaultValue } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); defaultValue }.apply { token = TOKEN_NONE }
        TOKEN_STRING -> token.let { if (isNaN()) defaultValue else { token = TOKEN_NONE; try { valStr?.toDouble() ?: defaultValue } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); defaultValue } } }.apply { token = TOKEN_NONE }
        TOKEN_BOOLEAN -> defaultValue.apply { token = TOKEN_NONE }
        TOKEN_NULL -> defaultValue.apply { token = TOKEN_NONE }
        TOKEN_END_ARRAY,
        TOKEN_END_DOCUMENT,
        TOKEN_END_OBJECT,
        TOKEN_NAME,
        TOKEN_NONE -> throw MalformedJsonException()
        else       -> { skipValue(); defaultValue }
    }

    /**
     * Float overflows sooner than Double, so "1e39" gives Float Infinity.
     */
    fun optFloat(defaultValue: Float = .0f): Float = when (peek()) {
        TOKEN_NUMBER -> try { valStr?.toFloat() ?: defaultValue } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); defaultValue }.apply { token = TOKEN_NONE }
        TOKEN_STRING -> token.let { if (isNaN()) defaultValue else { token = TOKEN_NONE; try { valStr?.toFloat() ?: defaultValue } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); defaultValue } } }.apply { token = TOKEN_NONE }
        TOKEN_BOOLEAN -> defaultValue.apply { token = TOKEN_NONE }
        TOKEN_NULL -> defaultValue.apply { token = TOKEN_NONE }
        TOKEN_END_ARRAY,
        TOKEN_END_DOCUMENT,
        TOKEN_END_OBJECT,
        TOKEN_NAME,
        TOKEN_NONE -> throw MalformedJsonException()
        else       -> { skipValue(); defaultValue }
    }

    /**
     * A number is false only when its text is exactly "0", so "0.0" and "-0" give true. A string
     * is false only for "false" or "0"; any other string, including an empty one (valStr null), is
     * true.
     */
    fun optBoolean(defaultValue: Boolean = false): Boolean =
            when (peek()) {
                TOKEN_BOOLEAN -> valBool.apply { token = TOKEN_NONE }
                TOKEN_NUMBER -> "0" != valStr.apply { token = TOKEN_NONE }
                TOKEN_STRING -> when (valStr) { "true" -> true; "false" -> false; "0" -> false; else -> true }.apply { token = TOKEN_NONE }
                TOKEN_NULL -> defaultValue.apply { token = TOKEN_NONE }
                TOKEN_END_ARRAY,
                TOKEN_END_DOCUMENT,
                TOKEN_END_OBJECT,
                TOKEN_NAME,
                TOKEN_NONE -> throw MalformedJsonException()
                else -> { skipValue(); defaultValue }
            }

    /**
     * Scalars give their literal text, so true gives "true" and 1.50 gives "1.50"; JSON null and
     * an empty string give null rather than defaultValue.
     */
    fun optString(defaultValue: String? = null): String? = when (peek()) {
        TOKEN_STRING,
        TOKEN_BOOLEAN,
        TOKEN_NUMBER,
        TOKEN_NULL -> valStr.apply { token = TOKEN_NONE }
        TOKEN_END_ARRAY,
        TOKEN_END_DOCUMENT,
        TOKEN_END_OBJECT,
        TOKEN_NAME,
        TOKEN_NONE -> throw MalformedJsonException()
        else -> { skipValue(); defaultValue }
    }

    /**
     * An empty name reaches valStr as null and is returned as "".
     */
    fun nextName(): String {
        if (peek() != TOKEN_NAME) throw JsonExpectException()
        token = TOKEN_NONE
        return valStr ?: ""
    }

    /**
     * count is the depth of open containers inside the value being skipped, and the loop ends when
     * it returns to 0. For [1,{"a":2}] it goes 1, 1, 2, 2 on the name, 2, 1 and 0; a scalar leaves
     * it at 0 after one pass.
     */
    @Throws(IOException::class)
    fun skipValue() {
        skipping = true
        try {
            // There must be a value to skip; at ']', '}' or the end of the document this throws.
            if (!hasNext() || token == TOKEN_END_DOCUMENT) throw MalformedJsonException()
            var count = 0
            do {
                when (peek()) {
                    TOKEN_BEGIN_ARRAY, TOKEN_BEGIN_OBJECT -> count++
                    TOKEN_END_ARRAY, TOKEN_END_OBJECT -> count--
                }
                // Clearing each token makes the next peek advance past it.
                token = TOKEN_NONE
            } while (count != 0)
        } finally {
            // Restored even when the skip throws, so later reads build text again.
            skipping = false
        }
    }

    /**
     * Peeks without consuming; false only when a container is closing, so names, values and
     * TOKEN_END_DOCUMENT give true.
     */
    fun hasNext(): Boolean {
        val t = peek()
        return t != TOKEN_END_OBJECT && token != TOKEN_END_ARRAY
    }

    /**
     * Returns null after skipping the value when it is not an object. Nested members are read with
     * the opt variants, so a malformed nested value still throws.
     */
    fun optJSONObject(): JSONObject? {
        if (!optBeginObject()) return null
        val result = JSONObject()
        while (hasNext()) {
            val key = nextName()
            // nextValue is called directly instead of peek, so the top scope stays
            // SCOPE_DANGLING_NAME; a nested '[' or '{' is pushed and cached for the optJSONArray
            // or optJSONObject call below.
            val value: Any? = when (nextValue()) {
                TOKEN_BEGIN_ARRAY -> optJSONArray()
                TOKEN_BEGIN_OBJECT -> optJSONObject()
                TOKEN_NULL -> null.apply { token = TOKEN_NONE }
                TOKEN_BOOLEAN -> valBool.apply { token = TOKEN_NONE }
                // A number without '.' or an exponent that does not parse as a Long, such as
                // 99999999999999999999, is logged and stored as 0.
                TOKEN_NUMBER ->(valStr?.let { try { if (isFloatingPoint(it)) it.toDouble() else it.toLong(10) } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); 0 } } ?: 0).apply { token = TOKEN_NONE }
                TOKEN_STRING -> valStr.apply { token = TOKEN_NONE }
                TOKEN_NONE,
                TOKEN_END_OBJECT,
                TOKEN_END_ARRAY,
                TOKEN_NAME,
                TOKEN_END_DOCUMENT -> throw MalformedJsonException()
                else -> throw MalformedJsonException()
            }
            // JSONObject.put with a null value removes the key, so null members are absent. A
            // non-finite Double, such as from 1e400, makes put throw JSONException, and the member
            // is logged and dropped.
            try { result.put(key, value) } catch (e: JSONException) { Log.w("JsonReader", e.message ?: "", e) }
            // Without this reset the next peek would still see SCOPE_DANGLING_NAME and read a
            // value where ',' or '}' belongs.
            scope[scopePos] = SCOPE_NONEMPTY_OBJECT
        }
        endObject()
        return result
    }

    /**
     * Same member loop as optJSONObject, but a value that is not an object throws
     * JsonExpectException, and nested values use the strict get variants.
     */
    fun getJSONObject(): JSONObject {
        beginObject()
        val result = JSONObject()
        while (hasNext()) {
            val key = nextName()
            val value: Any? = when (nextValue()) {
                TOKEN_BEGIN_ARRAY -> getJSONArray()
                TOKEN_BEGIN_OBJECT -> getJSONObject()
                TOKEN_NULL -> null.apply { token = TOKEN_NONE }
                TOKEN_BOOLEAN -> valBool.apply { token = TOKEN_NONE }
                TOKEN_NUMBER ->(valStr?.let { try { if (isFloatingPoint(it)) it.toDouble() else it.toLong(10) } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); 0 } } ?: 0).apply { token = TOKEN_NONE }
                TOKEN_STRING -> valStr.apply { token = TOKEN_NONE }
                TOKEN_NONE,
                TOKEN_END_OBJECT,
                TOKEN_END_ARRAY,
                TOKEN_NAME,
                TOKEN_END_DOCUMENT -> throw MalformedJsonException()
                else -> throw MalformedJsonException()
            }
            try { result.put(key, value) } catch (e: JSONException) { Log.w("JsonReader", e.message ?: "", e) }
            scope[scopePos] = SCOPE_NONEMPTY_OBJECT
        }
        endObject()
        return result
    }

    /**
     * Returns null after skipping the value when it is not an array. Elements are read through the
     * token peek cached in hasNext, so nextInArray has already marked the array non-empty.
     */
    fun optJSONArray(): JSONArray? {
        if (!optBeginArray()) return null
        val result = JSONArray()
        while (hasNext()) {
            when (peek()) {
                TOKEN_BEGIN_ARRAY -> result.put(optJSONArray())
                TOKEN_BEGIN_OBJECT -> result.put(optJSONObject())
                TOKEN_NULL -> { result.put(null); token = TOKEN_NONE }
                TOKEN_BOOLEAN -> { result.put(valBool); token = TOKEN_NONE }
                // A whole number outside the Long range is logged and appended as 0; decimal or
                // exponent text becomes a Double.
                TOKEN_NUMBER -> { valStr?.let { try { if (isFloatingPoint(it)) result.put(it.toDouble()) else result.put(it.toLong(10)) } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); result.put(0) } } ?:result.put(0); token = TOKEN_NONE }
                TOKEN_STRING -> { result.put(valStr); token = TOKEN_NONE }
                TOKEN_NONE,
                TOKEN_END_OBJECT,
                TOKEN_NAME,
                TOKEN_END_DOCUMENT -> throw MalformedJsonException()
                TOKEN_END_ARRAY -> scopePos--
                else -> throw MalformedJsonException()
            }
            // Leaves this level's state as SCOPE_NONEMPTY_ARRAY after the element, including after
            // a nested container has popped back to it.
            scope[scopePos] = SCOPE_NONEMPTY_ARRAY
        }
        endArray()
        return result
    }

    /**
     * Strict counterpart of optJSONArray: a non-array throws JsonExpectException, and nested
     * containers use the get variants.
     */
    fun getJSONArray(): JSONArray {
        beginArray()
        val result = JSONArray()
        while (hasNext()) {
            when (peek()) {
                TOKEN_BEGIN_ARRAY -> result.put(getJSONArray())
                TOKEN_BEGIN_OBJECT -> result.put(getJSONObject())
                TOKEN_NULL -> { result.put(null); token = TOKEN_NONE }
                TOKEN_BOOLEAN -> { result.put(valBool); token = TOKEN_NONE }
                TOKEN_NUMBER -> { valStr?.let { try { if (isFloatingPoint(it)) result.put(it.toDouble()) else result.put(it.toLong(10)) } catch (e: NumberFormatException) { Log.w("JsonReader", e.message ?: "", e); result.put(0) } } ?:result.put(0); token = TOKEN_NONE }
                TOKEN_STRING -> { result.put(valStr); token = TOKEN_NONE }
                TOKEN_NONE,
                TOKEN_END_OBJECT,
                TOKEN_NAME,
                TOKEN_END_DOCUMENT -> throw MalformedJsonException()
                TOKEN_END_ARRAY -> scopePos--
                else -> throw MalformedJsonException()
            }
            scope[scopePos] = SCOPE_NONEMPTY_ARRAY
        }
        endArray()
        return result
    }

    /**
     * Shows only the characters now in buf, consumed ones included, not the whole input.
     */
    override fun toString(): String = String(buf, 0, lim)

    companion object {
        // Public token codes returned by peek; their values only need to differ from each other
        // and from TOKEN_NONE.
        const val TOKEN_BEGIN_ARRAY = 1
        const val TOKEN_BEGIN_OBJECT = 2
        const val TOKEN_BOOLEAN = 3
        const val TOKEN_END_ARRAY = 4
        const val TOKEN_END_DOCUMENT = 5
        const val TOKEN_END_OBJECT = 6
        const val TOKEN_NAME = 7
        const val TOKEN_NULL = 8
        const val TOKEN_NUMBER = 9
        const val TOKEN_STRING = 10
        // Zero marks an empty token cache.
        private const val TOKEN_NONE = 0

        // States kept on the scope stack; the EMPTY and NONEMPTY pairs decide whether a ',' must
        // come before the next element.
        private const val SCOPE_CLOSED = 1
        private const val SCOPE_DANGLING_NAME = 2
        private const val SCOPE_EMPTY_ARRAY = 3
        private const val SCOPE_EMPTY_DOCUMENT = 4
        private const val SCOPE_EMPTY_OBJECT = 5
        private const val SCOPE_NONEMPTY_ARRAY = 6
        private const val SCOPE_NONEMPTY_DOCUMENT = 7
        private const val SCOPE_NONEMPTY_OBJECT = 8

        // Each helper parses one string with a new reader and closes it through use, also when
        // parsing throws.
        fun optJSONObject(string: String): JSONObject? = JsonReader(string).use { it.optJSONObject() }

        fun getJSONObject(string: String): JSONObject = JsonReader(string).use { it.getJSONObject() }

        fun optJSONArray(string: String): JSONArray? = JsonReader(string).use { it.optJSONArray() }

        fun getJSONArray(string: String): JSONArray = JsonReader(string).use { it.getJSONArray() }
    }
}
