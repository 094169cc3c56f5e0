/*
 * Stand-in for the INFOnline measurement library, which is not served here: an event with its identifier,
 * state, category and comment.
 */
package de.infonline.lib;

public abstract class IOLEvent
{
	private final String aIdentifier;
	private final String aState;
	private final String aCategory;
	private final String aComment;

	protected IOLEvent(final String pIdentifier, final String pState, final String pCategory, final String pComment)
	{
		aIdentifier = pIdentifier;
		aState = pState;
		aCategory = pCategory;
		aComment = pComment;
	}

	public String getIdentifier()
	{
		return aIdentifier;
	}

	public String getState()
	{
		return aState;
	}

	public String getCategory()
	{
		return aCategory;
	}

	public String getComment()
	{
		return aComment;
	}
}
