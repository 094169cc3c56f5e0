/*
 * Stand-in for the Firebase core SDK, which is not served here: keeps the application context
 * for the other Firebase stand-ins.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp
{
	private static FirebaseApp sInstance;

	private final Context aApplicationContext;

	private FirebaseApp(final Context pApplicationContext)
	{
		aApplicationContext = pApplicationContext;
	}

	/**
	 * Each call makes the given context's application the default app.
	 */
	public static FirebaseApp initializeApp(final Context pContext)
	{
		sInstance = new FirebaseApp(pContext.getApplicationContext());
		return sInstance;
	}

	/**
	 * @return the default app, or null before {@link #initializeApp(Context)}.
	 */
	public static FirebaseApp getInstance()
	{
		return sInstance;
	}

	public Context getApplicationContext()
	{
		return aApplicationContext;
	}
}
