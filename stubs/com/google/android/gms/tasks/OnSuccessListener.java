/*
 * Stand-in for the Google Play services Tasks API, which is not served here: listener for a
 * successful Task.
 */
package com.google.android.gms.tasks;

public interface OnSuccessListener<T>
{
	void onSuccess(T pResult);
}
