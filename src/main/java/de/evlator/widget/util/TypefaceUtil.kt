/*
 * Resolves font names and weight/style flags to Typefaces loaded from the app's "fonts" asset
 * folder, falling back to the platform default typeface. On first use, initialize reads every
 * .json file in that folder into alias, family and flag settings, then registers each .otf/.ttf
 * file under the hash of its lowercased base name and its aliases. The public getTypeface
 * overloads funnel into the private key-and-flags lookup, which tries an exact match, then the
 * nearest weight of the same style within the family, then the default key. Entries whose typeface
 * cannot be produced are dropped from all shared maps with removeEntry. The object also turns
 * StyleSpans into TypefaceStyleSpans and builds IntStateLists of style flags from attributes or
 * from a pit-font-style-selector XML resource.
 */
package de.evlator.widget.util

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.Log
import android.util.SparseArray
import android.util.SparseIntArray
import android.util.StateSet
import android.util.Xml
import de.evlator.jsonx.JsonReader
import de.evlator.widgets.R
import java.io.IOException
import java.util.Arrays
import java.util.Locale
import kotlin.math.abs
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

internal object TypefaceUtil {

    /**
     * CSS-like weight values, stored in the low ten bits of a flags word.
     */
    const val WEIGHT_THIN = 100
    const val WEIGHT_LIGHT = 300
    const val WEIGHT_NORMAL = 400
    const val WEIGHT_MEDIUM = 500
    const val WEIGHT_SEMI_BOLD = 600
    const val WEIGHT_BOLD = 700
    const val WEIGHT_EXTRA_BOLD = 800
    const val WEIGHT_ULTRA_BOLD = 900

    /**
     * Ten bits, so a weight can be 0..1023; values read from JSON are clamped to 0..WEIGHT_MAX.
     */
    const val WEIGHT_MASK = 0x000003FF

    const val WEIGHT_MAX = 1000
    const val WEIGHT_REGULAR = WEIGHT_NORMAL
    const val WEIGHT_BOLD_MIN = WEIGHT_BOLD
    const val WEIGHT_BLACK = WEIGHT_ULTRA_BOLD

    /**
     * Style values sit in bits 10 and 11, above the weight bits, so one Int carries both weight
     * and style.
     */
    const val STYLE_NORMAL = 0x00000400
    const val STYLE_ITALIC = 0x00000800

    const val STYLE_MASK = 0x00000C00

    const val INVALID = -1
    /**
     * 0x400 or 400, which is 1424: upright at normal weight. The lookup also substitutes these
     * parts when a caller's flags leave style or weight zero.
     */
    const val DEFAULT_WEIGHT_STYLE: Int = STYLE_NORMAL or WEIGHT_NORMAL
    const val APPEND_WEIGHT_BOLD = WEIGHT_BOLD - WEIGHT_NORMAL
    /**
     * Only the sign bit is set, which lies outside both WEIGHT_MASK and STYLE_MASK.
     */
    const val APPEND = 0x80000000.toInt()

    /**
     * Key used when no name is given; the loader always resets it to 0.
     */
    private var sDefaultKey = 0
    /**
     * Maps a family name hash, or any of its alias hashes, to that family's entries keyed by their
     * masked flags; a family and its aliases share one SparseArray instance, which removeEntry
     * relies on.
     */
    private lateinit var sFamilies: SparseArray<SparseArray<TypefaceEntry>>
    /**
     * Maps the hash of each font file's lowercased base name, and of each of its aliases, to the
     * same entry.
     */
    private lateinit var sFonts: SparseArray<TypefaceEntry>
    /**
     * Each loaded font entry once, in asset listing order, for the identity search in searchEntry.
     */
    private lateinit var sFontsFlat: MutableList<TypefaceEntry>
    /**
     * Volatile so the unsynchronized first check in initialize sees the write made inside the
     * lock.
     */
    @Volatile
    private var initialize = true

    /**
     * Resolves a font or family name. A name that hashes to a font entry returns that font
     * regardless of flags; any other name is treated as a family and resolved at normal weight,
     * upright.
     */
    @JvmStatic
    fun getTypeface(context: Context, name: String?): Typeface {
        initialize(context)

        val assets = context.assets

        if (name.isNullOrEmpty()) {
            return getTypeface(context, sDefaultKey, DEFAULT_WEIGHT_STYLE)
        }

        val lname = name.lowercase(Locale.ENGLISH)

        // Font names and aliases are stored as hashes of their lowercased forms, so lookups are
        // case-insensitive, e.g. "Roboto-Bold" and "roboto-bold" give the same key.
        val entry = sFonts[lname.hashCode()]
        if (entry != null) {
            val typeface = entry.getTypeface(assets) ?: getTypeface(context, DEFAULT_WEIGHT_STYLE)
            if (typeface != null) return typeface
        }

        // The name is no font or font alias, so it goes through the family search with the default
        // weight and style.
        return getTypeface(context, name, DEFAULT_WEIGHT_STYLE)
    }

    /**
     * A null or empty name selects sDefaultKey; initialization happens in the private overload
     * this delegates to.
     */
    @JvmStatic
    fun getTypeface(context: Context, name: String?, flags: Int): Typeface {
        val key = if (name.isNullOrEmpty()) sDefaultKey else name.lowercase(Locale.ENGLISH).hashCode()
        return getTypeface(context, key, flags)
    }

    /**
     * Resolves flags against the first family in sFamilies, which is the one with the lowest key,
     * because SparseArray keeps keys sorted.
     */
    @JvmStatic
    fun getTypeface(context: Context, flags: Int): Typeface {
        initialize(context)

        val entry = if (sFamilies.size() > 0) sFamilies.valueAt(0) else null
        if (entry != null) {
            // The family's lowest-flag entry is turned back into its key in sFonts, which may be
            // an alias key; either key resolves to the same entry.
            return getTypeface(context, sFonts.keyAt(sFonts.indexOfValue(entry.valueAt(0))), flags)
        }

        // With no families loaded, only the platform typeface styles can be offered, reduced to
        // bold and italic.
        return Typeface.defaultFromStyle(flagsToStyle(flags))
    }

    /**
     * Core lookup. Order: exact match of the entry under key, nearest entry of its family, or the
     * family stored under key when key is no font; then a retry under sDefaultKey; finally the
     * platform default.
     */
    private fun getTypeface(context: Context, key: Int, inFlags: Int): Typeface {
        initialize(context)

        val assets = context.assets

        val s: Int = inFlags and STYLE_MASK
        val w: Int = inFlags and WEIGHT_MASK
        // Fills in zero parts, e.g. inFlags 0x800 (italic, no weight) becomes 0x800 or 400, and
        // 700 (bold, no style) becomes 0x400 or 700.
        val flags = (if (s == 0) STYLE_NORMAL else s) or (if (w == 0) WEIGHT_NORMAL else w)

        val entry = sFonts[key]
        if (entry != null) {
            // Only the weight and style bits of the stored flags are compared, so any other bit in
            // entry.flags does not prevent a match.
            if (entry.flags != INVALID && (entry.flags and (STYLE_MASK or WEIGHT_MASK)) == flags) {
                val typeface = entry.getTypeface(assets)
                if (typeface != null) return typeface
                // An entry that cannot produce a typeface is dropped everywhere so later lookups
                // skip it.
                removeEntry(entry)
            }

            // Falls back to the entry itself when it has no family or its family has no entry of
            // the requested style.
            val e = searchNearestEntry(entry, flags)
            val tf = e.getTypeface(assets)
            if (tf != null) return tf
            removeEntry(e)
        } else {
            // Here key is a family name or family alias hash, as registered by the loader.
            val e = searchNearestEntry(sFamilies[key], flags)
            if (e != null) {
                val tf = e.getTypeface(assets)
                if (tf != null) return tf
                removeEntry(e)
            }
        }

        // The retry passes the already normalized flags; the sDefaultKey check keeps the recursion
        // to one extra level.
        return if (key != sDefaultKey) getTypeface(context, sDefaultKey, flags)
        else Typeface.defaultFromStyle(flagsToStyle(flags))
    }

    /**
     * Double-checked locking: the lock is only taken while the flag is still set, and the flag is
     * cleared only after loading has finished.
     */
    private fun initialize(context: Context) {
        if (initialize) {
            synchronized(TypefaceUtil::class.java) {
                if (initialize) {
                    // Loading uses the application context, so the Context passed by the caller is
                    // not used for it.
                    loadAssetFontEntries(context.applicationContext)
                    initialize = false
                }
            }
        }
    }

    /**
     * Builds the three lookup structures in locals and assigns the shared fields only at the end.
     * JSON settings are read first, so that font files can be registered with their family, flags
     * and aliases in a single pass.
     */
    private fun loadAssetFontEntries(context: Context) {
        val fontsFlat: MutableList<TypefaceEntry> = ArrayList()
        val fonts = SparseArray<TypefaceEntry>(0)
        val families = SparseArray<SparseArray<TypefaceEntry>>(0)

        val assetMgr = context.assets
        var fontFiles: Array<String?>? = null

        try {
            // File names are relative to the "fonts" folder; JSON files, font files and anything
            // else share this listing.
            fontFiles = assetMgr?.list("fonts")
        } catch (e: IOException) {
            // an inaccessible asset folder is treated like an empty one
        }

        // The fields still get empty collections so that later lookups find nothing instead of
        // failing on an uninitialized lateinit.
        if (fontFiles.isNullOrEmpty()) {
            // no assets available
            sFonts = fonts
            sFamilies = families
            sFontsFlat = fontsFlat
            sDefaultKey = 0
            return
        }

        // settings collected from all json files
        var mapAliasesTmp: SparseArray<IntArray>? = null
        var mapFamilyAliasesTmp: SparseArray<IntArray>? = null
        var mapFamiliesTmp: SparseIntArray? = null
        var mapFlagsTmp: SparseIntArray? = null
        // Scratch array for the sorted, duplicate-free alias hashes of the JSON object being read;
        // it is handed over to a map when full and otherwise copied, so its contents past len are
        // never read.
        var buf: IntArray? = null

        try {
            // settings of the current json file
            var mapAliases: SparseArray<IntArray>? = null
            var mapFamilyAliases: SparseArray<IntArray>? = null
            var mapFamilies: SparseIntArray? = null
            var mapFlags: SparseIntArray? = null

            for (fontFile in fontFiles) {
                if (fontFile == null || !fontFile.endsWith(".json", true)) {
                    continue
                }

                // Expected shape: an object with a "families" array of {name, aliases} objects and
                // a "fonts" array of {family, name, weight, italic, aliases} objects; any other
                // key is skipped.
                assetMgr.open("fonts/$fontFile").use { stream ->
                    JsonReader(stream).use { reader ->
                        if (reader.optBeginObject()) {
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "families" -> if (reader.optBeginArray()) {
                                        // Each family object is read into familyKey and a fresh
                                        // alias count; a hash of 0 means no name was given.
                                        while (reader.hasNext()) {
                                            if (reader.optBeginObject()) {
                                                var familyKey = 0
                                                var len = 0

                                                while (reader.hasNext()) {
                                                    when (reader.nextName()) {
                                                        "name" -> {
                                                            reader.optString()?.let {
                                                                familyKey = it.lowercase(Locale.ENGLISH).hashCode()
                                                            }
                                                        }
                                                        "aliases" -> if (reader.optBeginArray()) {
                                                            while (reader.hasNext()) {
                                                                reader.optString()?.let {
                                                                    val h = it.lowercase(Locale.ENGLISH).hashCode()
                                                                    // Skips a hash already present among the first len
                                                                    // slots, so len only grows for new aliases; add
                                                                    // keeps the slots sorted.
                                                                    if (len == 0 || buf!!.binarySearch(h, 0, len) < 0) {
                                                                        buf = add(buf, len++, h)
                                                                    }
                                                                }
                                                            }
                                                            reader.endArray()
                                                        }
                                                        else -> {
                                                            reader.skipValue()
                                                        }
                                                    }
                                                }

                                                reader.endObject()

                                                // Families without a name or without aliases are not
                                                // recorded here, though fonts can still name them in
                                                // their "family" field.
                                                if (familyKey != 0 && len > 0) {
                                                    if (mapFamilyAliases == null) {
                                                        mapFamilyAliases = SparseArray(1)
                                                    }

                                                    // A partially filled buffer is copied to its exact
                                                    // length; a full one is handed over and cleared so
                                                    // the next object allocates a new buffer.
                                                    if (len < buf!!.size) {
                                                        mapFamilyAliases!!.put(familyKey, buf!!.copyOf(len))
                                                    } else {
                                                        mapFamilyAliases!!.put(familyKey, buf)
                                                        buf = null
                                                    }
                                                }
                                            }
                                        }
                                        reader.endArray()
                                    }
                                    "fonts" -> if (reader.optBeginArray()) {
                                        while (reader.hasNext()) {
                                            if (reader.optBeginObject()) {
                                                var familyKey = 0
                                                var style = DEFAULT_WEIGHT_STYLE
                                                var fontKey = 0
                                                var len = 0

                                                while (reader.hasNext()) {
                                                    when (reader.nextName()) {
                                                        "family" -> {
                                                            reader.optString()?.let {
                                                                familyKey = it.lowercase(Locale.ENGLISH).hashCode()
                                                            }
                                                        }
                                                        "name" -> {
                                                            reader.optString()?.let {
                                                                fontKey = it.lowercase(Locale.ENGLISH).hashCode()
                                                            }
                                                        }
                                                        "weight" -> {
                                                            // Replaces only the weight bits, e.g. "weight": 700
                                                            // with the default style gives 0x400 or 700; weights
                                                            // outside 0..1000 are clamped first.
                                                            style = style and WEIGHT_MASK.inv() or reader.optInt(WEIGHT_NORMAL).coerceIn(0, WEIGHT_MAX)
                                                        }
                                                        "italic" -> {
                                                            // Replaces only the style bits with italic or
                                                            // normal, leaving the weight as read so far.
                                                            style = style and STYLE_MASK.inv() or if (reader.optBoolean()) STYLE_ITALIC else STYLE_NORMAL
                                                        }
                                                        "aliases" -> if (reader.optBeginArray()) {
                                                            while (reader.hasNext()) {
                                                                reader.optString()?.let {
                                                                    val h = it.lowercase(Locale.ENGLISH).hashCode()
                                                                    if (len == 0 || buf!!.binarySearch(h, 0, len) < 0) {
                                                                        buf = add(buf, len++, h)
                                                                    }
                                                                }
                                                            }
                                                            reader.endArray()
                                                        }
                                                        else -> {
                                                            reader.skipValue()
                                                        }
                                                    }
                                                }

                                                reader.endObject()

                                                // A font object without a name cannot be matched to
                                                // a font file, so all of its settings are discarded.
                                                if (fontKey == 0) {
                                                    continue
                                                }

                                                // Within one file, a later object with the same name
                                                // and no aliases removes aliases recorded earlier
                                                // for that name; the family and flags branches below
                                                // follow the same rule.
                                                if (len == 0) {
                                                    mapAliases?.remove(fontKey)
                                                } else {
                                                    if (mapAliases == null) {
                                                        mapAliases = SparseArray(1)
                                                    }

                                                    if (len < buf!!.size) {
                                                        mapAliases!!.put(fontKey, buf!!.copyOf(len))
                                                    } else {
                                                        mapAliases!!.put(fontKey, buf)
                                                        buf = null
                                                    }
                                                }

                                                if (familyKey == 0) {
                                                    mapFamilies?.delete(fontKey)
                                                } else {
                                                    if (mapFamilies == null) {
                                                        mapFamilies = SparseIntArray(1)
                                                    }

                                                    mapFamilies!!.put(fontKey, familyKey)
                                                }

                                                // Only non-default flags are stored; a font that is
                                                // missing from mapFlags later receives
                                                // DEFAULT_WEIGHT_STYLE.
                                                if (style == DEFAULT_WEIGHT_STYLE) {
                                                    mapFlags?.delete(fontKey)
                                                } else {
                                                    if (mapFlags == null) {
                                                        mapFlags = SparseIntArray(1)
                                                    }

                                                    mapFlags!!.put(fontKey, style)
                                                }
                                            }
                                        }
                                        reader.endArray()
                                    }
                                    else -> {
                                        reader.skipValue()
                                    }
                                }
                            }
                        }
                    }
                }

                // Per-file alias lists are unioned into the collected ones with merge; a font
                // named in several files keeps all of its aliases.
                if (mapAliases != null && mapAliases!!.size() > 0) {
                    if (mapAliasesTmp == null) {
                        // first settings found, take over the map itself
                        mapAliasesTmp = mapAliases
                        mapAliases = null
                    } else {
                        // The collected aliases map is walked from its last index down to 0.
                        for (i in (mapAliases!!.size() - 1) downTo 0) {
                            val k: Int = mapAliases!!.keyAt(i)
                            val idx = mapAliasesTmp.indexOfKey(k)
                            if (idx < 0) {
                                mapAliasesTmp.put(k, mapAliases!!.valueAt(i))
                            } else {
                                mapAliasesTmp.setValueAt(idx, merge(mapAliases!!.valueAt(i), mapAliasesTmp.valueAt(idx)))
                            }
                        }

                        mapAliases!!.clear()
                    }
                }

                // For family membership and flags, a later JSON file simply overwrites an earlier
                // one for the same font key.
                if (mapFamilies != null && mapFamilies!!.size() > 0) {
                    if (mapFamiliesTmp == null) {
                        // first settings found, take over the map itself
                        mapFamiliesTmp = mapFamilies
                        mapFamilies = null
                    } else {
                        for (i in (mapFamilies!!.size() - 1) downTo 0) {
                            val k: Int = mapFamilies!!.keyAt(i)
                            mapFamiliesTmp.put(k, mapFamilies!!.valueAt(i))
                        }

                        mapFamilies!!.clear()
                    }
                }

                if (mapFlags != null && mapFlags!!.size() > 0) {
                    if (mapFlagsTmp == null) {
                        // first settings found, take over the map itself
                        mapFlagsTmp = mapFlags
                        mapFlags = null
                    } else {
                        for (i in (mapFlags!!.size() - 1) downTo 0) {
                            val k: Int = mapFlags!!.keyAt(i)
                            mapFlagsTmp.put(k, mapFlags!!.valueAt(i))
                        }

                        mapFlags!!.clear()
                    }
                }

                // Family aliases are unioned across files like font aliases.
                if (mapFamilyAliases != null && mapFamilyAliases!!.size() > 0) {
                    if (mapFamilyAliasesTmp == null) {
                        // first settings found, take over the map itself
                        mapFamilyAliasesTmp = mapFamilyAliases
                        mapFamilyAliases = null
                    } else {
                        for (i in (mapFamilyAliases!!.size() - 1) downTo 0) {
                            val k: Int = mapFamilyAliases!!.keyAt(i)
                            val idx = mapFamilyAliasesTmp.indexOfKey(k)
                            if (idx < 0) {
                                mapFamilyAliasesTmp.put(k, mapFamilyAliases!!.valueAt(i))
                            } else {
                                mapFamilyAliasesTmp.setValueAt(idx, merge(mapFamilyAliases!!.valueAt(i), mapFamilyAliasesTmp.valueAt(idx)))
                            }
                        }

                        mapFamilyAliases!!.clear()
                    }
                }
            }
        } catch (ex: Throwable) {
            // Any failure in any JSON file drops every collected setting; font files are still
            // registered below, with no family, aliases or custom flags.
            Log.e("TypefaceUtil", ex.message ?: "", ex)
            mapAliasesTmp = null
            mapFamilyAliasesTmp = null
            mapFamiliesTmp = null
            mapFlagsTmp = null
        }

        // Each declared family gets one empty array, stored under the family key and under every
        // alias key, so all of these keys share one instance.
        if (mapFamilyAliasesTmp != null) {
            for (i in (mapFamilyAliasesTmp.size() - 1) downTo 0) {
                val family = mapFamilyAliasesTmp.keyAt(i)
                val entries = SparseArray<TypefaceEntry>(0)

                families.put(family, entries)

                for (id in mapFamilyAliasesTmp.valueAt(i)) {
                    families.put(id, entries)
                }
            }
        }

        for (i in fontFiles) {
            if (i != null && (i.endsWith(".otf", true) || i.endsWith(".ttf", true))) {
                // Strips the four-character extension, e.g. "Roboto-Bold.TTF" gives the key of
                // "roboto-bold", matching a JSON font "name" of "Roboto-Bold".
                val key = i.lowercase(Locale.ENGLISH).subSequence(0, i.length - 4).hashCode()
                val entry = TypefaceEntry(i)

                // A font without JSON settings has family 0, meaning no family, and
                // DEFAULT_WEIGHT_STYLE flags.
                entry.family = mapFamiliesTmp?.get(key, 0) ?: 0
                entry.flags = mapFlagsTmp?.get(key, DEFAULT_WEIGHT_STYLE) ?: DEFAULT_WEIGHT_STYLE

                // Families named only in a font's "family" field are created here, registered
                // under the family key alone; two fonts of one family with equal flags leave the
                // later one in the family array.
                if (entry.family != 0) {
                    families[entry.family]?.put(entry.flags, entry)
                        ?: families.put(entry.family, SparseArray<TypefaceEntry>(1).also { it.put(entry.flags, entry) })
                }

                fonts.put(key, entry)
                fontsFlat.add(entry)

                // Every alias key points to the same entry as the base name, so removeEntry must
                // search by value.
                val aliases = mapAliasesTmp?.get(key)
                if (aliases != null) {
                    for (aliasKey in aliases) {
                        fonts.put(aliasKey, entry)
                    }
                }
            }
        }

        // Removes families declared in JSON that received no font file, so every remaining family
        // has at least one entry; a family reachable through aliases is checked once per key.
        for (i in (families.size() - 1) downTo 0) {
            if (families.valueAt(i).size() == 0) {
                families.removeAt(i)
            }
        }

        // The lateinit fields are only assigned here and in the empty-folder branch, after the
        // local structures are complete.
        sFonts = fonts
        sFamilies = families
        sFontsFlat = fontsFlat
        sDefaultKey = 0
    }

    /**
     * Returns text unchanged unless it is Spanned and has at least one StyleSpan; otherwise each
     * StyleSpan is swapped for a TypefaceStyleSpan with the same style, range and span flags.
     */
    @JvmStatic
    fun updateStyleSpans(context: Context, text: CharSequence, append: Boolean): CharSequence {
        initialize(context)
        return if (text is Spanned) {
            val len = text.length
            if (text.getSpans(0, len, StyleSpan::class.java).isNotEmpty()) {
                // SpannableString.valueOf returns the text itself when it already is a
                // SpannableString, so the spans are then replaced in place.
                val spanned = SpannableString.valueOf(text)
                val spans = spanned.getSpans(0, len, StyleSpan::class.java)
                for (span in spans) {
                    val style = span.style
                    // The new span is set before the old one is removed, while the old span's
                    // start, end and flags can still be queried.
                    spanned.setSpan(
                        TypefaceStyleSpan(context, style, true, append),
                        spanned.getSpanStart(span),
                        spanned.getSpanEnd(span),
                        spanned.getSpanFlags(span)
                    )
                    spanned.removeSpan(span)
                }
                spanned
            } else {
                text
            }
        } else {
            text
        }
    }

    /**
     * Finds the entry by identity of its typeface, so only a Typeface object held by an entry
     * matches, not an equal one built elsewhere.
     */
    internal fun searchEntry(needle: Typeface): TypefaceEntry? {
        for (entry in sFontsFlat) {
            if (entry.typeface === needle) {
                return entry
            }
        }

        return null
    }

    /**
     * Returns needle when it has no family or its flags equal flags exactly; otherwise the
     * family's nearest entry, or needle when the family has none of the requested style.
     */
    internal fun searchNearestEntry(needle: TypefaceEntry, flags: Int): TypefaceEntry {
        return if (needle.family == 0 || needle.flags == flags) needle
        else searchNearestEntry(sFamilies[needle.family], flags) ?: needle
    }

    /**
     * Looks up the exact masked flags first, then among entries of the same style picks the
     * smallest weight distance, preferring the heavier weight on a tie, e.g. 500 requested with
     * 400 and 600 present gives 600. Entries of the other style are never chosen; if none match,
     * null is returned.
     */
    private fun searchNearestEntry(family: SparseArray<TypefaceEntry>?, flags: Int): TypefaceEntry? {
        if (family == null) {
            return null
        }

        // Family arrays are keyed by entry flags, so this finds an exact weight and style match in
        // one lookup.
        family[flags and (STYLE_MASK or WEIGHT_MASK)]?.let { return it }

        var entry: TypefaceEntry? = null
        val size = family.size()
        val weight = flags and WEIGHT_MASK
        val style = flags and STYLE_MASK
        var delta: Int = 0

        for (i in 0..<size) {
            val e = family.valueAt(i)

            if ((e.flags and STYLE_MASK) != style) {
                continue
            }

            if (entry == null) {
                delta = abs((e.flags and WEIGHT_MASK) - weight)
                entry = e
            } else {
                val d = abs((e.flags and WEIGHT_MASK) - weight)

                // On equal distance the heavier weight wins regardless of index order, so the
                // result does not depend on the order of the family's keys.
                if (d < delta) {
                    entry = e
                    delta = d
                } else if (d == delta && (e.flags and WEIGHT_MASK) > (entry.flags and WEIGHT_MASK)) {
                    entry = e
                    delta = d
                }
            }
        }

        return entry
    }

    /**
     * Drops an entry from every structure: all sFonts keys pointing at it (name and aliases), the
     * flat list and its family array. The entry is matched with equality in sFonts and with
     * indexOfValue in its family.
     */
    internal fun removeEntry(entry: TypefaceEntry) {
        var i = 0
        var size = sFonts.size()

        // The index only advances when nothing was removed, because removeAt shifts the following
        // values down one slot.
        while (i < size) {
            if (sFonts.valueAt(i) == entry) {
                sFonts.removeAt(i)
                size--
            } else {
                i++
            }
        }

        sFontsFlat.remove(entry)

        if (entry.family != 0) {
            val family = sFamilies[entry.family]
            if (family != null) {
                val idx = family.indexOfValue(entry)

                if (idx >= 0) {
                    family.removeAt(idx)
                    if (family.size() == 0) {
                        // Once the family is empty, every key that shares this array instance,
                        // meaning the family name and its aliases, is removed by identity
                        // comparison.
                        for (j in (sFamilies.size() - 1) downTo 0) {
                            if (sFamilies.valueAt(j) === family) {
                                sFamilies.removeAt(j)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds an IntStateList of style flags from three attributes: a plain, a pressed and a
     * selected style. A pitFontStyle that references an XML resource is instead inflated as a
     * selector and returned at once.
     */
    @JvmStatic
    fun loadStateListFromAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int): IntStateList {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PitFontStyleStateList, defStyleAttr, 0)

        var length = 0

        var hasDefault = false
        var hasPressed = false
        var hasSelected = false
        val n = a.indexCount
        var styleNormal = INVALID
        var stylePressed = INVALID
        var styleSelected = INVALID

        try {
            for (i in 0..<n) {
                val attr = a.getIndex(i)

                if (attr == R.styleable.PitFontStyleStateList_pitFontStyle) {
                    val value = a.peekValue(attr)
                    // Only a resource of type "xml" is taken as a selector; any other pitFontStyle
                    // value is read as plain integer flags below.
                    if (value != null && value.resourceId != 0 && "xml" == context.resources.getResourceTypeName(value.resourceId)) {
                        // May be a style state list stored as Xml
                        try {
                            val parser = context.resources.getXml(value.resourceId)
                            try {
                                return inflate(context, parser)
                            } finally {
                                parser.close()
                            }
                        } catch (e: XmlPullParserException) {
                            e.printStackTrace()
                        } catch (e: IOException) {
                            e.printStackTrace()
                        }

                        // Parsing errors are printed and give the single default style instead of
                        // throwing.
                        return IntStateList.valueOf(DEFAULT_WEIGHT_STYLE)
                    }

                    // The flags counters below count each attribute at most once, so length is
                    // between 0 and 3 and sizes the arrays.
                    styleNormal = a.getInt(attr, DEFAULT_WEIGHT_STYLE)

                    if (!hasDefault) {
                        length++
                        hasDefault = true
                    }
                } else if (attr == R.styleable.PitFontStyleStateList_pitFontStylePressed) {
                    stylePressed = a.getInt(attr, DEFAULT_WEIGHT_STYLE)

                    if (!hasPressed) {
                        length++
                        hasPressed = true
                    }
                } else if (attr == R.styleable.PitFontStyleStateList_pitFontStyleSelected) {
                    styleSelected = a.getInt(attr, DEFAULT_WEIGHT_STYLE)

                    if (!hasSelected) {
                        length++
                        hasSelected = true
                    }
                }
            }
        } finally {
            a.recycle()
        }

        // This way of detection will note which attributes are set, even if it's the same as the attribute's default
        if (length > 0) {
            // A lone default style needs no state matching, so a single-value list is returned,
            // e.g. only pitFontStyle set to 0x800 or 700.
            if (length == 1 && hasDefault) {
                // If there is only one state specified and it's a default state, simply return a valueOf
                return IntStateList.valueOf(styleNormal)
            }

            // Build an array of the styles based on which styles are specified
            val stateSpecs = ArrayList<IntArray>()
            val colors = IntArray(length)
            length = 0

            // Entries are added in the order selected, pressed, default, with the empty state set
            // last; an empty state set matches any state in Android's StateSet.
            if (hasSelected) {
                stateSpecs.add(IntStateList.SELECTED_STATE_SET)
                colors[length++] = styleSelected
            }

            if (hasPressed) {
                stateSpecs.add(IntStateList.PRESSED_STATE_SET)
                colors[length++] = stylePressed
            }

            if (hasDefault) {
                stateSpecs.add(IntStateList.EMPTY_STATE_SET)
                colors[length++] = styleNormal
            }

            // The colors array holds style flags here, paired by index with stateSpecs, with
            // DEFAULT_WEIGHT_STYLE as the default value.
            return IntStateList(stateSpecs.toTypedArray(), colors, DEFAULT_WEIGHT_STYLE)
        }

        return IntStateList.valueOf(DEFAULT_WEIGHT_STYLE)
    }

    /**
     * Inserts value into the sorted first size slots of inSet, allocating four slots when inSet is
     * null and growing by four when full; a value already present leaves the array as it is. The
     * caller tracks the size, so it must only count up when the value was new.
     */
    private fun add(inSet: IntArray?, size: Int, value: Int): IntArray {
        var set = inSet ?: IntArray(4)

        // With no elements, -1 inverts to insertion index 0.
        val index = if (size == 0) -1
        else set.binarySearch(value, 0, size)

        if (index < 0) {
            val i = index.inv()
            // Example: set [2, 5, 9] of size 3 and value 7 gives binarySearch -3, index 2, a grown
            // array, 9 shifted right, then [2, 5, 7, 9].
            if (size == set.size) {
                set = Arrays.copyOf(set, size + 4)
            }
            if (i < size) {
                System.arraycopy(set, i, set, i + 1, size - i)
            }
            set[i] = value
        }

        return set
    }

    /**
     * Returns the sorted union of two sorted, duplicate-free arrays without writing into either;
     * when one is empty the other is returned as is. Runs of source values are spliced into a copy
     * of the target.
     */
    private fun merge(inTarget: IntArray, inSource: IntArray): IntArray {
        var target = inTarget
        var source = inSource

        if (target.isEmpty()) {
            return source
        }

        if (source.isEmpty()) {
            return target
        }

        // The longer array becomes the target so that the shorter one is walked value by value.
        if (target.size < source.size) {
            val swap = source
            source = target
            target = swap
        }

        var j = 0

        var i = 0
        while (i < source.size) {
            val value = source[i]

            // j is never reset: the target only grows at or after position j, and source values
            // rise, so the scan continues where it stopped.
            while (j < target.size && target[j] < value) {
                j++
            }

            // Values already present are skipped, which keeps the union duplicate-free.
            if (j < target.size && target[j] == value) {
                i++
                continue
            }

            // All remaining source values exceed the target, so they are appended in one copy,
            // e.g. target [1, 2, 3, 4, 8] and remaining source [9] give [1, 2, 3, 4, 8, 9].
            if (j == target.size) {
                val merged = IntArray(target.size + source.size - i)
                System.arraycopy(target, 0, merged, 0, target.size)
                System.arraycopy(source, i, merged, target.size, source.size - i)
                target = merged

                break
            }

            // Collects the run of source values below target[j] so the whole run is inserted in
            // one copy, e.g. target [1, 4, 8] and source [2, 3, 9] insert [2, 3] before 4.
            var e = i + 1
            val stop = target[j]

            while (e < source.size) {
                if (source[e] < stop) {
                    e++
                } else {
                    break
                }
            }

            // The new array is the old target with the run between index j and j plus the run's
            // length; j still points at the first inserted value, which is smaller than the next
            // source value.
            val merged = IntArray(target.size + e - i)
            System.arraycopy(target, 0, merged, 0, j)
            System.arraycopy(source, i, merged, j, e - i)
            System.arraycopy(target, j, merged, j + e - i, target.size - j)

            val e2 = e - 1

            target = merged
            i = e2 + 1
        }

        return target
    }

    /**
     * Expects a pit-font-style-selector root whose direct item children each carry a pitFontStyle
     * and state attributes; nested or other tags are ignored, and parsing ends at the root's end
     * tag or the end of the document.
     */
    @Throws(XmlPullParserException::class, IOException::class)
    private fun inflate(context: Context, parser: XmlPullParser): IntStateList {
        val attrs = Xml.asAttributeSet(parser)
        var type: Int

        while (parser.next().also { type = it } != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT);

        // A document with no start tag at all is rejected as malformed.
        if (type != XmlPullParser.START_TAG) throw XmlPullParserException("No start tag found")

        if ("pit-font-style-selector" != parser.name) {
            throw XmlPullParserException("pit-font-style-selector tag expected")
        }

        val stateSpecList = ArrayList<IntArray>()
        val styleList = ArrayList<Int>()
        // Depth of the root's direct children; an end tag above this depth is the root's own end
        // tag.
        val innerDepth = parser.depth + 1

        while (true) {
            type = parser.next()
            val depth = parser.depth
            if (type == XmlPullParser.END_DOCUMENT || (depth < innerDepth && type == XmlPullParser.END_TAG)) {
                break
            }

            if (type == XmlPullParser.START_TAG && depth <= innerDepth && parser.name == "item") {
                // attrs is bound to the parser, so it yields the current item's attributes; items
                // without pitFontStyle get DEFAULT_WEIGHT_STYLE.
                val a = context.obtainStyledAttributes(attrs, R.styleable.PitFontStyle, 0, 0)
                val style = a.getInt(R.styleable.PitFontStyle_pitFontStyle, DEFAULT_WEIGHT_STYLE)
                a.recycle()

                styleList.add(style)
                stateSpecList.add(extractStateSet(attrs))
            }
        }

        val sl = styleList.toIntArray()

        return IntStateList(stateSpecList.toTypedArray(), sl, DEFAULT_WEIGHT_STYLE)
    }

    /**
     * Turns the current tag's attributes into a state set: every attribute with a resource id
     * other than pitFontStyle counts, the id as is when its value is true and negated otherwise.
     */
    internal fun extractStateSet(attrs: AttributeSet): IntArray {
        var j = 0
        val numAttrs = attrs.attributeCount
        val states = IntArray(numAttrs)

        for (i in 0..<numAttrs) {
            val stateResId = attrs.getAttributeNameResource(i)
            if (stateResId != 0 && stateResId != R.attr.pitFontStyle) {
                // Example: state_pressed="true" and state_enabled="false" give the pressed id
                // followed by the negated enabled id.
                states[j++] = if (attrs.getAttributeBooleanValue(i, false)) stateResId else -stateResId
            }
        }

        // Cuts the array to the j entries written, since pitFontStyle and attributes without a
        // resource id were skipped.
        return StateSet.trimStateSet(states, j)
    }

    /**
     * Reduces flags to platform Typeface styles: italic only when the style bits equal
     * STYLE_ITALIC, and bold from weight 700 up, e.g. 0x800 or 700 gives ITALIC or BOLD, and 600
     * gives 0.
     */
    @JvmStatic
    fun flagsToStyle(flags: Int): Int {
        return (if ((flags and STYLE_MASK) == STYLE_ITALIC) Typeface.ITALIC else 0) or
                (if ((flags and WEIGHT_MASK) >= WEIGHT_BOLD_MIN) Typeface.BOLD else 0)
    }
}
