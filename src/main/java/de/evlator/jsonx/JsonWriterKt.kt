@file:JvmName("JsonWriterKt")

package de.evlator.jsonx

import java.io.IOException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Write the @[JSONObject]s key/value mapping the given JsonWriter.
 *
 * @param value The object to write from, null writes a JSON null value.
 * @param typeSafe passed on to [JsonWriter.value] for boolean values.
 * @return JsonWriter value was written to.
 */
@Suppress("unused")
@Throws(IOException::class, JsonException::class)
fun JsonWriter.value(value: JSONObject?, typeSafe: Boolean = false): JsonWriter {
    if (null == value) {
        nullValue()
    } else {
        beginObject()
        for (key in value.keys()) {
            // Keys are written in the order keys() yields them. typeSafe is carried down into
            // nested containers.
            name(key).objectValue(value.opt(key), typeSafe)
        }

        endObject()
    }

    return this
}

/**
 * Write the @[JSONArray] content to the given JsonWriter.
 *
 * @param value The array to write from, null writes a JSON null value.
 * @param typeSafe passed on to [JsonWriter.value] for boolean values.
 * @return JsonWriter value was written to.
 */
@Suppress("unused")
@Throws(IOException::class, JsonException::class)
fun JsonWriter.value(value: org.json.JSONArray?, typeSafe: Boolean = false): JsonWriter {
    if (null == value) {
        nullValue()
    } else {
        beginArray()
        for (i in 0 until value.length()) {
            objectValue(value.opt(i), typeSafe)
        }

        endArray()
    }

    return this
}

/**
 * Write value determining its class to the given JsonWriter.
 *
 * @param obj The object to write from.
 * @param typeSafe passed on to [JsonWriter.value] for boolean values.
 */
@Throws(JsonException::class, IOException::class)
private fun JsonWriter.objectValue(obj: Any?, typeSafe: Boolean) {
    // JSONObject.NULL is tested first so that it is written as a JSON null instead of the text
    // "null".
    if (obj == null || obj == JSONObject.NULL) {
        nullValue()
    } else if (obj is JSONArray) {
        value(obj, typeSafe)
    } else if (obj is JSONObject) {
        value(obj, typeSafe)
    } else if (obj is Boolean) {
        value(obj, typeSafe)
    } else if (obj is Number) {
        val longValue = obj.toLong()
        // Whole numbers are written as long, others as double: 3.0 writes 3 and 2.5 writes 2.5.
        // NaN converts to 0, but 0.0 != NaN, so it stays double. 1e20 saturates to Long.MAX_VALUE
        // and also stays double.
        if (obj.toDouble() == longValue.toDouble()) {
            value(longValue)
        } else {
            value(obj.toDouble())
        }
    } else {
        // Anything else, strings included, is written as its toString.
        value(obj.toString())
    }
}
