package de.evlator.trackcollect;

/**
 * Track-Collector API for statistics and tracking of user interactions. All methods are no-ops.
 */
@SuppressWarnings("unused")
public class TrackCollector
{
    /**
     * Holds only static entry points, so construction is blocked and every call below discards its
     * arguments.
     */
    private TrackCollector() {
    }

    public static void collectAnalyticsEvent(String key, String value, String extraValue)
    {
    }

    public static void collectAnalyticsScreen(String pagekey, String posthier)
    {
    }

    public static void collectIolEvent(String subcat, String action, String optlabel, String optvalue)
    {
    }
}
