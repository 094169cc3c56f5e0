package de.evlator.ui.util;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class SoftInputUtil {

	private SoftInputUtil() {
	}

	/**
	 * Hides the soft keyboard shown for any view in pView's window, so also for a focused view
	 * anywhere below pView.
	 */
	public static void hideSoftKeyboardRecursive(final View pView) {
		final InputMethodManager lManager = (InputMethodManager) pView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		lManager.hideSoftInputFromWindow(pView.getWindowToken(), 0);
	}

}
