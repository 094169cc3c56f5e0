/*
 * Stand-in for the INFOnline measurement library, which is not served here: the session types.
 */
package de.infonline.lib;

public enum IOLSessionType
{
	SZM
}
