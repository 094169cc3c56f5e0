/*
 * Stand-in for the INFOnline measurement library, which is not served here: a login event.
 */
package de.infonline.lib;

public class IOLLoginEvent extends IOLEvent
{
	public enum IOLLoginEventType
	{
		Succeeded, Failed, Logout
	}

	public IOLLoginEvent(final IOLLoginEventType pType)
	{
		super("login", pType.name(), null, null);
	}
}
