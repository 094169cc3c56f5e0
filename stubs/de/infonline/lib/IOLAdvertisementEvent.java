/*
 * Stand-in for the INFOnline measurement library, which is not served here: an advertisement event.
 */
package de.infonline.lib;

public class IOLAdvertisementEvent extends IOLEvent
{
	public enum IOLAdvertisementEventType
	{
		Open, Close
	}

	public IOLAdvertisementEvent(final IOLAdvertisementEventType pType)
	{
		super("advertisement", pType.name(), null, null);
	}
}
