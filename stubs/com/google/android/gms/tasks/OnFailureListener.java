/*
 * Stand-in for the Google Play services Tasks API, which is not served here: listener for a
 * failed Task.
 */
package com.google.android.gms.tasks;

public interface OnFailureListener
{
	void onFailure(Exception pException);
}
