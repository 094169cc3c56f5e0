/*
 * Stand-in for the Google Play services Tasks API, which is not served here: listener for a
 * canceled Task.
 */
package com.google.android.gms.tasks;

public interface OnCanceledListener
{
	void onCanceled();
}
