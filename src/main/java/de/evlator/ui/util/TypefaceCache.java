/*
 * Loads every .ttf and .otf file in the asset folder fonts once, keyed by the hash of its
 * lowercased name without extension, and reads fonts/map.json for aliases, family membership,
 * weight and style flags and a default font. Lookups by name or family call initialize, then
 * resolve a key plus weight/style flags to an entry in this order: exact flags match, nearest
 * member of the entry's family, the default font, then a system typeface. Entries hold their
 * Typeface only through a soft reference and reload it from assets when it has been collected. An
 * entry whose load fails is removed from every map. The span part replaces StyleSpans with spans
 * that, at measure and draw time, swap the paint's typeface for a family member of matching weight
 * and style.
 */
package de.evlator.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.StyleSpan;
import android.util.SparseArray;
import android.util.SparseIntArray;

import androidx.collection.SparseArrayCompat;

import de.evlator.io.StreamUtil;
import de.evlator.util.Array;
import de.evlator.util.IntSet;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.SoftReference;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keys are String.hashCode values of lowercased names, so names with equal hashes share one slot.
 * Flags pack a weight in the low ten bits, a style in the next two bits, and an optional family
 * selector above those.
 */
public final class TypefaceCache {

    /**
     * The primary font family.
     *
     * @see #FAMILY_PRIMARY
     */
    private static int sPrimaryFamily = 0;

    /**
     * The secondary font family.
     *
     * @see #FAMILY_SECONDARY
     */
    private static int sSecondaryFamily = 0;

    /**
     * The tertiary font family.
     *
     * @see #FAMILY_TERTIARY
     */
    private static int sTertiaryFamily = 0;

    /**
     * The mapping from font keys and font aliases to font entries.
     */
    private static volatile SparseArrayCompat<TypefaceEntry> sFonts;

    /**
     * The mapping from family keys and family aliases to the family members by flags.
     */
    private static SparseArrayCompat<SparseArrayCompat<TypefaceEntry>> sFamilies;

    /**
     * All loaded font entries, empty until initialize loads them.
     */
    private static Array<TypefaceEntry> sFontsFlat = new Array<TypefaceEntry>();

    /**
     * The default font key.
     */
    private static int sDefaultKey = 0;

    /**
     * The asset manager to load asset fonts.
     */
    private static AssetManager sAssetMgr;


    private TypefaceCache() {
    }

    /**
     * Typeface.NORMAL converts to DEFAULT_WEIGHT_STYLE, so this asks for the regular upright
     * member.
     */
    public static Typeface getAssetTypeface(Context context, String filename) {

        return getAssetTypeface(context, filename, Typeface.NORMAL);
    }

    /**
     * Finds a sibling of a typeface this cache handed out earlier, for example the bold member of
     * the same family. searchEntry matches by identity against typefaces that are still held, so a
     * typeface from elsewhere falls back to a system style.
     */
    public static Typeface getAssetTypeface(Typeface base, int style) {

        TypefaceEntry entry = searchEntry(base);

        if (entry != null) {

            // Any key that maps to the entry works, whether a name or an alias. indexOfValue
            // returns the lowest such key. The null context is not a problem here: an entry can
            // only be found after loading has finished, so initialize returns without reading the
            // context.
            return getTypeface(null, sFonts.keyAt(sFonts.indexOfValue(entry)), styleToFlags(style));
        }

        // Styles outside NORMAL to BOLD_ITALIC, such as 5, fall back to NORMAL, matching the range
        // check in styleToFlags.
        return Typeface.defaultFromStyle((style < Typeface.NORMAL || style > Typeface.BOLD_ITALIC) ? Typeface.NORMAL : style);
    }

    /**
     * The filename must be the asset name without its four-character extension, or an alias from
     * map.json, because those are the only keys stored.
     */
    public static Typeface getAssetTypeface(Context context, String filename, int style) {

        return getTypeface(context, filename, styleToFlags(style));
    }

    public static Typeface getTypeface(Context context, String filename, int flags) {

        // A null or empty name selects the default font. If loading has not run yet, sDefaultKey
        // is still 0 at this point. The lookup of key 0 then misses, and the default-key retry in
        // the private getTypeface reaches the loaded default.
        return getTypeface(context, ((filename != null && filename.length() > 0)
            ? filename.toLowerCase(Locale.ENGLISH).hashCode()
            : sDefaultKey), flags);
    }

    /**
     * Picks a font through the family selector bits in flags instead of a name. The style and
     * weight bits in flags then choose the member.
     */
    public static Typeface getTypeface(Context context, int flags) {

        SparseArrayCompat<TypefaceEntry> family = null;

        initialize(context);

        // Only a single selector bit matches a case. A mix such as FAMILY_PRIMARY |
        // FAMILY_SECONDARY, or no bit at all, leaves family null and uses the primary family
        // below.
        switch (flags & FAMILY_MASK) {

        case FAMILY_PRIMARY:
        case FAMILY_SECONDARY:
        case FAMILY_TERTIARY:

            {
                int key;

                switch (flags & FAMILY_MASK) {

                case FAMILY_PRIMARY:

                    key = sPrimaryFamily;
                    break;

                case FAMILY_SECONDARY:

                    key = sSecondaryFamily;
                    break;

                case FAMILY_TERTIARY:

                    key = sTertiaryFamily;
                    break;

                default:

                    key = 0;
                    break;
                }
                family = sFamilies.get(key);
            }
            break;

        default:

            break;
        }

        // An unknown or unset family selector falls back to the primary family. With no families
        // at all, only a system typeface can be returned.
        if (family == null) {

            family = sFamilies.get(sPrimaryFamily);

            if (family == null) {

                return Typeface.defaultFromStyle(flagsToStyle(flags));
            }
        }

        // Empty families are pruned during loading and in removeEntry, so valueAt(0) exists. It is
        // the member with the lowest flags key. Its font key leads into the private getTypeface,
        // which then moves to the nearest family member for the requested flags.
        return getTypeface(context, sFonts.keyAt(sFonts.indexOfValue(family.valueAt(0))), flags);
    }

    /**
     * Resolution order: the exact entry, the nearest family member, the default font once, then a
     * system typeface. The default retry happens at most once, because the recursive call has key
     * equal to sDefaultKey.
     */
    private static Typeface getTypeface(Context context, int key, int flags) {

        TypefaceEntry entry;

        initialize(context);

        // Normalizes to style plus weight, dropping family bits and filling missing parts. For
        // example, FAMILY_PRIMARY | STYLE_ITALIC has no weight bits and becomes STYLE_ITALIC |
        // WEIGHT_NORMAL.
        flags = ((flags & STYLE_MASK) != 0 ? (flags & STYLE_MASK) : STYLE_NORMAL) | ((flags & WEIGHT_MASK) != 0 ? (flags & WEIGHT_MASK) : WEIGHT_NORMAL);

        entry = sFonts.get(key);

        if (entry != null) {

            // An entry whose load failed carries INVALID (-1) flags, which never equal normalized
            // flags. So it never takes this branch again.
            if (entry.flags == flags) {

                Typeface result = entry.getTypeface(sAssetMgr);
                if (result != null) {
                    return result;
                }
                // Drops the unloadable entry from every map before searching, so the nearest
                // search cannot pick it again from its family.
                removeEntry(entry);
            }

            // Returns the entry itself when it has no family or no member with the same style. In
            // that case a font is served even though its flags differ from the request.
            entry = searchNearestEntry(entry, flags);
            if (entry != null) {
                Typeface result = entry.getTypeface(sAssetMgr);
                if (result != null) {
                    return result;
                }
                removeEntry(entry);
            }
        }

        if (key != sDefaultKey) {
            return getTypeface(context, sDefaultKey, flags);
        }

        return Typeface.defaultFromStyle(flagsToStyle(flags));
    }

    /**
     * The context is only read during the first, loading call. Later calls may pass any context,
     * including null.
     */
    public static void initialize(Context context) {

        // A non-null sFonts marks loading as done, as it is set last; loading runs at most once,
        // under the class lock.
        if (sFonts == null) {
            synchronized (TypefaceCache.class) {
                if (sFonts == null) {
                    loadAssetFontEntries(context);
                }
            }
        }
    }

    /**
     * Builds all maps in locals and publishes them at the end. If assets or the fonts folder are
     * missing, empty maps are published and loading is not retried.
     */
    private static void loadAssetFontEntries(Context context) {

        Context applicationContext = context.getApplicationContext();
        Array<TypefaceEntry> array = new Array<TypefaceEntry>();
        SparseArrayCompat<TypefaceEntry> fonts = new SparseArrayCompat<TypefaceEntry>(0);
        SparseArrayCompat<SparseArrayCompat<TypefaceEntry>> families = new SparseArrayCompat<SparseArrayCompat<TypefaceEntry>>(0);
        AssetManager assets = applicationContext.getAssets();
        int defaultKey = 0;

        if (assets != null) {
            String[] filenames;

            try {
                // A failed listing is treated the same as a missing folder: nothing is loaded.
                filenames = assets.list("fonts");
            } catch (IOException e) {
                filenames = null;
            }

            if (filenames != null) {
                // Temporary maps keyed by font or family name hash: font aliases, family aliases,
                // a font's family key, and a font's flags. They are filled from map.json before
                // the font files are scanned.
                SparseArray<IntSet> aliases = new SparseArray<IntSet>();
                SparseArray<IntSet> families0 = new SparseArray<IntSet>();
                SparseIntArray families1 = new SparseIntArray();
                SparseIntArray flags = new SparseIntArray();

                {
                    InputStream in = null;

                    // A missing map.json is allowed. The files are then loaded with default flags
                    // and no aliases or families.
                    try {
                        in = assets.open("fonts/map.json");
                    } catch (IOException e) {
                    }

                    if (in == null) {
                        /* ignore */
                    } else {
                        try {
                            // Expected shape: fonts is an array of objects with name, aliases,
                            // family, weight or type, style and default. families is an optional
                            // array of objects with name and aliases.
                            JSONObject json = new JSONObject(StreamUtil.getContent(in));
                            JSONArray fontsJson = json.getJSONArray("fonts");
                            IntSet as = null;
                            IntSet fs = null;

                            for (int i = 0, n = fontsJson.length(); i < n; i++) {
                                JSONObject fontJson = fontsJson.optJSONObject(i);

                                if (fontJson != null) {
                                    JSONArray aliasesJson = fontJson.optJSONArray("aliases");

                                    if (aliasesJson != null) {
                                        for (int j = 0, m = aliasesJson.length(); j < m; j++) {
                                            String name = aliasesJson.optString(j);

                                            if (name != null && name.length() > 0) {
                                                if (as == null) {
                                                    as = new IntSet();
                                                }
                                                // Aliases collect in as until the font's name is
                                                // known. They are then stored under the name hash
                                                // below.
                                                as.add(name.toLowerCase(Locale.ENGLISH).hashCode());
                                            }
                                        }
                                    }

                                    {
                                        String family = fontJson.optString("family");

                                        if (family != null && family.length() == 0) {
                                            family = null;
                                        }

                                        int flag;

                                        // A numeric weight takes precedence over type. For
                                        // example, weight 1200 with style italic is clamped to
                                        // 1023 and becomes 1023 | STYLE_ITALIC. A negative weight
                                        // becomes 0.
                                        if (fontJson.has("weight")) {
                                            flag = fontJson.optInt("weight");
                                            if (flag < 0) {
                                                flag = 0;
                                            } else if (flag > WEIGHT_MAX) {
                                                flag = WEIGHT_MAX;
                                            }
                                            flag = flag | STYLE_NORMAL;
                                            if (fontJson.has("style")) {
                                                if ("italic".equals(fontJson.opt("style"))) {
                                                    flag = (flag & (~STYLE_MASK)) | STYLE_ITALIC;
                                                } else {
                                                    flag = (flag & (~STYLE_MASK)) | STYLE_NORMAL;
                                                }
                                            }
                                        } else {
                                            // type accepts bold, bolditalic and italic,
                                            // case-insensitively. Any other value keeps the
                                            // default regular upright flags.
                                            String type = fontJson.optString("type");

                                            if (type != null && type.length() > 0) {
                                                type = type.toLowerCase(Locale.ENGLISH);

                                                if (type.equals("bold")) {
                                                    flag = WEIGHT_BOLD | STYLE_NORMAL;
                                                } else if (type.equals("bolditalic")) {
                                                    flag = WEIGHT_BOLD | STYLE_ITALIC;
                                                } else if (type.equals("italic")) {
                                                    flag = WEIGHT_NORMAL | STYLE_ITALIC;
                                                } else {
                                                    flag = DEFAULT_WEIGHT_STYLE;
                                                }
                                            } else {
                                                flag = DEFAULT_WEIGHT_STYLE;
                                            }
                                        }

                                        // Only fonts with aliases, a family or non-default flags
                                        // are recorded. The default marker is read inside this
                                        // branch as well, so it only counts for such fonts.
                                        // Without a name, the collected aliases are discarded.
                                        if (as != null || family != null || flag != DEFAULT_WEIGHT_STYLE) {
                                            String name = fontJson.optString("name");

                                            if (name != null && name.length() > 0) {
                                                name = name.toLowerCase(Locale.ENGLISH);

                                                if (as != null) {
                                                    aliases.put(name.hashCode(), as);
                                                }
                                                if (family != null) {
                                                    // Stores the hash of the family string as written,
                                                    // so a font may name its family by an alias. The
                                                    // families map, built below, maps alias keys to the
                                                    // same member map.
                                                    families1.put(name.hashCode(), family.toLowerCase(Locale.ENGLISH).hashCode());
                                                }
                                                if (flag != DEFAULT_WEIGHT_STYLE) {
                                                    flags.put(name.hashCode(), flag);
                                                }
                                                if (fontJson.optBoolean("default")) {
                                                    defaultKey = name.hashCode();
                                                }
                                            }
                                            as = null;
                                        }
                                    }
                                }
                            }

                            {
                                // The first three families listed become the primary, secondary
                                // and tertiary families, in that order. These statics are set
                                // during loading, before sFonts is published.
                                JSONArray familiesJson = json.optJSONArray("families");
                                int count;

                                if (familiesJson != null) {
                                    count = familiesJson.length();
                                } else {
                                    count = 0;
                                }

                                for (int i = 0; i < count; i++) {
                                    JSONObject familyJson = familiesJson.optJSONObject(i);

                                    if (familyJson != null) {
                                        JSONArray aliasesJson = familyJson.optJSONArray("aliases");

                                        if (aliasesJson != null) {
                                            for (int j = 0, n = aliasesJson.length(); j < n; j++) {
                                                String name = aliasesJson.optString(j);

                                                if (name != null && name.length() > 0) {
                                                    if (fs == null) {
                                                        fs = new IntSet();
                                                    }
                                                    fs.add(name.toLowerCase(Locale.ENGLISH).hashCode());
                                                }
                                            }
                                        }

                                        {
                                            String family = familyJson.optString("name");

                                            if (family != null && family.length() > 0) {
                                                family = family.toLowerCase(Locale.ENGLISH);
                                            }
                                            if (fs != null) {
                                                families0.put(family.hashCode(), fs);
                                                fs = null;
                                            }
                                            if (sPrimaryFamily == 0) {
                                                sPrimaryFamily = family.hashCode();
                                            } else if (sSecondaryFamily == 0) {
                                                sSecondaryFamily = family.hashCode();
                                            } else if (sTertiaryFamily == 0) {
                                                sTertiaryFamily = family.hashCode();
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (JSONException e) {
                        } catch (IOException e) {
                        } finally {
                            // in is non-null here, because this block only runs when open
                            // succeeded. A JSON or read error keeps whatever was parsed before it.
                            try {
                                in.close();
                            } catch (Throwable th) {
                            }
                        }
                    }
                }

                // The family name and all its aliases point to one shared member map. A member
                // added under any of these keys is therefore visible through all of them.
                for (int i = families0.size() - 1; i >= 0; i--) {
                    int key = families0.keyAt(i);
                    SparseArrayCompat<TypefaceEntry> entries = new SparseArrayCompat<TypefaceEntry>(0);
                    families.put(key, entries);

                    IntSet fs = families0.valueAt(i);

                    for (int j = fs.size() - 1; j >= 0; j--) {
                        families.put(fs.get(j), entries);
                    }
                }

                for (int filenameCount = filenames.length, i = 0; i < filenameCount; i++) {
                    String filename = filenames[i];
                    String suffix = filename.toLowerCase(Locale.ENGLISH);

                    // Files with other extensions in the folder are ignored.
                    if (suffix.endsWith(".otf") || suffix.endsWith(".ttf")) {

                        // For example, Body-Bold.TTF lowercases to body-bold.ttf, and the key is
                        // the hash of body-bold, matching how names from map.json are hashed.
                        int key = suffix.subSequence(0, suffix.length() - 4).hashCode();
                        TypefaceEntry entry = new TypefaceEntry();

                        entry.filename = filename;
                        entry.family = families1.get(key);
                        // Fonts not mentioned in map.json get family 0 (none) and regular upright
                        // flags, because SparseIntArray returns the given default on a miss.
                        entry.flags = flags.get(key, DEFAULT_WEIGHT_STYLE);

                        if (entry.family != 0) {
                            SparseArrayCompat<TypefaceEntry> typefaces = families.get(entry.family);

                            if (typefaces == null) {
                                typefaces = new SparseArrayCompat<TypefaceEntry>(1);
                                families.put(entry.family, typefaces);
                            }
                            // Members are keyed by flags, so a later font with the same flags in a
                            // family replaces the earlier one there. Both stay reachable by name.
                            typefaces.put(entry.flags, entry);
                        }

                        // The name key and each alias key point to the same entry. A later put on
                        // an equal key replaces the earlier entry.
                        fonts.put(key, entry);
                        array.push(entry);

                        IntSet keys = aliases.get(key);

                        if (keys != null) {
                            for (int j = 0, count = keys.size(); j < count; j++) {
                                fonts.put(keys.get(j), entry);
                            }
                        }
                    }
                }

                // Removes families declared in map.json that got no font file. Every key sharing
                // the empty map, the name and its aliases, is removed.
                for (int i = 0; i < families.size(); i++) {
                    SparseArrayCompat<TypefaceEntry> entries= families.valueAt(i);

                    if (entries.size() == 0) {
                        while (true) {
                            int index = families.indexOfValue(entries);

                            if (index < 0) {
                                break;
                            }
                            families.removeAt(index);
                        }
                        // All other keys for this map lie after index i, because an earlier one
                        // would already have removed them all. Stepping back re-examines the slot
                        // that shifted into position i.
                        i--;
                    }
                }
            }
        }

        // sFonts is assigned last, because initialize treats a non-null sFonts as the sign that
        // every other field is ready.
        sAssetMgr = applicationContext.getAssets();
        sFamilies = families;
        sFontsFlat = array;
        sDefaultKey = defaultKey;
        sFonts = fonts;
    }

    /**
     * Uses absolute flags, so a bold span selects weight 700 rather than adding to the current
     * weight.
     */
    public static CharSequence updateStyleSpans(CharSequence text) {

        return updateStyleSpans(text, false);
    }

    /**
     * With convertStyleAndWeight set, bold adds 300 to the current font's weight, and italic keeps
     * the current weight. SpannableString.valueOf returns its argument when it already is a
     * SpannableString, so such text is changed in place.
     */
    public static CharSequence updateStyleSpans(CharSequence text, boolean convertStyleAndWeight) {

        if (text instanceof Spanned) {
            int length = text.length();
            Spanned spans = (Spanned)text;

            // Without a StyleSpan the text is returned unchanged.
            if (spans.getSpans(0, length, StyleSpan.class).length > 0) {
                SpannableString spannable = SpannableString.valueOf(text);
                StyleSpan[] array = spannable.getSpans(0, length, StyleSpan.class);

                for (int i = 0; i < array.length; i++) {
                    // The new span keeps the old span's range and span flags, so it covers exactly
                    // the same characters with the same inclusivity.
                    spannable.setSpan(new TypefaceCacheStyleSpan(array[i].getStyle(), convertStyleAndWeight),
                        spannable.getSpanStart(array[i]),
                        spannable.getSpanEnd(array[i]),
                        spannable.getSpanFlags(array[i]));
                    spannable.removeSpan(array[i]);
                }

                text = spannable;
            }
        }

        return text;
    }

    /**
     * Identity match against cached typefaces only. Entries never loaded, or whose typeface has
     * been collected, never match.
     */
    private static TypefaceEntry searchEntry(Typeface font) {

        for (int i = 0, n = sFontsFlat.size(); i < n; i++) {
            TypefaceEntry entry = sFontsFlat.get(i);

            if (entry.getTypeface() == font) {
                return entry;
            }
        }

        return null;
    }

    private static TypefaceEntry searchNearestEntry(TypefaceEntry entry, int flags) {

        // Searches the family only when the entry belongs to one and does not already carry the
        // requested flags. Otherwise, or when the family has no usable member, the entry itself is
        // returned.
        if (entry.family != 0 && entry.flags != flags) {
            TypefaceEntry nearest = searchNearestEntry(sFamilies.get(entry.family), flags);

            if (nearest != null) {
                entry = nearest;
            }
        }

        return entry;
    }

    /**
     * Returns null for a missing family or when no member has the requested style. Weight is
     * matched approximately, but style is never.
     */
    private static TypefaceEntry searchNearestEntry(SparseArrayCompat<TypefaceEntry> entries, int flags) {

        TypefaceEntry entry;

        if (entries == null) {
            return null;
        }

        // An exact flags key hits directly, because family members are stored under their flags.
        entry = entries.get(flags & (STYLE_MASK | WEIGHT_MASK));
        if (entry != null) {
            return entry;
        }

        int size = entries.size();
        int weight = (flags & WEIGHT_MASK);
        int style = (flags & STYLE_MASK);
        int finalDifference = 0;

        entry = null;
        for (int i = 0; i < size; i++) {
            TypefaceEntry check = entries.valueAt(i);

            if ((check.flags & STYLE_MASK) == style) {
                if (entry == null) {
                    finalDifference = Math.abs((check.flags & WEIGHT_MASK) - weight);
                    entry = check;
                } else {
                    int difference = Math.abs((check.flags & WEIGHT_MASK) - weight);
                    // Picks the smallest weight distance and breaks ties toward the heavier
                    // weight. For example, a request for 500 against members 400 and 600 has
                    // distance 100 each, and 600 wins.
                    if (difference < finalDifference ||
                        ((difference == finalDifference && (check.flags & WEIGHT_MASK) > (entry.flags & WEIGHT_MASK)))) {
                        entry = check;
                        finalDifference = difference;
                    }
                }
            }
        }

        return entry;
    }

    /**
     * Removes the entry from every structure, so no later lookup offers it. Callers use this after
     * its asset failed to load.
     */
    private static void removeEntry(TypefaceEntry entry) {

        // The entry may sit under several keys, its name plus aliases. Adjusting i and n keeps the
        // scan correct after each removal.
        for (int i = 0, n = sFonts.size(); i < n; i++) {
            if (sFonts.valueAt(i) == entry) {
                sFonts.removeAt(i);
                i--;
                n--;
            }
        }
        {
            int index = sFontsFlat.indexOf(entry);
            if (index >= 0) {
                sFontsFlat.remove(index);
            }
        }
        if (entry.family != 0) {
            SparseArrayCompat<TypefaceEntry> entries = sFamilies.get(entry.family);

            if (entries != null) {
                // Misses when another font with the same flags replaced this one in the family
                // map. The family is then left untouched.
                int index = entries.indexOfValue(entry);

                if (index >= 0) {
                    entries.removeAt(index);

                    if (entries.size() == 0) {
                        // The emptied map is shared by the family name and its aliases. Scanning
                        // backwards removes each key without skipping an index.
                        for (int j = sFamilies.size() - 1; j >= 0; j--) {
                            if (sFamilies.valueAt(j) == entries) sFamilies.removeAt(j);
                        }
                    }
                }
            }
        }
    }

    public static int flagsToStyle(int flags) {

        // Bold from weight 700 upward, italic only for STYLE_ITALIC. For example, STYLE_ITALIC |
        // WEIGHT_MEDIUM (500) gives ITALIC, and STYLE_NORMAL | 900 gives BOLD.
        return ((((flags & STYLE_MASK) == STYLE_ITALIC) ? Typeface.ITALIC : Typeface.NORMAL) | (((flags & WEIGHT_MASK) >= WEIGHT_BOLD_MIN) ? Typeface.BOLD : Typeface.NORMAL));
    }

    public static int styleToFlags(int style) {

        // Out-of-range styles, such as 5, give the default flags. Otherwise BOLD maps to weight
        // 700, and ITALIC maps to STYLE_ITALIC.
        return ((style < Typeface.NORMAL || style > Typeface.BOLD_ITALIC) ? DEFAULT_WEIGHT_STYLE : (
            (((style & Typeface.ITALIC) != 0) ? STYLE_ITALIC : STYLE_NORMAL)
            | (((style & Typeface.BOLD) != 0) ? WEIGHT_BOLD : WEIGHT_REGULAR)));
    }

    /**
     * One font file. The same object is shared by its name key, its alias keys, its family map and
     * the flat list.
     */
    private static class TypefaceEntry {

        /**
         * Asset name relative to the fonts folder, extension included.
         */
        String filename;
        /**
         * Soft, so the system may free the typeface under memory pressure. getTypeface then
         * reloads it.
         */
        Reference<Typeface> ref;
        /**
         * Family key from map.json, possibly an alias, or 0 when the font has no family.
         */
        int family;
        /**
         * Weight | style as read from map.json, or INVALID after a failed load.
         */
        int flags;


        /**
         * Returns the held typeface or loads it again from assets. A null result marks the entry
         * INVALID, and callers then call removeEntry.
         */
        Typeface getTypeface(AssetManager assets) {

            if (ref != null) {
                Typeface typeface = ref.get();

                if (typeface != null) {
                    return typeface;
                }
                ref = null;
            }

            Typeface typeface = Typeface.createFromAsset(assets, "fonts/" + filename);

            if (typeface == null) {
                flags = INVALID;
                return null;
            }

            ref = new SoftReference<Typeface>(typeface);
            return typeface;
        }

        /**
         * Never loads. It only reports a typeface that is currently held, which is what identity
         * matching in searchEntry needs.
         */
        Typeface getTypeface() {

            if (ref != null) {
                Typeface typeface = ref.get();

                if (typeface != null) {
                    return typeface;
                }
                ref = null;
            }

            return null;
        }
    }

    public static class TypefaceCacheStyleSpan extends MetricAffectingSpan {

        /**
         * Either absolute weight | style flags, APPEND with a weight to add and an optional style,
         * or INVALID for unknown styles, in which case the span does nothing.
         */
        private int aFlags;


        public TypefaceCacheStyleSpan(int style) {
            this(style, false);
        }

        public TypefaceCacheStyleSpan(int style, boolean convertStyleAndWeight) {
            if (convertStyleAndWeight) {
                if (style == Typeface.NORMAL) {
                    aFlags = DEFAULT_WEIGHT_STYLE;
                } else if (style == Typeface.BOLD) {
                    // Style bits stay 0, so apply keeps the current font's style and adds 300 to
                    // its weight.
                    aFlags = (APPEND | APPEND_WEIGHT_BOLD);
                } else if (style == Typeface.ITALIC) {
                    // Weight bits 0 add nothing, so the current weight is kept and only the style
                    // changes to italic.
                    aFlags = (STYLE_ITALIC | APPEND | 0);
                } else if (style == Typeface.BOLD_ITALIC) {
                    aFlags = (STYLE_ITALIC | APPEND | APPEND_WEIGHT_BOLD);
                } else {
                    aFlags = INVALID;
                }
            } else {
                // Absolute mode: the target weight and style replace whatever the paint currently
                // uses.
                if (style == Typeface.BOLD) {
                    aFlags = WEIGHT_BOLD | STYLE_NORMAL;
                } else if (style == Typeface.ITALIC) {
                    aFlags = WEIGHT_NORMAL | STYLE_ITALIC;
                } else if (style == Typeface.BOLD_ITALIC) {
                    aFlags = WEIGHT_BOLD | STYLE_ITALIC;
                } else if (style == Typeface.NORMAL) {
                    aFlags = DEFAULT_WEIGHT_STYLE;
                } else {
                    aFlags = INVALID;
                }
            }
        }

        /**
         * Swaps the paint's typeface for a sibling of its current font when that font came from
         * this cache. Otherwise it picks a system typeface.
         */
        private static void apply(TextPaint paint, int flags) {

            Typeface base = paint.getTypeface();

            if (base != null) {
                TypefaceEntry entry = searchEntry(base);

                if (entry != null) {
                    if ((flags & APPEND) != 0) {
                        // For example, a regular upright entry with a bold append span gives
                        // min(1023, 400 + 300) | STYLE_NORMAL, which is 700 upright. A 900 entry
                        // gives 1023, so the nearest search then picks the heaviest member of that
                        // style.
                        flags = ((Math.min(WEIGHT_MASK, (entry.flags & WEIGHT_MASK) + (flags & WEIGHT_MASK)) | ((flags & STYLE_MASK) == 0 ? (entry.flags & STYLE_MASK) : (flags & STYLE_MASK))));
                    }

                    TypefaceEntry nearest = searchNearestEntry(entry, flags);
                    // No better family member exists, so the paint is left as it is.
                    if (nearest == entry) {
                        return;
                    }

                    Typeface typeface = nearest.getTypeface(sAssetMgr);

                    if (typeface != null) {
                        if (typeface != base) {
                            paint.setTypeface(typeface);
                        }
                        return;
                    }

                    // Entry and flags are then handled by the system fallback. Flags were
                    // rewritten without APPEND above, so the absolute branch below applies.
                    removeEntry(nearest);
                }
            }

            Typeface typeface;

            // Append mode keeps bold and italic that the paint already fakes through fake-bold
            // text or a text skew.
            if ((flags & APPEND) != 0) {
                typeface = Typeface.defaultFromStyle((((WEIGHT_MASK & flags) > 0 || paint.isFakeBoldText()) ? Typeface.BOLD : 0)
                    | ((((flags & STYLE_MASK) == STYLE_ITALIC) || paint.getTextSkewX() != 0) ? Typeface.ITALIC : 0));
            } else {
                typeface = Typeface.defaultFromStyle(flagsToStyle(flags));
            }

            if (typeface != base) {
                paint.setTypeface(typeface);
            }
        }

        /**
         * Measurement and drawing apply the same change, so layout widths match the drawn glyphs.
         */
        @Override
        public void updateMeasureState(TextPaint ds) {

            if (aFlags != INVALID) {
                apply(ds, aFlags);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {

            if (aFlags != INVALID) {
                apply(ds, aFlags);
            }
        }

        /**
         * In append mode, any added weight counts as bold. In absolute mode, only weights from 700
         * upward count.
         */
        public boolean isBold() {

            if (aFlags == INVALID) {
                return false;
            }

            if ((aFlags & APPEND) != 0) {
                return (aFlags & WEIGHT_MASK) > 0;
            } else {
                return (aFlags & WEIGHT_MASK) >= WEIGHT_BOLD_MIN;
            }
        }
    }


    /**
     * The thin weight style.
     *
     * @see #WEIGHT_MASK
     * @see #STYLE_NORMAL
     */
    public static final int WEIGHT_THIN = 100;

    /**
     * The light weight style.
     *
     * @see #WEIGHT_MASK
     * @see #STYLE_NORMAL
     */
    public static final int WEIGHT_LIGHT = 300;

    /**
     * The regular or normal weight style.
     *
     * These both weights are the same.
     *
     * @see #WEIGHT_NORMAL
     * @see #WEIGHT_MASK
     * @see #STYLE_NORMAL
     */
    public static final int WEIGHT_REGULAR = 400;

    /**
     * The regular or normal weight style.
     *
     * These both weights are the same.
     *
     * @see #WEIGHT_REGULAR
     * @see #WEIGHT_MASK
     * @see #STYLE_NORMAL
     */
    public static final int WEIGHT_NORMAL = WEIGHT_REGULAR;

    /**
     * The medium weight style.
     *
     * @see #WEIGHT_MASK
     * @see #STYLE_NORMAL
     */
    public static final int WEIGHT_MEDIUM = 500;

    /**
     * The bold weight style.
     *
     * @see #WEIGHT_MASK
     */
    public static final int WEIGHT_BOLD = 700;

    /**
     * The ultra bold weight style.
     *
     * This weight is the same as {@link #WEIGHT_BLACK}.
     *
     * @see #WEIGHT_BLACK
     * @see #WEIGHT_MASK
     */
    public static final int WEIGHT_ULTRA_BOLD = 900;

    /**
     * The black weight style.
     *
     * This weight is the same as {@link #WEIGHT_ULTRA_BOLD}.
     *
     * @see #WEIGHT_ULTRA_BOLD
     * @see #WEIGHT_MASK
     */
    public static final int WEIGHT_BLACK = 900;

    /**
     * The weight style bit mask.
     *
     * @see #WEIGHT_THIN
     * @see #WEIGHT_LIGHT
     * @see #WEIGHT_REGULAR
     * @see #WEIGHT_NORMAL
     * @see #WEIGHT_MEDIUM
     * @see #WEIGHT_BOLD
     * @see #WEIGHT_ULTRA_BOLD
     * @see #WEIGHT_BLACK
     */
    public static final int WEIGHT_MASK = 0x3ff;

    /**
     * The normal style.
     *
     * This style marks a regular and normal version of a font family.
     *
     * @see #WEIGHT_MASK
     * @see #STYLE_MASK
     */
    public static final int STYLE_NORMAL = 0x400;

    /**
     * The italic style.
     *
     * A font family with italic font style.
     *
     * @see #WEIGHT_MASK
     * @see #STYLE_MASK
     */
    public static final int STYLE_ITALIC = 0x800;

    /**
     * The style bit mask.
     *
     * @see #STYLE_NORMAL
     * @see #STYLE_ITALIC
     */
    public static final int STYLE_MASK = 0xc00;

    /**
     * The default style.
     *
     * @see #WEIGHT_NORMAL
     * @see #STYLE_NORMAL
     */
    public static final int DEFAULT_WEIGHT_STYLE = WEIGHT_NORMAL | STYLE_NORMAL;

    /**
     * The primary font family.
     *
     * @see #sPrimaryFamily
     */
    public static final int FAMILY_PRIMARY = 0x1000;

    /**
     * The secondary font family.
     *
     * @see #sSecondaryFamily
     */
    public static final int FAMILY_SECONDARY = 0x2000;

    /**
     * The tertiary font family.
     *
     * @see #sTertiaryFamily
     */
    public static final int FAMILY_TERTIARY = 0x4000;

    /**
     * The mask of all font families.
     *
     * @see #sPrimaryFamily
     * @see #sSecondaryFamily
     * @see #sTertiaryFamily
     * @see #FAMILY_PRIMARY
     * @see #FAMILY_SECONDARY
     * @see #FAMILY_TERTIARY
     */
    public static final int FAMILY_MASK = FAMILY_PRIMARY | FAMILY_SECONDARY | FAMILY_TERTIARY;

    /**
     * Lowest weight that flagsToStyle and isBold treat as bold.
     */
    private static final int WEIGHT_BOLD_MIN = WEIGHT_BOLD;

    /**
     * Upper clamp for weights read from map.json, equal to the largest value the weight bits hold.
     */
    private static final int WEIGHT_MAX = WEIGHT_MASK;

    /**
     * All bits set, so it never equals normalized flags. It marks both failed entries and spans
     * that ignore their style.
     */
    private static final int INVALID = -1;

    /**
     * Marks flags whose weight is added to the weight of the current font.
     */
    private static final int APPEND = 0x1 << 31;

    /**
     * The weight added by an appending bold style span.
     */
    private static final int APPEND_WEIGHT_BOLD = 300;
}
