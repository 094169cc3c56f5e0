/*
 * Keeps a single shared instance that loads Firebase Remote Config: initConfig applies settings
 * with a twelve-hour minimum fetch interval and then the XML defaults, and fetchConfigIfAvailable
 * later fetches and activates remote values. fetchConfig returns early until initConfig has set
 * the Firebase instance. Each successful defaults or activation step re-reads the switchToOvy flag
 * and notifies sObservable. Two state fields track the defaults stage and the remote stage
 * separately, and a stage counts as loaded once it has succeeded or failed.
 */
package de.evlator.neunmonate.model;

import android.database.DataSetObservable;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.IntDef;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import de.evlator.neunmonate.R;
import de.evlator.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteAppConfig
{
	private static final String TAG = "RemoteAppConfig";
	private static final boolean SHOW_DEBUG = true;
	
	//Fetch time interval of 12 hrs
	private static final long FETCH_TIME_DELAY = 12 * 60 * 60;
	/**
	 * Stage states: NONE before start, LOADING while Firebase tasks run, then SUCCESS or FAILED; a
	 * cancelled task also counts as FAILED.
	 */
	private static final int STATE_NONE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_SUCCESS = 2;
	private static final int STATE_FAILED = 3;
	@IntDef({STATE_NONE, STATE_LOADING, STATE_SUCCESS, STATE_FAILED })
	@Retention(RetentionPolicy.SOURCE)
	public @interface DataState
	{
	}
	private static RemoteAppConfig sInstance;
	private static final ReentrantLock sLock = new ReentrantLock();
	/**
	 * Guards against overlapping fetches; it spans the asynchronous task because only the fetch
	 * outcome listeners clear it, not the lock release.
	 */
	private static boolean sFetchRunning = false;
	
	/**
	 * True once the remote stage has finished either way, so callers can stop waiting even when
	 * fetching failed.
	 */
	public boolean isRemoteDataLoaded()
	{
		return remoteDataState == STATE_FAILED || remoteDataState == STATE_SUCCESS;
	}
	
	public boolean isDefaultDataLoaded()
	{
		return defaultDataState == STATE_FAILED || defaultDataState == STATE_SUCCESS;
	}
	
	/**
	 * Observers registered here are notified after each successful read of the config.
	 */
	public static DataSetObservable sObservable =
		new DataSetObservable();
	
	/**
	 * Stays false until a defaults or activation step succeeds and readConfig copies the flag.
	 */
	public boolean showOvyHint()
	{
		return switchToOvy;
	}
	
	private boolean switchToOvy = false;
	@DataState
	private int defaultDataState = STATE_NONE;
	@DataState
	private int remoteDataState = STATE_NONE;
	
	/**
	 * Registers the first constructed object as the shared instance; later constructions leave
	 * sInstance unchanged.
	 */
	private RemoteAppConfig()
	{
		if(sInstance == null)
		{
			synchronized(RemoteAppConfig.class)
			{
				if(sInstance == null)
				{
					sInstance = this;
				}
			}
		}
	}

	/**
	 * The constructor itself stores the new object in sInstance, so the result is not assigned
	 * here.
	 */
	public static RemoteAppConfig getInstance()
	{
		if(sInstance == null)
		{
			new RemoteAppConfig();
		}
        return sInstance;
    }
	
	private FirebaseRemoteConfig firebaseRemoteConfig;

	public void initConfig()
	{
		try {
			// The lock makes the check and assignment of firebaseRemoteConfig atomic so Firebase
			// is configured once; it is released once the listeners are registered, not when the
			// tasks complete.
			sLock.lock();
			
			//already initialized
			if(firebaseRemoteConfig != null) return;
			
			firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
			
			FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
					.setDeveloperModeEnabled(false)
					.setMinimumFetchIntervalInSeconds(FETCH_TIME_DELAY)
					.build();
			
			defaultDataState = STATE_LOADING;
			firebaseRemoteConfig.setConfigSettingsAsync(configSettings)
			                    .addOnSuccessListener(aVoid -> {
										Log.e(TAG, "SetConfigSettings @ remote config success");
				                        // Defaults are applied only after the settings task
				                        // succeeds; if either step fails or is cancelled,
				                        // defaultDataState becomes FAILED and readConfig is not
				                        // called.
				                        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
				                                    .addOnSuccessListener(aVoid1 -> {
					                                    Log.e(TAG, "SetDefaults @ remote config success");
					                                    defaultDataState = STATE_SUCCESS;
					                                    readConfig();
				                                    })
				                                    .addOnFailureListener(e -> {
					                                    Log.e(TAG, "SetDefaults @ remote config failed");
					                                    defaultDataState = STATE_FAILED;
				                                    })
				                                    .addOnCanceledListener(() -> {
					                                    Log.e(TAG, "SetDefaults @ remote config canceled");
					                                    defaultDataState = STATE_FAILED;
				                                    });
			                    })
			                    .addOnFailureListener(e -> {
									Log.e(TAG, "SetConfigSettings @ remote config failed");
				                    defaultDataState = STATE_FAILED;
			                    })
			                    .addOnCanceledListener(() -> {
									Log.e(TAG, "SetConfigSettings @ remote config canceled");
				                    defaultDataState = STATE_FAILED;
			                    });
		} finally {
			sLock.unlock();;
		}
	}

	public static void fetchConfigIfAvailable() {
		// Does nothing before the instance exists, so an early call never creates it.
		if(sInstance == null) {
			return;
		}
		sInstance.fetchConfig();
	}
	
	private void fetchConfig()
	{
		try
		{
			sLock.lock();
			
			//Not initialized
			if(firebaseRemoteConfig == null) return;
			// A second call while a fetch is in flight returns without touching remoteDataState.
			if(sFetchRunning) return;

			sFetchRunning = true;
			remoteDataState = STATE_LOADING;
			// With this interval Firebase returns cached values younger than twelve hours instead
			// of contacting the server.
			firebaseRemoteConfig.fetch(FETCH_TIME_DELAY)
			                    .addOnSuccessListener(aVoid -> {
				                    // Cleared before activation completes, so a new fetch may
				                    // start while activation is still pending.
				                    sFetchRunning = false;
				                    Log.e(TAG, "Fetching remote config success");
				                    // After config data is successfully fetched, it must be activated before newly fetched
				                    // values are returned.
				                    firebaseRemoteConfig.activate()
				                                        .addOnSuccessListener(aVoid1 -> {
					                                        Log.e(TAG, "Activate remote config success");
					                                        remoteDataState = STATE_SUCCESS;
					                                        readConfig();
				                                        })
				                                        .addOnFailureListener(e -> {
					                                        Log.e(TAG, "Activate remote config failed");
					                                        remoteDataState = STATE_FAILED;
				                                        })
				                                        .addOnCanceledListener(() -> {
					                                        Log.e(TAG, "Activate remote config canceled");
															remoteDataState = STATE_FAILED;
				                                        });
			                    })
			                    .addOnFailureListener(e -> {
				                    e.printStackTrace();
				                    sFetchRunning = false;
				                    Log.e(TAG, "Fetching remote config failed");
				                    remoteDataState = STATE_FAILED;
			                    })
			                    .addOnCanceledListener(() -> {
									sFetchRunning = false;
				                    Log.e(TAG, "Fetching remote config canceled");
				                    remoteDataState = STATE_FAILED;
			                    });
		} finally {
			sLock.unlock();
		}
	}
	
	private void readConfig()
	{
		// The values read come from activated remote data or the XML defaults, depending on which
		// step triggered the read.
		if (firebaseRemoteConfig == null) return;
		
		switchToOvy = firebaseRemoteConfig.getBoolean("switchToOvy");
		triggerListener();
	}
	
	private void triggerListener()
	{
		// notify on main thread if necessary
		if (Thread.currentThread() != Looper.getMainLooper().getThread())
		{
			new Handler().post(this::triggerListener);
			return;
		}
		
		// invoke listener
		sObservable.notifyChanged();
	}
}
