/*
 * Stand-in for the ad SDK's missing class, which is not served here: a learning tag sent with an ad
 * request. Nothing creates one here; a tag only gives its URL form.
 */
package com.velrolia.android.sdk.learningtag;

public abstract class LearningTag
{
	public abstract String asUrlComponent();
}
