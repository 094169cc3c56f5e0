/*
 * Wraps the shared SZM session of the infonline library in static methods that start or terminate
 * it and report login, view and advertisement events to both that session and TrackCollector. All
 * state is static. initIOLSession must run before any event is sent, because every event path
 * requires sInitialized and sTrackingEnabled as well as trackingAllowed(). View reporting
 * remembers the last category and comment, so a repeated report of the same screen becomes a
 * Refreshed event or is dropped, and a new category first clears the previous one. Activity starts
 * and stops seen before initialization or while tracking is blocked are only counted.
 */
package de.evlator.iol;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.IntDef;

import de.infonline.lib.IOLAdvertisementEvent;
import de.infonline.lib.IOLEvent;
import de.infonline.lib.IOLLoginEvent;
import de.infonline.lib.IOLSessionPrivacySetting;
import de.infonline.lib.IOLSessionType;
import de.infonline.lib.IOLViewEvent;
import de.evlator.neunmonate.Application;
import de.evlator.trackcollect.TrackCollector;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class IOLSession
{
    /**
     * Each flag uses its own bit, so flags can be OR-ed together. FORCE_CATEGORY or
     * SKIP_SAVE_POINT let a same-category view go on to a refresh. FORCE_COMMENT or
     * SKIP_SAVE_POINT send a refresh even when the comment is unchanged. SKIP_SAVE_POINT also
     * leaves the saved category and comment untouched.
     */
    public static final int FLAG_FORCE_CATEGORY     = 1;
    public static final int FLAG_FORCE_COMMENT      = 2;
    public static final int FLAG_SKIP_SAVE_POINT    = 4;

    /**
     * Since this is false, trackingAllowed() depends only on the application's blocking state.
     */
    private static final boolean ANALYTICS_TRACKING_TOAST = false;

    /**
     * Starts as true, but initIOLSession overwrites it with its aSendSzm argument.
     */
    private static boolean sTrackingEnabled = true; // intern
    private static boolean sInitialized;

    /**
     * Category and comment of the last saved view; null means no view is current.
     */
    private static String sLastCategory;
    private static String sLastComment;

    /**
     * Counts activity starts seen before initialization or while tracking is blocked; stops
     * decrement it but never below zero, and initIOLSession resets it to zero.
     */
    private static int sPendingActivityStarts;

    private IOLSession() {}

    /**
     * @return Das gemeinsame {@code IOLSessionType.SZM} Session-Objekt.
     */
    private static de.infonline.lib.IOLSession getIOLSession()
    {
        return de.infonline.lib.IOLSession.getSessionForType(IOLSessionType.SZM);
    }

    /**
     * Schaltet das Tracking ein oder aus und startet bzw. beendet die Session, falls bereits initialisiert.
     * @param aEnabled <code>true</code> erlaubt das Tracking, <code>false</code> verbietet es.
     */
    public static void setTrackingEnabled(boolean aEnabled)
    {
        // Only an actual change has any effect; before initialization the value is just stored,
        // and initIOLSession later replaces it.
        if (sTrackingEnabled != aEnabled)
        {
            sTrackingEnabled = aEnabled;
            if (sInitialized && trackingAllowed())
            {
                if (aEnabled)
                {
                    getIOLSession().startSession();
                }
                else
                {
                    getIOLSession().terminateSession();
                }
            }
        }
    }

    public static void initIOLSession(Context aContext, String aAppName, boolean aProduction, boolean aSendSzm)
    {
        sTrackingEnabled = aSendSzm;
        // The session is always initialized with the LIN privacy setting, then started or
        // terminated depending on aSendSzm and trackingAllowed().
        getIOLSession().initIOLSession(aContext, aAppName, aProduction, IOLSessionPrivacySetting.LIN);
        if (aSendSzm && trackingAllowed())
        {
            getIOLSession().startSession();
            // Drains the pending count to zero.
            while (sPendingActivityStarts > 0)
            {
                sPendingActivityStarts--;
            }
        }
        else
        {
            getIOLSession().terminateSession();
            sPendingActivityStarts = 0;
        }
        // Set last, so the event methods stay silent until the session has been started or
        // terminated.
        sInitialized = true;
    }

    public static void onActivityStart()
    {
        // Once the session is initialized and tracking is allowed, starts are no longer counted.
        if (!sInitialized || !trackingAllowed())
        {
            sPendingActivityStarts++;
        }
    }

    public static void onActivityStop()
    {
        if (!sInitialized || !trackingAllowed())
        {
            if (sPendingActivityStarts > 0)
            {
                sPendingActivityStarts--;
            }
        }
    }

    public static void logEventLoginSucceeded()
    {
        if (sInitialized && sTrackingEnabled)
        {
            if (trackingAllowed())
            {
                logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Succeeded));
            }
        }
    }

    public static void logEventLoginFailed()
    {
        if (sInitialized && sTrackingEnabled)
        {
            if (trackingAllowed())
            {
                logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Failed));
            }
        }
    }

    public static void logEventLoginLogout()
    {
        if (sInitialized && sTrackingEnabled)
        {
            if (trackingAllowed())
            {
                logEvent(new IOLLoginEvent(IOLLoginEvent.IOLLoginEventType.Logout));
            }
        }
    }

    /**
     * Example: the saved view is home/a. Appeared(home, b, 0) has a different comment, so it
     * becomes a refresh that saves home/b. Appeared(news, x, 0) then clears home, sends Appeared
     * for news and saves news/x.
     */
    public static void logEventViewAppeared(String aCategory, String aComment, int aFlags)
    {
        if (!trackingAllowed())
        {
            return;
        }
        // Same category: never an Appeared event, at most a refresh.
        if (TextUtils.equals(sLastCategory, aCategory))
        {
            if (((aFlags & (FLAG_FORCE_CATEGORY | FLAG_SKIP_SAVE_POINT)) != 0) || !TextUtils.equals(sLastComment, aComment))
            {
                logEventViewRefreshed(aCategory, aComment, aFlags);
            }
            return;
        }
        // With SKIP_SAVE_POINT the saved view is kept, so it is not cleared here either.
        if ((aFlags & FLAG_SKIP_SAVE_POINT) == 0 && sLastCategory != null)
        {
            logEventViewDisappeared(sLastCategory, null);
        }
        if (sInitialized && sTrackingEnabled)
        {
            if (trackingAllowed())
            {
                logEvent(new IOLViewEvent(IOLViewEvent.IOLViewEventType.Appeared, aCategory, aComment));
            }
        }
        // Saved even when no event went out because initialization is still pending, so a later
        // same-category report is treated as a refresh.
        if ((aFlags & FLAG_SKIP_SAVE_POINT) == 0)
        {
            sLastCategory = aCategory;
            sLastComment = aComment;
        }
    }

    public static void logEventViewRefreshed(String aCategory, String aComment, int aFlags)
    {
        if (!trackingAllowed())
        {
            return;
        }
        // A refresh under a different category first clears the saved one.
        if ((aFlags & FLAG_SKIP_SAVE_POINT) == 0 && sLastCategory != null && !sLastCategory.equals(aCategory))
        {
            logEventViewDisappeared(sLastCategory, null);
        }
        // Sent only when forced or when the comment differs from the saved one, so a refresh with
        // only FORCE_CATEGORY and an unchanged comment sends nothing.
        if (sInitialized && sTrackingEnabled && (((aFlags & (FLAG_FORCE_COMMENT | FLAG_SKIP_SAVE_POINT)) != 0) || !TextUtils.equals(sLastComment, aComment)))
        {
            if (trackingAllowed())
            {
                logEvent(new IOLViewEvent(IOLViewEvent.IOLViewEventType.Refreshed, aCategory, aComment));
            }
        }
        if ((aFlags & FLAG_SKIP_SAVE_POINT) == 0)
        {
            sLastCategory = aCategory;
            sLastComment = aComment;
        }
    }

    /**
     * Sends no event. It only forgets the saved view, and only when aCategory matches it, so a
     * stale category leaves the current view in place; aComment is not read.
     */
    public static void logEventViewDisappeared(String aCategory, String aComment)
    {
        if (TextUtils.equals(sLastCategory, aCategory))
        {
            sLastCategory = null;
            sLastComment = null;
        }
    }

    public static void logEventAdvertisementOpen()
    {
        if (sInitialized && sTrackingEnabled)
        {
            if (trackingAllowed())
            {
                logEvent(new IOLAdvertisementEvent(IOLAdvertisementEvent.IOLAdvertisementEventType.Open));
            }
        }
    }

    public static void logEventAdvertisementClose()
    {
        if (sInitialized && sTrackingEnabled)
        {
            if (trackingAllowed())
            {
                logEvent(new IOLAdvertisementEvent(IOLAdvertisementEvent.IOLAdvertisementEventType.Close));
            }
        }
    }

    /**
     * Vergisst die zuletzt gemeldete View, sobald alle Activities gestoppt wurden.
     *
     * @see IOLSession#logEventViewRefreshed(String, String, int)
     * @see IOLSession#logEventViewDisappeared(String, String)
     * @see IOLSession#logEventViewAppeared(String, String, int)
     */
    public static void onAllActivitiesStopped()
    {
        sLastCategory = null;
        sLastComment = null;
    }

    private static boolean trackingAllowed()
    {
        // True whenever the application is not blocking tracking.
        return !Application.getInstance().isTrackingBlocking() || ANALYTICS_TRACKING_TOAST;
    }

    private static void logEvent(IOLEvent aEvent)
    {
        // Each event goes to the SZM session first, then to TrackCollector with its identifier,
        // state, category and comment.
        getIOLSession().logEvent(aEvent);

        // Senden an internes Tracking zusätzlich
        TrackCollector.collectIolEvent(aEvent.getIdentifier(), aEvent.getState(), aEvent.getCategory(), aEvent.getComment());
    }

    /**
     * Lets lint check that int flag arguments use these constants; the annotation is kept in
     * source only.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef(value = {FLAG_FORCE_CATEGORY, FLAG_FORCE_COMMENT, FLAG_SKIP_SAVE_POINT})
    public @interface Flags {}

}
