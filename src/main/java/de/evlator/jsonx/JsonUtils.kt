package de.evlator.jsonx

import java.math.BigDecimal

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Holds only static helpers. The private constructor keeps the class from being instantiated from
 * outside.
 */
@Suppress("unused", "MemberVisibilityCanBePrivate")
class JsonUtils private constructor() {
    companion object {
        /**
         * Compare two JSON objects and all of their contained elements.
         * @param obj1 First object to compare or null.
         * @param obj2 Second object to compare or null.
         * @return True, if both parameters are either nulls, JSONObject.NULL or equally JSONObject, JSONArray or String, Number, Boolean instances.
         */
        @JvmStatic
        fun equals(obj1: Any?, obj2: Any?): Boolean {
            // Covers both null, the same instance, and any pair that equals() already accepts.
            // Integer 1 against Long 1 fails here and in every later branch, so the two compare
            // unequal.
            return if (obj1 == obj2) {
                true
            } else if ((obj1 == JSONObject.NULL && obj2 == null) || (obj1 == null && obj2 == JSONObject.NULL)) {
                true
            } else if (obj1 == null || obj2 == null) {
                // antagonistic case null || NULL
                false
            } else if (obj1 is JSONObject && obj2 is JSONObject) {
                val j1: JSONObject = obj1
                val j2: JSONObject = obj2
                // Sizes must match first. Keys are then walked from j1 only, and a key absent from
                // j2 makes them unequal.
                if (j1.length() == j2.length()) {
                    for (key in j1.keys()) {
                        if (!j2.has(key) || !equals(j1.opt(key), j2.opt(key))) {
                            return false
                        }
                    }
                    true
                } else {
                    false
                }
            } else if (obj1 is JSONArray && obj2 is JSONArray) {
                val j1: JSONArray = obj1
                val j2: JSONArray = obj2
                // Element order matters, so [1,2] and [2,1] compare unequal.
                if (j1.length() == j2.length()) {
                    var i = 0
                    val e: Int = j1.length()
                    while (i < e) {
                        if (!equals(j1.opt(i), j2.opt(i))) {
                            return false
                        }
                        i++
                    }
                    true
                } else {
                    false
                }
            } else {
                // unknown case obj1, obj2
                false
            }
        }

        /**
         * Return the value mapped by the given index, or defaultValue if there is no such mapping or the value can't be converted to a boolean.
         * @param array JSONArray to query.
         * @param index Where to fetch the element at from.
         * @param defaultValue The default value to return if the value at mapping is no valid boolean convertible.
         * @return The value at index if available, defaultValue otherwise.
         */
        @JvmStatic
        fun optBoolean(array: JSONArray, index: Int, defaultValue: Boolean = false): Boolean {
            // opt gives null for an index outside the array, so that case also returns
            // defaultValue.
            val obj = array.opt(index)
            if (obj == null || obj == JSONObject.NULL) {
                return defaultValue
            }

            if (obj is Boolean) {
                return obj
            }

            if (obj is Number) {
                return obj.toDouble() != 0.0
            }

            if (obj is String) {
                val s = obj as String
                // The word checks ignore case, so "TRUE" and "Yes" both give true.
                if ("true".equals(s, ignoreCase = true) || "yes".equals(s, ignoreCase = true)) {
                    return true
                }

                // Among digit strings only the exact "0" maps to false. "00" or "12" falls through
                // to true below.
                if ("false".equals(s, ignoreCase = true) || "no".equals(s, ignoreCase = true) || "0" == s) {
                    return false
                }

                // Any other string, such as "maybe" or "-1", keeps defaultValue.
                if (s.isNotEmpty() && android.text.TextUtils.isDigitsOnly(s)) {
                    return true
                }
            }

            return defaultValue
        }

        /**
         * Return the value mapped by the given key, or defaultValue if there is no such key or the value can't be converted to a boolean.
         * @param obj JSONObject to query.
         * @param key Where to fetch the element at from.
         * @param defaultValue The default value to return if the value at key is no valid boolean convertible.
         * @return The value at key if available, defaultValue otherwise.
         */
        @JvmStatic
        fun optBoolean(obj: JSONObject, key: String, defaultValue: Boolean = false): Boolean {
            // A missing key skips every conversion and yields defaultValue.
            if (obj.has(key)) {
                val value = obj.opt(key)
                if (value == null || value == JSONObject.NULL) {
                    return defaultValue
                }

                if (value is Boolean) {
                    return value
                }

                if (value is Number) {
                    return value.toDouble() != 0.0
                }

                if (value is String) {
                    val s = value as String
                    if ("true".equals(s, ignoreCase = true) || "yes".equals(s, ignoreCase = true)) {
                        return true
                    }

                    if ("false".equals(s, ignoreCase = true) || "no".equals(s, ignoreCase = true) || "0" == s) {
                        return false
                    }

                    if (s.isNotEmpty() && android.text.TextUtils.isDigitsOnly(s)) {
                        return true
                    }
                }

                // fallback to converting toString and to bigDecimal
                try {
                    // Only strings matching none of the words, plus nested objects and arrays,
                    // reach this point. The fraction is dropped before the zero test, so "0.5"
                    // gives false while "-1" and "1e3" give true. Non-numeric text keeps
                    // defaultValue.
                    val n: BigDecimal? = value.toString().toBigDecimalOrNull()
                    if (n != null) {
                        return n.toLong() != 0L
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
            }

            return defaultValue
        }

        /**
         * Returns the value mapped by the given index, or a value converted to boolean if possible.
         * @param array JSONArray to query.
         * @param index Where to fetch the element at from.
         * @return The value at index if available and convertible to boolean, false if there is no value.
         * @throws IndexOutOfBoundsException if index is not below the array's length.
         * @throws JSONException if the value can't be converted.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getBoolean(array: JSONArray, index: Int): Boolean {
            // An index at or past the end throws before any lookup, instead of reading as absent.
            if (array.length() <= index) {
                throw IndexOutOfBoundsException()
            }

            val obj = array.opt(index)
            if (obj == null) {
                return false // no value -> false
            }

            if (obj == JSONObject.NULL) {
                return false // null value -> false
            }

            if (obj is Boolean) {
                return obj
            }

            if (obj is Number) {
                return obj.toDouble() != 0.0
            }

            if (obj is String) {
                val s = obj as String
                if ("true".equals(s, ignoreCase = true) || "yes".equals(s, ignoreCase = true)) {
                    return true
                }

                if ("false".equals(s, ignoreCase = true) || "no".equals(s, ignoreCase = true) || "0" == s) {
                    return false
                }

                if (s.isNotEmpty() && android.text.TextUtils.isDigitsOnly(s)) {
                    return true
                }
            }

            // Nested objects and arrays and unrecognised strings such as "maybe" end here. Unlike
            // optBoolean, there is no default to fall back on.
            throw JSONException("value is not convertible")
        }

        /**
         * Returns the value mapped by the given key, or a value converted to boolean if possible.
         * @param obj JSONObject to query.
         * @param key Where to fetch the element at from.
         * @return The value at key if available and convertible to boolean.
         * @throws JSONException if the object doesn't have an value at the given key or the value can't be converted.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getBoolean(obj: JSONObject, key: String): Boolean {
            // get throws JSONException for a missing key, so absence is never reported as false
            // here.
            val value = obj.get(key)
            if (value == null) {
                return false // no value -> false
            }

            if (value is Boolean) {
                return value
            }

            if (value is Number) {
                return value.toDouble() != 0.0
            }

            if (value is String) {
                val s = value as String
                // Only "true", "false" (any case), "0" and digit strings are accepted. "yes" and
                // "no" fall through to the exception.
                if ("true".equals(s, ignoreCase = true)) {
                    return true
                }

                if ("false".equals(s, ignoreCase = true) || "0" == s) {
                    return false
                }

                if (s.isNotEmpty() && android.text.TextUtils.isDigitsOnly(s)) {
                    return true
                }
            }

            throw JSONException("value is not convertible")
        }

        /**
         * Return the string form of the value mapped at given index. Throws an exception if the mapping is not available.
         * @param array JSONArray to query.
         * @param index Where to fetch the value at from.
         * @return Interned string form of the value at given index.
         * @throws IndexOutOfBoundsException
         * @throws JSONException If there is no mapping at index.
         * @throws JSONException If the value mapped by index is null.
         * @throws JSONException If the value mapped by index is an empty String.
         */
        @JvmStatic
        @Throws(IndexOutOfBoundsException::class, JSONException::class)
        fun getString(array: JSONArray, index: Int): String {
            // An index at or past the end throws before any lookup.
            if (array.length() <= index) {
                throw IndexOutOfBoundsException()
            }

            val obj = array.opt(index)
            // This is checked before toString because JSONObject.NULL renders as the text "null",
            // which would otherwise come back as a value.
            if (obj == null || obj == JSONObject.NULL) {
                throw JSONException("null value for index $index")
            }

            // Non-string values come back in their JSON text form. For example, 5 gives "5" and a
            // nested array gives its serialized JSON.
            val s = obj.toString()
            if (s.isEmpty()) {
                throw JSONException("empty value for index $index")
            }

            // Interning makes repeated values share one instance, so equal results are also the
            // same reference.
            return s.intern()
        }

        /**
         * Return the string form of the value mapped at given key. Throws an exception if the mapping is not available.
         * @param obj JSONObject to query.
         * @param key Where to fetch the value at from.
         * @return Interned string form of the value at given key.
         * @throws JSONException If there is no mapping at key.
         * @throws JSONException If the value mapped by key is null.
         * @throws JSONException If the value mapped by key is an empty String.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getString(obj: JSONObject, key: String): String {
            if (!obj.has(key)) {
                throw JSONException("No value for $key")
            }

            val value = obj.opt(key)
            if (value == null || value == JSONObject.NULL) {
                throw JSONException("null value for $key")
            }

            val s = value.toString()
            if (s.isEmpty()) {
                throw JSONException("empty value for $key")
            }

            return s.intern()
        }

        /**
         * Return the string form of the value mapped at given index, or defaultValue if the mapping is not available.
         * @param array JSONArray to query.
         * @param index Where to fetch the value at from.
         * @param defaultValue The default value to return if the value at mapping is null or an empty String.
         * @return Interned string form of the value at given index, defaultValue otherwise.
         */
        @JvmStatic
        fun optString(array: JSONArray, index: Int, defaultValue: String? = null): String? {
            // An out-of-range index, JSON null and "" all give defaultValue.
            val value = array.opt(index)
            if (value == null || value == JSONObject.NULL) {
                return defaultValue
            }

            val s = value.toString()
            return if (s.isEmpty()) {
                defaultValue
            } else s.intern()
        }

        /**
         * Return the string form of the value mapped at given key, or defaultValue if the mapping is not available.
         * @param obj JSONObject to query.
         * @param key Where to fetch the value at from.
         * @param defaultValue The default value to return if the value at mapping is null or an empty String.
         * @return Interned string form of the value at given key, defaultValue otherwise.
         */
        @JvmStatic
        fun optString(obj: JSONObject, key: String, defaultValue: String? = null): String? {
            // A missing key, JSON null and "" all give defaultValue. Other values are returned in
            // string form.
            if (obj.has(key)) {
                val value = obj.opt(key)
                if (value == null || value == JSONObject.NULL) {
                    return defaultValue
                }

                val s = value.toString()
                return if (s.isEmpty()) {
                    defaultValue
                } else s.intern()
            }

            return defaultValue
        }

        /**
         * Returns an array of Strings mapped by a JSONArray mapped by the given key.
         * @param obj JSONObject to query.
         * @param key Where to fetch the value from.
         * @return Null if no mapping to a non-empty JSONArray is available.
         */
        @JvmStatic
        fun optStringArray(obj: JSONObject, key: String): Array<String?>? {
            // optJSONArray gives null when the key is missing or does not hold an array, so those
            // cases return null too.
            val array = obj.optJSONArray(key)
            if (array != null && array.length() > 0) {
                val tmp = java.util.ArrayList<String?>()
                for (i in 0 until array.length()) {
                    // Null and empty entries are dropped, so the result can be shorter than the
                    // source and never holds null. ["a", null, ""] gives ["a"].
                    optString(array, i)?.let { s -> tmp.add(s) }
                }

                // An array holding only null or empty entries returns null rather than an empty
                // array.
                if (tmp.isNotEmpty()) {
                    return tmp.toTypedArray()
                }
            }

            return null
        }

        /**
         * Create a deep copy of the obj passed in.
         * @param obj JSONObject to copy.
         * @return Deep copy of obj
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun deepCopy(obj: JSONObject): JSONObject {
            val res = JSONObject()
            for (key in obj.keys()) {
                var value = obj.opt(key)
                // Only containers are copied recursively, to the same depth as their nesting.
                // Other values, JSONObject.NULL included, go in as the same instance.
                value = when (value) {
                    is JSONObject -> deepCopy(value)
                    is JSONArray -> deepCopy(value)
                    else -> value
                }

                res.put(key, value)
            }

            return res
        }

        /**
         * Create a deep copy of the array passed in.
         * @param array JSONArray to copy.
         * @return Deep copy of array
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun deepCopy(array: JSONArray): JSONArray {
            val res = JSONArray()
            for (i in 0 until array.length()) {
                var value = array.opt(i)
                value = when (value) {
                    is JSONObject -> deepCopy(value)
                    is JSONArray -> deepCopy(value)
                    else -> value
                }

                // Writing by index in ascending order appends each element, so positions match the
                // source.
                res.put(i, value)
            }

            return res
        }

        /**
         * Create a shallow copy of the obj passed in.
         * @param obj JSONObject to copy.
         * @return shallow copy of obj
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun shallowCopy(obj: JSONObject): JSONObject {
            val res = JSONObject()
            for (key in obj.keys()) {
                // Nested JSONObject and JSONArray values are shared with obj, so mutating them
                // through the copy also changes obj.
                res.put(key, obj.opt(key))
            }

            return res
        }

        /**
         * Create a shallow copy of the array passed in.
         * @param array JSONArray to copy.
         * @return shallow copy of array.
         */
        @JvmStatic
        fun shallowCopy(array: JSONArray): JSONArray {
            val res = JSONArray()
            for (i in 0 until array.length()) {
                // Nested containers are shared with array, so mutating them through the copy also
                // changes array.
                res.put(array.opt(i))
            }

            return res
        }
    }
}
