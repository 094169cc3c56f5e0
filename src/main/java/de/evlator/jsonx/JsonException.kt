package de.evlator.jsonx

import java.io.IOException

/**
 * Base of the errors raised while reading or writing JSON.
 */
open class JsonException : IOException()

/**
 * The input is no well-formed JSON.
 */
class MalformedJsonException : JsonException()

/**
 * A token or call came where another was expected.
 */
class JsonExpectException : JsonException()

/**
 * The input ended.
 */
class JsonEOFException : JsonException()
