/*
 * Cervical mucus kinds, each pairing a number used in stored JSON with text and abbreviation
 * string resources; valueOf maps a stored number back to its kind.
 */
package de.evlator.neunmonate.model;

import android.content.res.Resources;

import de.evlator.neunmonate.R;

public enum CervicalMucusType {
	Undetermined (0, R.string.cervical_mucus_type_text_undetermined, R.string.cervical_mucus_type_abbreviation_undetermined),
	Creamy       (1, R.string.cervical_mucus_type_text_creamy,       R.string.cervical_mucus_type_abbreviation_creamy      ),
	Spinnable    (2, R.string.cervical_mucus_type_text_spinnable,    R.string.cervical_mucus_type_abbreviation_spinnable   ),
	Clear        (3, R.string.cervical_mucus_type_text_clear,        R.string.cervical_mucus_type_abbreviation_clear       ),
	Dry          (4, R.string.cervical_mucus_type_text_dry,          R.string.cervical_mucus_type_abbreviation_dry         ),
	;

	public final int textResId;
	public final int abbreviationResId;

	/**
	 * Number written to and read from JSON; valueOf returns the first kind with a matching number.
	 */
	final int jsonType;

	private String abbreviation;
	private String text;

	private CervicalMucusType(final int jsonType, final int textResId, final int abbreviationResId) {
		this.jsonType = jsonType;

		this.textResId = textResId;
		this.abbreviationResId = abbreviationResId;
	}

	/**
	 * The first call caches the resolved string, so later calls return it whatever Resources is
	 * passed; a zero resource id yields null.
	 */
	public String getAbbreviation(final Resources res) {
		String text = abbreviation;
		if (text == null && abbreviationResId != 0) {
			abbreviation = text = res.getString(abbreviationResId);
		}
		return text;
	}

	/**
	 * Linear search over the kinds; an unknown number gives null rather than an exception.
	 */
	static CervicalMucusType valueOf(final int jsonType) {
		CervicalMucusType result = null;

		for (final CervicalMucusType type : values()) {
			if (type.jsonType == jsonType) {
				result = type;
				break;
			}
		}

		return result;
	}
}
