/*
 * Stand-in for the INFOnline measurement library, which is not served here: the privacy settings.
 */
package de.infonline.lib;

public enum IOLSessionPrivacySetting
{
	LIN
}
