/*
 * Schedules a daily alarm for each reminder kind, stores its time in private preferences and an
 * in-memory array, and turns fired alarms into notifications. A time is packed as hour*100+minute,
 * and -1 means off. setTime saves a change and re-arms or cancels that kind's alarm; it switches
 * the receiver on or off only when no other kind holds a time. sTimes is read only after
 * initialize has run; getTime and setTime call it themselves. handleRememberIntent maps the
 * broadcast action back to a Type, moves the alarm to the next day and posts a notice when today's
 * data calls for one, using the Type ordinal as the notification id.
 */
package de.evlator.neunmonate;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.Profile;
import de.evlator.util.Log;

import java.util.Calendar;

public class RememberHelper {

	private static final String TAG = "RememberHelper";
	private static final boolean DEBUG = false;

	/**
	 * One slot per Type ordinal holding the packed time, or -1 when that kind is off; null until
	 * initialize fills it.
	 */
	private static int[] sTimes;
	private static final String PREFERENCES = "times";

	private RememberHelper() {
	}

	/**
	 * The ordinal serves as notification id, as the rememberType extra and as the index into
	 * sTimes, while preferences are keyed by preferenceName, so reordering constants changes ids
	 * but not stored times. An icon of 0 falls back to the default status icon in alert, and
	 * reschedulable adds the two snooze buttons.
	 */
	public enum Type {
		Temperature("temperature", R.string.notification_temperature_title, R.string.notification_temperature_text, R.mipmap.ic_stat_temperature, true),
		CervicalMucus("cervicalMucus", R.string.notification_cervical_mucus_title, R.string.notification_cervical_mucus_text, 0, true),
		FertileTime("fertile", R.string.notification_fertile_title, R.string.notification_fertile_text, R.mipmap.ic_stat_fertile, false),
		NextMenstruation("menstruation", R.string.notification_menstruation_title, R.string.notification_menstruation_text, 0, false),
		PeriodStart("periodStart", R.string.notification_period_start_title, R.string.notification_period_start_text, 0, false),
		PeriodEnd("periodEnd", R.string.notification_period_end_title, R.string.notification_period_end_text, 0, false),
		FertileTimeStartsTomorrow("fertileTomorrow", R.string.notification_fertile_tomorrow_title, R.string.notification_fertile_tomorrow_text, R.mipmap.ic_stat_fertile, false);

		private final String preferenceName;
		public final int title, text;
		public final int icon;
		boolean reschedulable;

		Type(String preferenceName, int title, int text, int icon, boolean reschedulable) {
			this.preferenceName = preferenceName;
			this.title = title;
			this.text = text;
			this.icon = icon;
			this.reschedulable = reschedulable;
		}

		/**
		 * Yields null when the extra is missing or out of range; the -1 default fails the pos >= 0
		 * test.
		 */
		static Type fromExtras(Intent intent) {
			if (intent.hasExtra("rememberType")) {
				int pos = intent.getIntExtra("rememberType", -1);
				if (pos >= 0 && pos < Type.values().length) {
					return Type.values()[pos];
				}
			}
			return null;
		}

		Intent toExtras(Intent intent) {
			return intent.putExtra("rememberType", ordinal());
		}
	}

	/**
	 * Only five kinds are checked; FertileTime and NextMenstruation do not count here.
	 */
	public static boolean hasAnyTimes(Context context) {
		return getTime(context, Type.Temperature) >= 0 ||
				getTime(context, Type.CervicalMucus) >= 0 ||
				getTime(context, Type.FertileTimeStartsTomorrow) >= 0 ||
				getTime(context, Type.PeriodStart) >= 0 ||
				getTime(context, Type.PeriodEnd) >= 0;
	}

	static int getTime(Context context, Type type) {
		initialize(context);
		return sTimes[type.ordinal()];
	}

	/**
	 * Any negative time becomes -1. An unchanged value returns false with no side effects;
	 * otherwise the alarm, the preference and the cache are all updated and true is returned.
	 */
	static boolean setTime(Context context, Type type, int time) {
		int pos = type.ordinal();
		if (time < 0) {
			time = -1;
		}
		initialize(context);
		if (sTimes[pos] != time) {
			synchronized (RememberHelper.class) {
				// last stays true only when every other slot is -1, e.g. setting Temperature to
				// 700 while all others are off enables the receiver, and clearing that same slot
				// later disables it.
				boolean last = true;
				for (int i = 0; i < sTimes.length; ++i) {
					if (i != pos && sTimes[i] >= 0) {
						last = false;
						break;
					}
				}
				if (last) {
					// no other notification type is set, so the service state follows this one
					updateServiceReceiver(context, time >= 0);
				}
				final Editor edit = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
				if (time < 0) {
					edit.remove(type.preferenceName);
				}
				else {
					edit.putInt(type.preferenceName, time);
				}
				// With time -1 this only cancels the pending alarm; the cache is written last,
				// after the alarm and preference edits.
				updateAlarmReceiver(context, type, time, false);
				edit.apply();
				sTimes[pos] = time;
				return true;
			}
		}
		return false;
	}

	/**
	 * Example: 730 unpacks to hour 7 and minute 30; packHourMinute(7, 30) gives 730 again, and
	 * minute % 100 keeps the minute to two digits.
	 */
	static int unpackHour(int time) {
		return time / 100;
	}

	static int unpackMinute(int time) {
		return time % 100;
	}

	static int packHourMinute(int hour, int minute) {
		return hour * 100 + minute % 100;
	}

	/**
	 * Double-checked load: each stored time is read with -1 as default, and every set kind gets
	 * its alarm re-armed. The receiver is enabled once if any time exists, otherwise disabled. The
	 * array is published to sTimes only after it is filled.
	 */
	public static void initialize(Context context) {
		if (sTimes == null) {
			synchronized (RememberHelper.class) {
				if (sTimes == null) {
					final int[] times = new int[Type.values().length];
					boolean init = false;
					final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
					for (Type type : Type.values()) {
						times[type.ordinal()] = preferences.getInt(type.preferenceName, -1);
						if (times[type.ordinal()] >= 0) {
							if (!init) {
								init = true;
								updateServiceReceiver(context, true);
							}
							updateAlarmReceiver(context, type, times[type.ordinal()], false);
						}
					}
					if (!init) {
						updateServiceReceiver(context, false);
					}
					sTimes = times;
				}
			}
		}
	}

	/**
	 * Forcing the next day keeps an alarm that just fired at its stored minute from being armed
	 * for today again.
	 */
	private static void reschedule(Context context, Type type) {
		updateAlarmReceiver(context, type, getTime(context, type), true);
	}

	/**
	 * Arms the alarm one hour ahead without touching sTimes, so the next reschedule returns to the
	 * stored time. Example: at 23:30 this packs 0030, which lies before now and is therefore moved
	 * to tomorrow by updateAlarmReceiver.
	 */
	private static void rescheduleSoon(Context context, Type type) {
		final Calendar cal = Calendar.getInstance();
		// set alert in one hour
		cal.add(Calendar.HOUR_OF_DAY, 1);
		updateAlarmReceiver(context, type, packHourMinute(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)), false);
	}

	/**
	 * Each kind has its own action, e.g. the REMEMBER_ prefix plus TEMPERATURE, so alarms of
	 * different kinds never replace each other. FLAG_CANCEL_CURRENT plus the cancel call drops any
	 * earlier alarm of that kind before a new one is set.
	 */
	private static void updateAlarmReceiver(Context context, Type type, int time, boolean forceNextDay) {
		final Intent intent = new Intent(context.getPackageName() + ".intent.action.REMEMBER_" + type.name().toUpperCase());
		intent.setClass(context, RememberReceiver.class);
		final PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		AlarmManagerCompat.IAlarmManagerCompat alarmManager = null;
		if (pending != null) {
			alarmManager = AlarmManagerCompat.newInstance(context, false);
			try {
				alarmManager.cancel(pending);
			}
			catch (Throwable e) {
				Log.e(RememberHelper.class, e);
			}
		}

		if (time >= 0) {
			final Calendar cal = Calendar.getInstance();
			final long now = cal.getTimeInMillis();
			cal.clear(Calendar.SECOND);
			cal.clear(Calendar.MILLISECOND);
			cal.set(Calendar.HOUR_OF_DAY, unpackHour(time));
			cal.set(Calendar.MINUTE, unpackMinute(time));
			// Example: at 08:00 a time of 730 gives 07:30 today, which has passed, so the alarm
			// goes to 07:30 tomorrow; a time of 900 stays today.
			if (forceNextDay || cal.getTimeInMillis() < now) {
				cal.add(Calendar.DAY_OF_YEAR, 1);
			}
			if (alarmManager == null) {
				alarmManager = AlarmManagerCompat.newInstance(context, false);
			}
			try {
				alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
			}
			catch (Throwable e) {
				Log.e(RememberHelper.class, e);
			}
		}
	}

	/**
	 * Toggles the manifest-registered RememberReceiver; DONT_KILL_APP keeps the running process
	 * alive. Below Android O the RememberService is also started or stopped to match, and from O
	 * on only the component state changes.
	 */
	private static void updateServiceReceiver(Context context, boolean enable) {
		try {
			final ComponentName cn = new ComponentName(context, RememberReceiver.class);
			final int state = enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
			context.getPackageManager().setComponentEnabledSetting(cn, state, PackageManager.DONT_KILL_APP);
		}
		catch (Throwable e) {
			Log.e(RememberHelper.class, e);
		}

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (enable) {
				context.startService(new Intent(context, RememberService.class));
			}
			else {
				context.stopService(new Intent(context, RememberService.class));
			}
		}
	}

	/**
	 * Walks back from today over consecutive fertile days to find the first day of the current
	 * fertile window, then returns true only if that date differs from lastFertileNotification.
	 * This gives at most one notice per window. A missing fertileNotification key means enabled.
	 */
	static boolean shouldNotifyFertility(Context context) {
		final CalendarDay day = Profile.getCalendarDayToday();
		if (day.isFertile()) {
			final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			if (preferences.getBoolean("fertileNotification", true)) {
				CalendarDay first = day;
				do {
					final CalendarDay refreshedDay = Profile.getCalendarDayBefore(first);
					if (refreshedDay.isFertile()) {
						first = refreshedDay;
						continue;
					}
					break;
				}
				while (true);
				return preferences.getInt("lastFertileNotification", -1) != first.getDate();
			}
		}
		return false;
	}

	/**
	 * Repeats the same backward walk and stores the window's first date, so shouldNotifyFertility
	 * stays false until a new window begins; on a non-fertile day nothing is stored.
	 */
	static void markFertilityNoticed(Context context) {
		final CalendarDay day = Profile.getCalendarDayToday();
		if (day.isFertile()) {
			CalendarDay first = day;
			do {
				final CalendarDay refreshedDay = Profile.getCalendarDayBefore(first);
				if (refreshedDay.isFertile()) {
					first = refreshedDay;
					continue;
				}
				break;
			}
			while (true);
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
					.putInt("lastFertileNotification", first.getDate()).apply();
		}
	}

	/**
	 * Only the disabled state is stored; enabling removes the key so the true default applies
	 * again.
	 */
	static void setFertilityNoticeEnabled(Context context, boolean enable) {
		final Editor edit = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		if (enable) {
			edit.remove("fertileNotification");
		}
		else {
			edit.putBoolean("fertileNotification", false);
		}
		edit.apply();
	}

	/**
	 * Same pattern as the fertility flag: false is stored, true is the absent default.
	 */
	static void setRememberWhatsAppEnabled(Context context, boolean enable) {
		final Editor edit = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit();
		if (enable) {
			edit.remove("rememberWhatsApp");
		}
		else {
			edit.putBoolean("rememberWhatsApp", false);
		}
		edit.apply();
	}

	static boolean getRememberWhatsAppEnabled(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("rememberWhatsApp", true);
	}

	private final static String PREFERENCES_SETTINGS = "settings";
	private final static String PROP_ENABLE_AVERAGE_CYCLE_LENGTH = "enable_average_cycle_length";

	/**
	 * Writes and calls Profile.settingsChanged only when the value really changes.
	 */
	static void setAverageCycleLengthEnabled(Context context, boolean enable) {
		final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_SETTINGS, Context.MODE_PRIVATE);
		if (enable != preferences.getBoolean(PROP_ENABLE_AVERAGE_CYCLE_LENGTH, true)) {
			final Editor edit = preferences.edit();
			if (enable) {
				edit.remove(PROP_ENABLE_AVERAGE_CYCLE_LENGTH);
			}
			else {
				edit.putBoolean(PROP_ENABLE_AVERAGE_CYCLE_LENGTH, false);
			}
			edit.apply();
			Profile.settingsChanged();
		}
	}

	public static boolean getAverageCycleLengthEnabled(Context context) {
		return context.getSharedPreferences(PREFERENCES_SETTINGS, Context.MODE_PRIVATE).getBoolean(PROP_ENABLE_AVERAGE_CYCLE_LENGTH, true);
	}

	/**
	 * Posts six kinds back to back; CervicalMucus is not included. Because of the half-second
	 * throttle in alert, below O only the first notice gets lights and vibration.
	 */
	static void testNotifications(Context context) {
		alert(context, Type.Temperature);
		alert(context, Type.FertileTime);
		alert(context, Type.NextMenstruation);
		alert(context, Type.PeriodStart);
		alert(context, Type.PeriodEnd);
		alert(context, Type.FertileTimeStartsTomorrow);
	}

	/**
	 * Accepted actions are the package prefix plus REMEMBER_ and then a Type name (alarm fired),
	 * UPDATE_ and a name (later button) or NOOP_ and a name (not today button). Boot reloads and
	 * re-arms everything through initialize. Empty actions are logged, and unknown names are
	 * ignored.
	 */
	static void handleRememberIntent(Context context, Intent intent) {
		final String action = intent.getAction();
		if (TextUtils.isEmpty(action)) {
			Log.e(TAG, "No action found");
		}
		else if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			initialize(context);
		}
		else if (action.startsWith(context.getPackageName() + ".intent.action.REMEMBER_")) {
			String type = action.substring((context.getPackageName() + ".intent.action.REMEMBER_").length());
			boolean updateAlert = type.startsWith("UPDATE_");
			boolean noop = false;
			if (updateAlert) {
				type = type.substring("UPDATE_".length());
			}
			else {
				noop = type.startsWith("NOOP_");
				if (noop) {
					type = type.substring("NOOP_".length());
				}
			}
			Type detail = null;
			for (Type candidate : Type.values()) {
				// Matches the upper-cased enum name, e.g. FERTILETIMESTARTSTOMORROW, the form
				// updateAlarmReceiver and alert build.
				if (candidate.name().toUpperCase().equals(type)) {
					detail = candidate;
					break;
				}
			}
			if (detail == null) {
				return;
			}
			if (updateAlert) {
				// UPDATE ("Später") drops the shown notice and fires again in one hour.
				cancelAlert(context, detail);
				rescheduleSoon(context, detail);
			}
			else if (noop) {
				// NOOP ("Heute nicht") drops the shown notice and moves the alarm to the stored
				// time on the next day.
				cancelAlert(context, detail);
				reschedule(context, detail);
			}
			else {
				// The next day's alarm is armed before deciding on a notice, so the daily reminder
				// keeps running even when nothing is shown today.
				reschedule(context, detail);
				switch (detail) {
				case CervicalMucus:
					final CalendarDay calendarDayToday = Profile.getCalendarDayToday();
					if (calendarDayToday.getCervicalMucusType() == null) {
						alert(context, detail);
					}
					break;
				case Temperature:
					// A temperature of 0 is treated as not yet entered.
					if (Profile.getCalendarDayToday().getTemperature() == 0) {
						alert(context, detail);
					}
					break;
				case FertileTime:
				case NextMenstruation:
					// These kinds are one-shot: clearing the time also cancels the alarm that
					// reschedule just armed.
					cancelAlert(context, detail);
					setTime(context, detail, -1);
					break;
				case PeriodStart:
					final CalendarDay calendarDayTomorrow = Profile.getCalendarDayTomorrow();
					// Alerts on the day before a marked cycle start.
					if (calendarDayTomorrow.isMenstruationCycleStart()) {
						alert(context, detail);
					}
					break;
				case PeriodEnd:
					// Finds the last cycle start up to today and adds the global duration in days
					// to get the expected end. It alerts when that end and tomorrow differ by 0
					// days, e.g. start on the 1st with duration 5 gives the 6th, so the alarm on
					// the 5th alerts.
					final Calendar calendarToday = Calendar.getInstance();
					calendarToday.setTimeInMillis(System.currentTimeMillis());
					final CalendarDay today = new CalendarDay(calendarToday, null);
					final CalendarDay lastMenstruationStart = Profile.getLastMenstruationStart(today);
					if (lastMenstruationStart != null && lastMenstruationStart.isMenstruationCycleStart()) {
						final int duration = Profile.getGlobalMenstruationDuration();
						final Calendar calendarEnd = lastMenstruationStart.toCalendar(calendarToday);
						calendarEnd.add(Calendar.DAY_OF_YEAR, duration);
						final CalendarDay lastMenstruationEnd = new CalendarDay(calendarEnd, null);
						final CalendarDay calendarDayTomorrow1 = Profile.getCalendarDayTomorrow();
						if (calendarDayTomorrow1 != null && lastMenstruationEnd.getDaysDiff(calendarDayTomorrow1) == 0) {
							alert(context, detail);
						}
					}
					break;
				case FertileTimeStartsTomorrow:
					// Fires only on the last non-fertile day before a fertile window.
					if (Profile.getCalendarDayTomorrow().isFertile() && !Profile.getCalendarDayToday().isFertile()) {
						alert(context, detail);
					}
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Uses the ordinal as id, matching the id alert posts under.
	 */
	private static void cancelAlert(Context context, Type type) {
		NotificationManagerCompat.from(context).cancel(type.ordinal());
	}

	/**
	 * The content intent opens MainActivity with a per-type data URI and the rememberType extra
	 * that Type.fromExtras reads. Because intents with different data are not equal, each kind
	 * keeps its own PendingIntent.
	 */
	private static void alert(Context context, Type type) {
		final NotificationManagerCompat notifier = NotificationManagerCompat.from(context);

		// If the user clicks the notification, open the main activity:
		final Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.setData(Uri.parse("9monate://remember/" + type.ordinal()));
		type.toExtras(intent);
		intent.setPackage(context.getPackageName());

		// The setDefaults(0) here is overwritten by the defaults chosen below before each build.
		final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, REMEMBER_NOTIFICATION_CHANNEL)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(type.text)))
				.setSmallIcon(type.icon != 0 ? type.icon : R.mipmap.ic_stat_notify)
				.setTicker(context.getString(type.title)).setOnlyAlertOnce(true)
				.setColor(context.getResources().getColor(R.color.pink))
				.setContentIntent(PendingIntent.getActivity(context, -1, intent, 0)).setContentTitle(context.getString(type.title)).setContentText(context.getString(type.text))
				.setCategory(NotificationCompat.CATEGORY_ALARM)
				.setAutoCancel(true)
				.setDefaults(0);

		if (type.reschedulable) {
			// add remember later button...
			Intent updateIntent = new Intent(context.getPackageName() + ".intent.action.REMEMBER_UPDATE_" + type.name().toUpperCase());
			updateIntent.setClass(context, RememberReceiver.class);
			final PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, -1, updateIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.addAction(0, "Sp\u00e4ter", updatePendingIntent);
			// add no more today button...
			Intent noopIntent = new Intent(context.getPackageName() + ".intent.action.REMEMBER_NOOP_" + type.name().toUpperCase());
			noopIntent.setClass(context, RememberReceiver.class);
			final PendingIntent noopPendingIntent = PendingIntent.getBroadcast(context, -1, noopIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			notificationBuilder.addAction(0, "Heute nicht", noopPendingIntent);
		}

		// No defaults if the last remembrance is less than half a second ago;
		// from Android O on the channel settings apply instead of the defaults
		int defaults = 0;
		final long now = SystemClock.elapsedRealtime();
		// LAST_NOTIFICATION_TIME starts at 0, so the first alert always passes. Below O its
		// defaults are lights and vibration, since sound is always masked out.
		if (now - 500 > LAST_NOTIFICATION_TIME) {
			LAST_NOTIFICATION_TIME = now;
			defaults = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 0 : Notification.DEFAULT_ALL & ~Notification.DEFAULT_SOUND;
		}

		// Post the notification:
		boolean error;
		// Each SecurityException strips one flag, lights first and then vibration, and retries.
		// Once defaults is 0, a further exception ends the loop without posting.
		do {
			error = false;
			try {
				notifier.notify(type.ordinal(), notificationBuilder.setDefaults(defaults).build());
			}
			catch (SecurityException e) {
				// if there is a configuration error try it again, but discard the last configuration...
				if (defaults != 0) {
					if ((defaults & Notification.DEFAULT_LIGHTS) != 0) {
						defaults &= ~Notification.DEFAULT_LIGHTS;
					}
					else if ((defaults & Notification.DEFAULT_VIBRATE) != 0) {
						defaults &= ~Notification.DEFAULT_VIBRATE;
					}
					else if ((defaults & Notification.DEFAULT_SOUND) != 0) {
						defaults &= ~Notification.DEFAULT_SOUND;
					}
					error = true;
				}
			}
		}
		while (error);
	}

	/**
	 * elapsedRealtime in milliseconds of the last alert that received defaults.
	 */
	private static long LAST_NOTIFICATION_TIME;

	/**
	 * alert posts to this id, so it must match the channel created in prepareNotificationChannels.
	 */
	public static final String REMEMBER_NOTIFICATION_CHANNEL = "remembrance_9monate";

	/**
	 * Sets up a notification channel, only available/used on Android Oreo (Android 8.0 -
	 * SDK 26) or later.
	 *
	 * @param context to use for loading resources or preferences (not null)
	 * @param notificationColor color for the notification light, which is only enabled
	 * 		if the color has a non-zero alpha part
	 */
	static void prepareNotificationChannels(Context context, int notificationColor) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		try {
			// A missing service returns without creating the channel; any failure is printed and
			// swallowed, so callers never see an exception.
			NotificationManager notifier = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notifier == null) {
				return;
			}
			// set up our channel...
			final NotificationChannel channle = new NotificationChannel(REMEMBER_NOTIFICATION_CHANNEL, "Erinnerungen", NotificationManager.IMPORTANCE_HIGH);
			// configure light
			if ((notificationColor & 0xff000000) != 0) {
				// light only if the color has an alpha part
				channle.enableLights(true);
				channle.setLightColor(notificationColor);
			}
			// configure vibration
			channle.enableVibration(true);
			// seal it...
			channle.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			// ...and deliver it!
			notifier.createNotificationChannel(channle);
		}
		catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
