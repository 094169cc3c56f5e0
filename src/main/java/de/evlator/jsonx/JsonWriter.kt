package de.evlator.jsonx

import java.io.IOException

/**
 * Serializes a single JsonObject (consisting of JSONObject, JSONArray and contained values) to a JSON String.
 */
@Suppress("unused")
interface JsonWriter {
    /**
     * Begins encoding a new array. [.endArray] must be called to close this array again.
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun beginArray(): JsonWriter

    /**
     * Ends the current 'beginArray' block. [.beginArray] must be called to open an array.
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun endArray(): JsonWriter

    /**
     * Begins encoding a new object. [.endObject] must be called to close the object.
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun beginObject(): JsonWriter

    /**
     * Ends the current 'beginObject' block. [.beginObject] must be called to open an object.
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun endObject(): JsonWriter

    /**
     * To be called to mark the next [.value] as @param name.
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun name(name: String): JsonWriter

    /**
     * To be called to write a @[String] value the previously given name.
     * @param value Content of the new JSONObject
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun value(value: String?): JsonWriter

    /**
     * To be called to write a @[Int] value the previously given name.
     * @param value Content of the new JSONObject
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun value(value: Int): JsonWriter

    /**
     * To be called to write a @[Long] value the previously given name.
     * @param value Content of the new JSONObject
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun value(value: Long): JsonWriter

    /**
     * To be called to write a @[Float] value the previously given name.
     * @param value Content of the new JSONObject
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun value(value: Float): JsonWriter

    /**
     * To be called to write a @[Double] value the previously given name.
     * @param value Content of the new JSONObject
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun value(value: Double): JsonWriter

    /**
     * To be called to write a @[Boolean] value the previously given name.
     * @param value Content of the new JSONObject
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun value(value: Boolean): JsonWriter = value(value, false)

    /**
     * To be called to write a @[Boolean] value the previously given name.
     * @param value Content of the new JSONObject
     * @param typeSafe whether the value is to be written type-safe.
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun value(value: Boolean, typeSafe: Boolean): JsonWriter

    /**
     * To be called to write a JSON null value the previously given name.
     * @return this writer, for chaining.
     */
    @Throws(IOException::class, JsonException::class)
    fun nullValue(): JsonWriter

    /**
     * Resets this writer.
     * @return this writer, for chaining.
     */
    fun reset(): JsonWriter
}
