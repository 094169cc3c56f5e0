/*
 * Lets a view accept a listener that is told when its pressed state changes.
 */
package de.evlator.ui.util;

import android.view.View;

public interface IViewPressedSupport {

	public interface OnPressedListener {
		public void onPressedChanged(View v, boolean isPressed);
	}
	
	public void setOnPressedChangedListener(OnPressedListener listener);
}
