/*
 * Custom Android Application that sets up analytics, ads and helper singletons once in onCreate
 * and then serves as the process-wide hub for usage tracking. Its static methods reach the running
 * instance through getApplicationContext and return false or null when that context is not this
 * class. Two preference files hold its state: "activity" keeps the tracking opt-out, and
 * "settings" keeps the app-start counter, the shown flags of the remember and rating infos, and
 * the temperatures already reported. A lifecycle callback counts started activities, raises the
 * start counter and resets page-view deduplication once no activity is started.
 */
package de.evlator.neunmonate;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.multidex.MultiDex;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;

import de.evlator.ads.AdPrison;
import de.evlator.ads.AditionPrisoner;
import de.evlator.io.FileManager;
import de.evlator.iol.IOLSession;
import de.evlator.neunmonate.model.Profile;
import de.evlator.neunmonate.model.RemoteAppConfig;
import de.evlator.trackcollect.TrackCollector;
import de.evlator.ui.util.TypefaceCache;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Application extends android.app.Application
    {
    private static final String PREF_SETTINGS = "settings";

    // show remember info view at app start (after that many app starts) ..
    private static int MIN_APP_STARTS_REMEMBER_OVERVIEW;

    // .. and rating info
    private static int MIN_APP_STARTS_RATING_OVERVIEW;

    private static final String PROP_APP_START = "property_app_start";

    private static final String PROP_REMEMBER_INFO_SHOWN = "property_remember_info_shown";

    private static final String PROP_RATING_INFO_SHOWN = "property_rating_info_shown";

    private static final String PROP_TEMPERATURE_EVENT_TRACKING_DATA = "property_temperature_tracking_data";

    /**
     * Written as the "version" entry of the stored temperature JSON each time it is saved.
     */
    private static final int PROP_TEMPERATURE_TRACKING_VERSION = 1;

    /**
     * Set in onCreate, so getInstance returns null until the application has been created.
     */
    private static Application sInstance;

    /**
     * Screen names longer than this are still passed to TrackCollector but are not set as the
     * current Firebase screen.
     */
    public static final int MAX_ALLOWED_TRACKING_STRING_SIZE = 255; // max 255 chars

    private static final String PROP_TRACKING = "tracking";

    /**
     * Last page URL and hint accepted by trackPageViewIntern; a new view whose URL and hint both
     * equal these is dropped. Both are cleared when the last started activity stops, and the URL
     * is also cleared when tracking is re-enabled.
     */
    private String aGoogleAnalyticsLastPageView;

    private String aGoogleAnalyticsLastPageViewHint;

    /**
     * Loaded from the "activity" preferences in onCreate with a default of true, so it is false
     * only after an explicit opt-out.
     */
    private boolean aTrackingEnabled;

    // disallow page view tracking while true ...
    private boolean aTrackingBlocked;

    private String aAppVersion;

    /**
     * Guards getAppVersion so the package lookup runs at most once, even when it fails and
     * aAppVersion stays null.
     */
    private boolean aAppVersionLookedUp;

    private static final String PROP_USE_TEMPERATURE_EVENT_SEND = "property_use_temperature_send";

    private static final String TRACK_EVENT_CATEGORY_DATA = "Data";

    private static final String TRACK_EVENT_ACTION_USER_INPUT = "User_Input";

    private static final String TRACK_EVENT_LABEL_USE_TEMPERATURE = "Temperature";

    private static final boolean DEBUG_LOG_TRACKING = false;

    private FirebaseAnalytics aFirebaseAnalytics;

    public static Application getInstance()
        {
        return sInstance;
        }

    @Override
    protected void attachBaseContext(Context base)
        {
        super.attachBaseContext(base);
        // Installs multidex right after the base context is attached, so class loading in onCreate
        // can reach classes outside the primary dex.
        MultiDex.install(this);
        }

    @Override
    public void onCreate()
        {
        super.onCreate();

        // Firebase is initialized first, and a failure here is only logged, so the rest of
        // onCreate still runs.
        try
            {
            FirebaseApp firebaseApp = FirebaseApp.initializeApp(this);
            if (firebaseApp == null)
                Log.e("AbstractApplication", "Error initializing FirebaseApp");
            }
        catch (Throwable t)
            {
            t.printStackTrace();
            }
        RemoteAppConfig.getInstance().initConfig();

        Log.LOGLEVEL_MINIMUM = 5;

        // These static thresholds are read by shouldShowRatingInfo and shouldShowRememberInfo.
        // Until this line runs they are 0, so any start count would pass.
        MIN_APP_STARTS_RATING_OVERVIEW = getResources().getInteger(R.integer.min_app_starts_rating_info);
        MIN_APP_STARTS_REMEMBER_OVERVIEW = getResources().getInteger(R.integer.min_app_starts_remember_info);

        sInstance = this;

        RememberHelper.prepareNotificationChannels(this, ContextCompat.getColor(this, R.color.pink));

        // Must be read before doIOLSessionInit and the Firebase setup below, because both take the
        // current opt-out state.
        aTrackingEnabled = getSharedPreferences("activity", Context.MODE_PRIVATE).getBoolean(PROP_TRACKING, true);
        doIOLSessionInit(); // init IOL session

        // global ad code initialization
        AdPrison.setMinimumAppStarts(
            getResources().getInteger(R.integer.min_app_start_banner_ad));
        AditionPrisoner.imprison();

        // Obtain the FirebaseAnalytics instance.
        aFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        aFirebaseAnalytics.setAnalyticsCollectionEnabled(aTrackingEnabled);

        TypefaceCache.initialize(this);

        RememberHelper.initialize(this);

        Profile.initialize(this);

        FileManager.prepareInstance(this);

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));
        FacebookSdk.setIsDebugEnabled(false);

        if (android.os.Build.VERSION.SDK_INT < 21)
            {
            //set edge glow color
            //Note that this may not work in future Android versions (if they change the drawable or strings from where they are called
            Resources resources = getResources();
            int color = resources.getColor(R.color.pink);
            // getIdentifier returns 0 when the platform has no drawable of that name, so each tint
            // step is skipped rather than failing on a missing resource.
            int id = resources.getIdentifier("overscroll_glow", "drawable", "android");
            if (id != 0)
                {
                Drawable df = resources.getDrawable(id);
                if (df != null) df.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            id = resources.getIdentifier("overscroll_edge", "drawable", "android");
            if (id != 0)
                {
                Drawable df = resources.getDrawable(id);
                if (df != null) df.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
            }

        if (android.os.Build.VERSION.SDK_INT >= 14)
            {
            registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks()
                {
                // Number of activities between onActivityStarted and onActivityStopped. When it
                // drops back to 0, no activity of the app is started any more.
                int activityCount;

                @Override
                public void onActivityStopped(Activity activity)
                    {
                    AdPrison.onActivityStopped(activity);

                    IOLSession.onActivityStop();

                    // Clearing the last page view here makes the first screen after the app
                    // returns to the foreground count as a new view, even if it is the same page.
                    if (--activityCount == 0)
                        {
                        aGoogleAnalyticsLastPageView = null;
                        aGoogleAnalyticsLastPageViewHint = null;

                        IOLSession.onAllActivitiesStopped();
                        }
                    }

                @Override
                public void onActivityStarted(Activity activity)
                    {
                    // The counter is raised before the IOL and ad calls. addAppStartToPreferences
                    // runs on every activity start, so opening a second activity also adds 1 to
                    // the stored start count.
                    activityCount++;

                    IOLSession.onActivityStart();

                    // count app starts
                    addAppStartToPreferences();

                    // Ads are enabled only from Lollipop on. The flag is set again on every start
                    // and resume before the event is forwarded.
                    AdPrison.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
                    AdPrison.onActivityStarted(activity);
                    }

                @Override
                public void onActivityResumed(Activity activity)
                    {
                    AdPrison.setEnabled(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
                    AdPrison.onActivityResumed(activity);
                    }

                @Override
                public void onActivityPaused(Activity activity)
                    {
                    AdPrison.onActivityPaused(activity);
                    }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState)
                    {
                    }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState)
                    {
                    }

                @Override
                public void onActivityDestroyed(Activity activity)
                    {
                    }
                });
            }

        AdPrison.onApplicationContext(this);
        }

    /**
     * Reads the counter with a default of 0 and writes back one more, so a stored 4 becomes 5;
     * apply writes asynchronously.
     */
    private void addAppStartToPreferences()
        {
        final SharedPreferences preferences = getSharedPreferences(PREF_SETTINGS, Context.MODE_PRIVATE);
        if (preferences != null)
            {
            int appStartCount = preferences.getInt(PROP_APP_START, 0);
            preferences.edit().putInt(PROP_APP_START, appStartCount + 1).apply();
            }
        }

    /**
     * Returns true only while the rating info has not been marked shown and the stored start count
     * has reached the resource threshold. With a threshold of 5, a count of 5 qualifies and 4 does
     * not.
     */
    public static boolean shouldShowRatingInfo(Context context)
        {
        final SharedPreferences preferences = context.getSharedPreferences(Application.PREF_SETTINGS, Context.MODE_PRIVATE);
        return
            preferences != null
                && !preferences.getBoolean(PROP_RATING_INFO_SHOWN, false)
                && preferences.getInt(PROP_APP_START, 0) >= MIN_APP_STARTS_RATING_OVERVIEW;
        }

    public static void setRatingInfoShown(Context context)
        {
        final SharedPreferences preferences = context.getSharedPreferences(Application.PREF_SETTINGS, Context.MODE_PRIVATE);
        if (preferences != null)
            preferences.edit().putBoolean(PROP_RATING_INFO_SHOWN, true).apply();
        }

    /**
     * Any existing reminder time counts as the remember info having served its purpose. The shown
     * flag is set permanently and false is returned, so removing the times later does not bring
     * the info back.
     */
    public static boolean shouldShowRememberInfo(Context context)
        {
        if (RememberHelper.hasAnyTimes(context))
            {
            setRememberInfoShown(context);
            return false;
            }
        final SharedPreferences preferences = context.getSharedPreferences(Application.PREF_SETTINGS, Context.MODE_PRIVATE);
        return
            preferences != null
                && !preferences.getBoolean(PROP_REMEMBER_INFO_SHOWN, false)
                && preferences.getInt(PROP_APP_START, 0) >= MIN_APP_STARTS_REMEMBER_OVERVIEW;
        }

    public static void setRememberInfoShown(Context context)
        {
        final SharedPreferences preferences = context.getSharedPreferences(Application.PREF_SETTINGS, Context.MODE_PRIVATE);
        if (preferences != null)
            preferences.edit().putBoolean(PROP_REMEMBER_INFO_SHOWN, true).apply();
        }

    /**
     * Static entry point that forwards only when the activity's application context is this class;
     * otherwise the view is dropped.
     */
    public static void trackPageView(Activity activity, String pageUrl, String pageViewHint)
        {
        Context context = activity.getApplicationContext();
        if (context instanceof Application)
            ((Application) context).trackPageViewIntern(activity, pageUrl, pageViewHint);
        }

    /**
     * Prevent tracking of multiple screen views of the samme page
     */
    private void trackPageViewIntern(Activity activity, String pageUrl, String pageViewHint)
        {
        // While tracking is blocked, only a view whose hint contains FirstStartFragment, compared
        // case-insensitively, gets through; a null or empty hint is dropped.
        if (isTrackingBlocking() &&
            (TextUtils.isEmpty(pageViewHint) || !pageViewHint.toLowerCase().contains("FirstStartFragment".toLowerCase())))
            return; // dont track anything while this condition is true - except first start

        if (!TextUtils.isEmpty(pageUrl))
            {
            // log formatted page url
            if (pageUrl.startsWith("http://"))
                pageUrl = Uri.parse(pageUrl).getPath();
            if (TextUtils.isEmpty(pageUrl) || pageUrl.charAt(0) != '/')
                pageUrl = '/' + (pageUrl == null ? "" : pageUrl);

            // Deduplication happens before the enabled check, so views seen while tracking is off
            // still update the last page and hint.
            if (!TextUtils.equals(pageUrl, aGoogleAnalyticsLastPageView) || !TextUtils.equals(pageViewHint, aGoogleAnalyticsLastPageViewHint))
                {
                aGoogleAnalyticsLastPageView = pageUrl;
                aGoogleAnalyticsLastPageViewHint = pageViewHint;

                if (aTrackingEnabled)
                    {
                    if (aGoogleAnalyticsLastPageView.length() <= MAX_ALLOWED_TRACKING_STRING_SIZE)
                        aFirebaseAnalytics.setCurrentScreen(activity, aGoogleAnalyticsLastPageView, null /* class override */);
                    TrackCollector.collectAnalyticsScreen(aGoogleAnalyticsLastPageView, aGoogleAnalyticsLastPageViewHint);
                    }
                }
            }
        }

    public static boolean trackEvent(Context context, String category, String action, String label)
        {
        Context appicationContext = context.getApplicationContext();
        if (appicationContext instanceof Application)
            return ((Application) appicationContext).trackEvent(category, action, label);
        return false;
        }

    /**
     * Returns true whenever tracking is enabled, even when the Firebase instance is null and only
     * TrackCollector receives the event. The label key is left out for a null or empty label.
     */
    public boolean trackEvent(String category, String action, String label)
        {
        if (aTrackingEnabled)
            {
            if (aFirebaseAnalytics != null)
                {
                final Bundle bundle = new Bundle();
                bundle.putString("pit_ga_action", action);
                bundle.putString("pit_ga_category", category);
                if (!TextUtils.isEmpty(label))
                    bundle.putString("pit_ga_label", label);
                aFirebaseAnalytics.logEvent("GA_Event", bundle);
                }
            TrackCollector.collectAnalyticsEvent(category, action, label);
            return true;
            }
        return false;
        }

    /**
     * Reports the temperature input event at most once per distinct value by keeping every
     * reported value in a JSON array under the "data" key. With {"version":1,"data":[365]} stored,
     * 365 returns at once, while 370 is appended to give [365,370], saved and then tracked.
     */
    public static void trackCycleWithTemperature(Context context, int temperature)
        {
        SharedPreferences preferences = context.getSharedPreferences(Application.PREF_SETTINGS, Context.MODE_PRIVATE);
        if (preferences != null)
            {
            JSONObject json = null;
            JSONArray data = null;
            String existingData = preferences.getString(PROP_TEMPERATURE_EVENT_TRACKING_DATA, null);
            if (existingData != null)
                {
                // An unreadable stored text is only printed. If parsing fails entirely, both
                // objects are rebuilt below; if the object parses but has no data array, a fresh
                // array is attached to that object.
                try
                    {
                    json = new JSONObject(existingData);
                    data = json.getJSONArray("data");
                    if (data.length() > 0)
                        {
                        for (int index = 0, count = data.length(); index < count; index++)
                            {
                            if (temperature == data.getInt(index))
                                return; // temperature already tracked - do nothing
                            }
                        }
                    }
                catch (JSONException e)
                    {
                    e.printStackTrace();
                    }
                }
            try
                {
                if (data == null)
                    data = new JSONArray();
                data.put(temperature);
                if (json == null)
                    json = new JSONObject();
                json.put("version", PROP_TEMPERATURE_TRACKING_VERSION);
                json.put("data", data);
                // The value is stored whether or not tracking is enabled, so a temperature entered
                // while opted out is never reported later.
                preferences.edit().putString(PROP_TEMPERATURE_EVENT_TRACKING_DATA, json.toString()).apply();
                // only track on new temperature entry by user
                Application.trackEvent(context, TRACK_EVENT_CATEGORY_DATA, TRACK_EVENT_ACTION_USER_INPUT, TRACK_EVENT_LABEL_USE_TEMPERATURE);
                }
            catch (JSONException e)
                {
                e.printStackTrace();
                }
            }
        }

    public static boolean isTrackingEnabled(Context context)
        {
        // A null context, or one whose application context is not this class, reads as tracking
        // disabled.
        Context appicationContext = context != null ? context.getApplicationContext() : null;
        if (appicationContext instanceof Application)
            return ((Application) appicationContext).isTrackingEnabled();
        return false;
        }

    public boolean isTrackingEnabled()
        {
        return aTrackingEnabled;
        }

    /**
     * Take care that you check result and save User settings only if result is true. Otherwise you
     * might be meassuring inaccuarte values assuming the the tracking status was changed.
     */
    public static boolean setTrackingEnabled(Context context, boolean enabled)
        {
        Context appicationContext = context != null ? context.getApplicationContext() : null;
        if (appicationContext instanceof Application)
            return ((Application) appicationContext).setTrackingEnabled(enabled);
        return false;
        }

    /**
     * Enabling removes the stored key so the default of true applies on the next onCreate;
     * disabling stores false. Firebase collection and IOLSession are updated only when the value
     * actually changes.
     */
    synchronized boolean setTrackingEnabled(boolean enabled)
        {
        if (aTrackingEnabled != enabled)
            {
            aTrackingEnabled = enabled;
            if (aTrackingEnabled)
                getSharedPreferences("activity", Context.MODE_PRIVATE)
                    .edit()
                    .remove(PROP_TRACKING)
                    .apply();
            else
                getSharedPreferences("activity", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean(PROP_TRACKING, false)
                    .apply(); // kept as an opt-out field

            // Forgetting the last page lets the current screen be tracked again right after
            // re-enabling.
            if (enabled)
                aGoogleAnalyticsLastPageView = null;

            // update analytics collection
            if (aFirebaseAnalytics != null)
                aFirebaseAnalytics.setAnalyticsCollectionEnabled(aTrackingEnabled);

            IOLSession.setTrackingEnabled(enabled);

            return true;
            }
        return false;
        }

    static void setTrackingBlocked(Context context, boolean blocked)
        {
        Context appicationContext = context != null ? context.getApplicationContext() : null;
        if (appicationContext instanceof Application)
            ((Application) appicationContext).setTrackingBlocked(blocked);
        }

    /**
     * While set, trackPageViewIntern drops every view except the first-start screen; trackEvent is
     * not affected.
     */
    synchronized void setTrackingBlocked(boolean blocked)
        {
        aTrackingBlocked = blocked;
        }

    public static String getAppNameAndVersion(Context context)
        {
        Context applicationContext = context.getApplicationContext();
        if (applicationContext instanceof Application)
            return ((Application) applicationContext).getAppNameAndVersion();
        return null;
        }

    public String getAppNameAndVersion()
        {
        return "Mein Zyklus Android App (" + getAppVersion() + ")";
        }

    /**
     * Double-checked lookup: the unsynchronized test skips the lock after the first call, and the
     * second test inside the lock stops two threads from both querying the package manager.
     */
    public String getAppVersion()
        {
        if (!aAppVersionLookedUp)
            {
            synchronized (this)
                {
                if (!aAppVersionLookedUp)
                    {
                    try
                        {
                        aAppVersion = Helper.selectNotEmpty(
                            getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
                        }
                    catch (Throwable e)
                        {
                        Log.e(this, e);
                        }
                    aAppVersionLookedUp = true;
                    }
                }
            }
        return aAppVersion;
        }

    void doIOLSessionInit()
        {
        // An empty identifier string skips session setup entirely. The current opt-out state is
        // passed along, which is why onCreate reads it first.
        String clientIdentifier = getString(R.string.analytics_iol_identifier);
        if (!TextUtils.isEmpty(clientIdentifier))
            IOLSession.initIOLSession(this, clientIdentifier, false, aTrackingEnabled);
        }

    public boolean isTrackingBlocking()
        {
        return aTrackingBlocked;
        }
    }
