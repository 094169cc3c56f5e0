package de.evlator.util;

public final class Helper {

	public static final String EMPTY_STRING = "";
	public static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

	private Helper() {
	}

	/**
	 * Returns the smallest (1 << i) - 12 for i in 4..31 that holds pNeed, else pNeed itself.
	 * Example: 40000 gives 65524.
	 */
	public static int idealByteArraySize(final int pNeed) {
		for (int i = 4; i < 32; i++) {
			if (pNeed <= (1 << i) - 12) return (1 << i) - 12;
		}
		return pNeed;
	}

	/**
	 * Null-safe; two nulls are equal.
	 */
	public static boolean equals(final Object pA, final Object pB) {
		return pA == null ? pB == null : pA.equals(pB);
	}

	/**
	 * Returns null for null or "", else pValue.
	 */
	public static String selectNotEmpty(final String pValue) {
		return pValue == null || pValue.length() == 0 ? null : pValue;
	}

	public static <T> T selectNotNull(final T pValue, final T pFallback) {
		return pValue != null ? pValue : pFallback;
	}

	/**
	 * Null-safe String.trim.
	 */
	public static String trim(final String pValue) {
		return pValue == null ? null : pValue.trim();
	}

	/**
	 * Index of the first pChar in pText, or -1.
	 */
	public static int indexOf(final CharSequence pText, final char pChar) {
		for (int i = 0, n = pText.length(); i < n; i++) {
			if (pText.charAt(i) == pChar) return i;
		}
		return -1;
	}

}
