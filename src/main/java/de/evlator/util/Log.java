package de.evlator.util;

/**
 * Wraps android.util.Log. The tag may be a String (used as it is), a Class (its simple name) or
 * any other object (the simple name of its class). Nothing below LOGLEVEL_MINIMUM is logged.
 */
public final class Log {

	/**
	 * An android.util.Log level, e.g. 5 (WARN) lets only w and e through.
	 */
	public static int LOGLEVEL_MINIMUM = android.util.Log.VERBOSE;

	private Log() {
	}

	public static void d(final Object pTag, final String pMessage) {
		if (LOGLEVEL_MINIMUM <= android.util.Log.DEBUG) android.util.Log.d(toTag(pTag), pMessage);
	}

	public static void w(final Object pTag, final String pMessage) {
		if (LOGLEVEL_MINIMUM <= android.util.Log.WARN) android.util.Log.w(toTag(pTag), pMessage);
	}

	public static void e(final Object pTag, final String pMessage) {
		if (LOGLEVEL_MINIMUM <= android.util.Log.ERROR) android.util.Log.e(toTag(pTag), pMessage);
	}

	public static void e(final Object pTag, final Throwable pThrowable) {
		if (LOGLEVEL_MINIMUM <= android.util.Log.ERROR) android.util.Log.e(toTag(pTag), String.valueOf(pThrowable.getMessage()), pThrowable);
	}

	private static String toTag(final Object pTag) {
		if (pTag instanceof String) return (String) pTag;
		if (pTag instanceof Class) return ((Class<?>) pTag).getSimpleName();
		return pTag.getClass().getSimpleName();
	}

}
