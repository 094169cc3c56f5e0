package de.evlator.ui.util;

/**
 * Alpha for views that emulate it below API 11.
 */
public interface IViewAlphaBackport {

	float getAlpha();

	void setAlpha(float alpha);

}
