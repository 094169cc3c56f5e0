/*
 * Reads a dimension attribute from a TypedArray into a state list. When the attribute points at an
 * XML resource, that resource is parsed as a pit-size-selector, and each item child pairs a state
 * spec with a pitSize dimension. Otherwise the plain dimension becomes a single-value list. The
 * three public loaders only choose between the integer path (with offset or size conversion) and
 * the float path. loadInt and loadFloat decide between selector and plain value, and inflateInt
 * and inflateFloat walk the XML. Parse failures are printed and fall back to the plain value, and
 * the parser is closed on every route out.
 */
package de.evlator.widget.util

import android.content.Context
import android.content.res.TypedArray
import android.util.Xml
import de.evlator.widgets.R
import java.io.IOException
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * Utility class to handle dimension resource.
 */
object DimensionUtil {
    /**
     * Integer list with offset conversion, which truncates each pixel value, so 1.6px becomes 1
     * and 0.3px becomes 0.
     */
    @JvmStatic
    fun loadDimensionPixelOffset(
        context: Context,
        attrs: TypedArray,
        index: Int,
        defaultValue: Int
    ): IntStateList {
        return loadInt(context, attrs, index, defaultValue, true)
    }

    /**
     * Integer list with size conversion, which rounds each value and keeps a nonzero value at
     * least one pixel, so 1.6px becomes 2 and 0.3px becomes 1.
     */
    @JvmStatic
    fun loadDimensionPixelSize(
        context: Context,
        attrs: TypedArray,
        index: Int,
        defaultValue: Int
    ): IntStateList {
        return loadInt(context, attrs, index, defaultValue, false)
    }

    /**
     * Float list that keeps fractional pixels, so 1.6px stays 1.6 with no offset or size rounding.
     */
    @JvmStatic
    fun loadDimension(
        context: Context,
        attrs: TypedArray,
        index: Int,
        defaultValue: Float
    ): FloatStateList {
        return loadFloat(context, attrs, index, defaultValue)
    }

    private fun loadInt(
        context: Context,
        attrs: TypedArray,
        index: Int,
        defaultValue: Int,
        applyOffset: Boolean
    ): IntStateList {
        // peekValue reads the raw attribute without resolving it, so resourceId is nonzero only
        // when the attribute references a resource.
        val value = attrs.peekValue(index)
        if (value != null && value.resourceId != 0) {
            // Only resources of type xml are treated as selectors; a reference to any other
            // resource type skips to the plain conversion below.
            if ("xml" == context.resources.getResourceTypeName(value.resourceId)) {
                val parser = context.resources.getXml(value.resourceId)
                try {
                    // Returning from inside try still runs the finally block, so the parser is
                    // closed after a successful parse as well as after a caught exception.
                    return inflateInt(
                        context, parser, defaultValue, applyOffset
                    )
                } catch (e: XmlPullParserException) {
                    // Malformed or unreadable XML is only printed, and control falls out of the
                    // try to the plain conversion, so callers never receive these exceptions.
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    parser.close()
                }
            }
        }
        // Plain path: valueOf builds a single-value list and may return an instance shared with
        // other callers that ask for the same pixel value.
        return if (applyOffset) {
            IntStateList.valueOf(attrs.getDimensionPixelOffset(index, defaultValue))
        } else {
            IntStateList.valueOf(attrs.getDimensionPixelSize(index, defaultValue))
        }
    }

    private fun loadFloat(
        context: Context,
        attrs: TypedArray,
        index: Int,
        defaultValue: Float
    ): FloatStateList {
        val value = attrs.peekValue(index)
        if (value != null && value.resourceId != 0) {
            if ("xml" == context.resources.getResourceTypeName(value.resourceId)) {
                val parser = context.resources.getXml(value.resourceId)
                try {
                    // Same selector detection and parser cleanup as in loadInt, but the float
                    // inflater takes no offset flag.
                    return inflateFloat(
                        context, parser, defaultValue
                    )
                } catch (e: XmlPullParserException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                } finally {
                    parser.close()
                }
            }
        }
        // Non-selector attributes and failed parses both yield a single-value list holding
        // the plain dimension, or defaultValue when it is absent.
        return FloatStateList.valueOf(attrs.getDimension(index, defaultValue))
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun inflateInt(
        context: Context, parser: XmlPullParser, defaultValue: Int, applyOffset: Boolean
    ): IntStateList {
        // The attribute set follows the parser's position. Reading it while the parser sits on an
        // item start tag therefore yields that item's attributes, so one set is created here and
        // reused for every item.
        val attrs = Xml.asAttributeSet(parser)
        var type: Int
        // Look for the root node.
        while (parser.next().also { type = it } != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        // Reached only when the document ends before any element appears, for example in an empty
        // file.
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        // Any root other than pit-size-selector aborts the parse, and the caller then falls back
        // to the plain dimension.
        if ("pit-size-selector" != parser.name) {
            throw XmlPullParserException("pit-size-selector tag expected")
        }
        val stateSpecs: MutableList<IntArray> = ArrayList()
        val values: MutableList<Int> = ArrayList()
        // Direct children of the root sit one level deeper; with the root at depth 1, items are
        // read at depth 2.
        val innerDepth = parser.depth + 1
        while (true) {
            val next = parser.next()
            if (next == XmlPullParser.END_DOCUMENT) {
                break
            }
            val depth = parser.depth
            // An end tag above item depth can only be the root's closing tag, so it ends the list
            // even if more content follows.
            if (depth < innerDepth && next == XmlPullParser.END_TAG) {
                break
            }
            if (next != XmlPullParser.START_TAG) {
                continue
            }
            // Elements nested inside an item are skipped, so only direct children of the root are
            // read.
            if (depth > innerDepth) {
                continue
            }
            // Children with other names are ignored, and each item appends one value and one state
            // spec, so index i of both lists always describes the same item.
            if ("item" == parser.name) {
                // An item without pitSize gets defaultValue, converted the same way as on the
                // plain path.
                val a = context.obtainStyledAttributes(attrs, R.styleable.PitSize, 0, 0)
                if (applyOffset) {
                    values.add(a.getDimensionPixelOffset(R.styleable.PitSize_pitSize, defaultValue))
                } else {
                    values.add(a.getDimensionPixelSize(R.styleable.PitSize_pitSize, defaultValue))
                }
                a.recycle()
                stateSpecs.add(TypefaceUtil.extractStateSet(attrs))
            }
        }
        // Items keep their file order, which matters because lookup returns the first matching
        // spec. When at least one item was read, onValuesChanged replaces defaultValue.
        return IntStateList(
            stateSpecs.toTypedArray(),
            values.toIntArray(),
            defaultValue
        )
    }

    @Throws(XmlPullParserException::class, IOException::class)
    private fun inflateFloat(
        context: Context, parser: XmlPullParser, defaultValue: Float
    ): FloatStateList {
        // Same walk as inflateInt; only the value type and the fallback for a missing attribute
        // differ.
        val attrs = Xml.asAttributeSet(parser)
        var type: Int
        // Look for the root node.
        while (parser.next().also { type = it } != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            // Empty loop
        }
        if (type != XmlPullParser.START_TAG) {
            throw XmlPullParserException("No start tag found")
        }
        if ("pit-size-selector" != parser.name) {
            throw XmlPullParserException("pit-size-selector tag expected")
        }
        val stateSpecs: MutableList<IntArray> = ArrayList()
        val values: MutableList<Float> = ArrayList()
        val innerDepth = parser.depth + 1
        while (true) {
            val next = parser.next()
            if (next == XmlPullParser.END_DOCUMENT) {
                break
            }
            val depth = parser.depth
            if (depth < innerDepth && next == XmlPullParser.END_TAG) {
                break
            }
            if (next != XmlPullParser.START_TAG) {
                continue
            }
            if (depth > innerDepth) {
                continue
            }
            if ("item" == parser.name) {
                val a = context.obtainStyledAttributes(attrs, R.styleable.PitSize, 0, 0)
                // A float item that lacks pitSize yields 0 here rather than defaultValue.
                values.add(a.getDimension(R.styleable.PitSize_pitSize, 0f))
                a.recycle()
                stateSpecs.add(TypefaceUtil.extractStateSet(attrs))
            }
        }
        return FloatStateList(
            stateSpecs.toTypedArray(),
            values.toFloatArray(),
            defaultValue
        )
    }
}
