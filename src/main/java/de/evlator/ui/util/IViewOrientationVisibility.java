package de.evlator.ui.util;

/**
 * A view shown only in one orientation: 0 (always), Configuration.ORIENTATION_LANDSCAPE or
 * Configuration.ORIENTATION_PORTRAIT.
 */
public interface IViewOrientationVisibility {

	int getOrientationVisibility();

	void setOrientationVisibility(int orientationVisibility);

}
