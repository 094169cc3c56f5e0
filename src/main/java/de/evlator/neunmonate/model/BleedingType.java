/*
 * Lists the bleeding strengths with their stored integer code and their text and abbreviation
 * string resources; valueOf(int) maps a stored code back to a constant.
 */
package de.evlator.neunmonate.model;

import android.content.res.Resources;

import androidx.annotation.NonNull;

import de.evlator.neunmonate.R;

public enum BleedingType {

    None(0, R.string.bleeding_type_text_none, R.string.bleeding_type_abbreviation_none),
    Spotting(4, R.string.bleeding_type_text_spotting, R.string.bleeding_type_abbreviation_spotting),
    Weak(1, R.string.bleeding_type_text_weak, R.string.bleeding_type_abbreviation_weak),
    Medium(2, R.string.bleeding_type_text_medium, R.string.bleeding_type_abbreviation_medium),
    Strong(3, R.string.bleeding_type_text_strong, R.string.bleeding_type_abbreviation_strong);

    /**
     * Stored code, which does not follow declaration order: Spotting is 4, while Weak to Strong
     * are 1 to 3.
     */
    final int jsonType;
    public final int textResId;
    public final int abbreviationResId;

    private String text;
    private String abbreviation;

    BleedingType(int jsonType, int textResId, int abbreviationResId) {
        this.jsonType = jsonType;
        this.textResId = textResId;
        this.abbreviationResId = abbreviationResId;
    }

    public String getAbbreviation(@NonNull Resources res) {
        // Resolves the abbreviation on the first call when a resource id is set and caches it on
        // the constant; later calls return the cached string whatever Resources they are given.
        return (this.abbreviation = (this.abbreviation == null && this.abbreviationResId != 0) ? res.getString(abbreviationResId) : this.abbreviation);
    }

    /**
     * Linear search over all constants; a code with no match gives null.
     */
    @SuppressWarnings("unused")
    static BleedingType valueOf(int jsonType) {
        BleedingType type = null;
        for (BleedingType t : BleedingType.values()) {
            if (t.jsonType == jsonType) {
                type = t;
                break;
            }
        }
        return type;
    }

}
