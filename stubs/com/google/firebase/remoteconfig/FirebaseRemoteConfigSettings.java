/*
 * Stand-in for the Firebase Remote Config SDK, which is not served here: the settings object
 * passed to FirebaseRemoteConfig.setConfigSettingsAsync.
 */
package com.google.firebase.remoteconfig;

/**
 * build() copies the builder's developer mode flag and minimum fetch interval into final fields,
 * and nothing reads them back.
 */
public class FirebaseRemoteConfigSettings
{
	private final boolean aDeveloperModeEnabled;
	private final long aMinimumFetchIntervalInSeconds;

	private FirebaseRemoteConfigSettings(final Builder pBuilder)
	{
		aDeveloperModeEnabled = pBuilder.aDeveloperModeEnabled;
		aMinimumFetchIntervalInSeconds = pBuilder.aMinimumFetchIntervalInSeconds;
	}

	public static class Builder
	{
		private boolean aDeveloperModeEnabled;
		private long aMinimumFetchIntervalInSeconds;

		public Builder setDeveloperModeEnabled(final boolean pEnabled)
		{
			aDeveloperModeEnabled = pEnabled;
			return this;
		}

		public Builder setMinimumFetchIntervalInSeconds(final long pSeconds)
		{
			aMinimumFetchIntervalInSeconds = pSeconds;
			return this;
		}

		public FirebaseRemoteConfigSettings build()
		{
			return new FirebaseRemoteConfigSettings(this);
		}
	}
}
