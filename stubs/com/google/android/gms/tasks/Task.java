/*
 * Stand-in for the Google Play services Tasks API, which is not served here: runs its work on the
 * main looper and then calls the success or failure listeners there. The stand-ins never cancel a
 * Task, so canceled listeners are never called.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class Task<T>
{
	private final Handler aHandler = new Handler(Looper.getMainLooper());
	private final List<Runnable> aPending = new ArrayList<>();
	private boolean aComplete;
	private T aResult;
	private Exception aException;

	public Task(final Callable<T> pWork)
	{
		aHandler.post(() -> {
			try
			{
				aResult = pWork.call();
			}
			catch (Exception e)
			{
				aException = e;
			}
			aComplete = true;
			for (Runnable listener : aPending)
			{
				listener.run();
			}
			aPending.clear();
		});
	}

	public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> pListener)
	{
		return whenComplete(() -> {
			if (aException == null)
				pListener.onSuccess(aResult);
		});
	}

	public Task<T> addOnFailureListener(final OnFailureListener pListener)
	{
		return whenComplete(() -> {
			if (aException != null)
				pListener.onFailure(aException);
		});
	}

	public Task<T> addOnCanceledListener(final OnCanceledListener pListener)
	{
		return this;
	}

	/**
	 * Before completion the listener waits for the work; afterwards it is posted to the main looper.
	 */
	private Task<T> whenComplete(final Runnable pListener)
	{
		if (aComplete)
			aHandler.post(pListener);
		else
			aPending.add(pListener);
		return this;
	}
}
