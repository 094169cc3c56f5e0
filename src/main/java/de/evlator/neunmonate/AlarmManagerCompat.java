/*
 * Chooses an alarm-scheduling method by Android SDK level and hides it behind one small interface.
 * newInstance picks the implementation once; callers then use set and cancel. Each subclass
 * overrides only the four-argument set, while the three-argument set and cancel are shared from
 * the base class. Every implementation holds the system AlarmManager looked up at construction and
 * does nothing when it is unavailable. The alarm-clock flag takes effect only on SDK 21 and above.
 */
package de.evlator.neunmonate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

@SuppressWarnings({"unused"})
public class AlarmManagerCompat
    {
    private AlarmManagerCompat()
        {
        }

    // Shorthand for the two-argument factory with alarm-clock mode off, so every API level
    // schedules plain or exact alarms.
    public static IAlarmManagerCompat newInstance(Context context)
        {
        return newInstance(context, false);
        }

    public static IAlarmManagerCompat newInstance(Context context, boolean useAlarmClockIfPossible)
        {
        // Checks run from the newest level down so each device gets the most capable branch: SDK
        // 22 fails the first test and gets the Lollipop variant, SDK 20 gets KitKat, and SDK 18
        // gets the base class.
        if (android.os.Build.VERSION.SDK_INT >= 23)
            return new AlarmManagerCompatMarshmallow(context, useAlarmClockIfPossible);
        else if (android.os.Build.VERSION.SDK_INT >= 21)
            return new AlarmManagerCompatLollipop(context, useAlarmClockIfPossible);
        else if (android.os.Build.VERSION.SDK_INT >= 19)
            return new AlarmManagerCompatKitKat(context);
        else
            return new AlarmManagerCompatBase(context);
        }

    public interface IAlarmManagerCompat
        {
        void set(int aType, long aTriggerAtMillis, PendingIntent aOperation);

        void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aShowIntent);

        void cancel(PendingIntent aOperation);
        }

    private static class AlarmManagerCompatMarshmallow extends AlarmManagerCompatBase
        {
        private final boolean aUseAlarmClockIfPossible;

        private AlarmManagerCompatMarshmallow(Context context, boolean useAlarmClockIfPossible)
            {
            super(context);
            aUseAlarmClockIfPossible = useAlarmClockIfPossible;
            }

        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aShowIntent)
            {
            if (aAlarmManager != null)
                {
                // In alarm-clock mode aType is not passed on, and aShowIntent becomes the intent
                // of the AlarmClockInfo. Otherwise an exact alarm of the given type is scheduled
                // that may also fire while the device is idle.
                if (aUseAlarmClockIfPossible)
                    aAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(aTriggerAtMillis, aShowIntent),
                        aOperation);
                else
                    aAlarmManager.setExactAndAllowWhileIdle(aType, aTriggerAtMillis, aOperation);
                }
            }
        }

    private static class AlarmManagerCompatKitKat extends AlarmManagerCompatBase
        {
        private AlarmManagerCompatKitKat(Context context)
            {
            super(context);
            }

        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aShowIntent)
            {
            // aShowIntent is ignored here, and only an exact alarm of the given type is scheduled.
            if (aAlarmManager != null)
                aAlarmManager.setExact(aType, aTriggerAtMillis, aOperation);
            }
        }

    private static class AlarmManagerCompatLollipop extends AlarmManagerCompatBase
        {
        private final boolean aUseAlarmClockIfPossible;

        private AlarmManagerCompatLollipop(Context context, boolean useAlarmClockIfPossible)
            {
            super(context);
            aUseAlarmClockIfPossible = useAlarmClockIfPossible;
            }

        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aShowIntent)
            {
            if (aAlarmManager != null)
                {
                // Makes the same choice as the Marshmallow variant, except that the
                // non-alarm-clock branch uses setExact without the idle allowance.
                if (aUseAlarmClockIfPossible)
                    aAlarmManager.setAlarmClock(new AlarmManager.AlarmClockInfo(aTriggerAtMillis, aShowIntent),
                        aOperation);
                else
                    aAlarmManager.setExact(aType, aTriggerAtMillis, aOperation);
                }
            }
        }

    private static class AlarmManagerCompatBase implements IAlarmManagerCompat
        {
        /**
         * Package-visible so subclasses can reach it. It stays null when the context does not
         * return an AlarmManager, and then every method returns without scheduling or cancelling
         * anything.
         */
        AlarmManager aAlarmManager;

        private AlarmManagerCompatBase(Context context)
            {
            Object o = context.getSystemService(Context.ALARM_SERVICE);
            if (o instanceof AlarmManager)
                aAlarmManager = (AlarmManager) o;
            }

        /**
         * Passes a null show intent to the four-argument overload, which dispatches to the
         * subclass chosen by newInstance.
         */
        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation)
            {
            set(aType, aTriggerAtMillis, aOperation, null);
            }

        @Override
        public void set(int aType, long aTriggerAtMillis, PendingIntent aOperation, PendingIntent aShowIntent)
            {
            if (aAlarmManager != null)
                aAlarmManager.set(aType, aTriggerAtMillis, aOperation);
            }

        @Override
        public void cancel(PendingIntent aOperation)
            {
            if (aAlarmManager != null)
                aAlarmManager.cancel(aOperation);
            }
        }
    }
