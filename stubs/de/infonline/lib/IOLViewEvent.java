/*
 * Stand-in for the INFOnline measurement library, which is not served here: a view event.
 */
package de.infonline.lib;

public class IOLViewEvent extends IOLEvent
{
	public enum IOLViewEventType
	{
		Appeared, Refreshed
	}

	public IOLViewEvent(final IOLViewEventType pType, final String pCategory, final String pComment)
	{
		super("view", pType.name(), pCategory, pComment);
	}
}
