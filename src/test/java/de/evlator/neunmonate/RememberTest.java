/*
 * Covers daily reminders: choosing and clearing times on the reminder screen, the alarms they
 * schedule, what a fired alarm does, and what the notification's buttons and tap do. Times are
 * stored in the "times" preferences as hour times 100 plus minute. Each reminder type owns one
 * alarm whose intent action is ACTION plus the type name in capitals, delivered to
 * RememberReceiver. fire looks up the scheduled alarm by that action and sends it, so each firing
 * depends on the alarm left by setTime or by the previous firing. Expected trigger times come from
 * next, computed from the current clock.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RememberTest {

	/**
	 * A type name such as TEMPERATURE is appended to this to form one alarm's action; alarm
	 * matches on the full string.
	 */
	private static final String ACTION = "de.neunmonate.app.intent.action.REMEMBER_";

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		// Every test starts from a period that began 10 days ago.
		TestSupport.seedPeriodStart(-10);
		TestSupport.setSettings("disclaimer", "introduction");
	}

	@Test
	public void settingAndClearingATimeArmsAndCancelsTheDailyAlarm() {
		final MainActivity activity = TestSupport.startMain();
		activity.findViewById(R.id.menu_item_remember).performClick();
		ShadowLooper.idleMainLooper();
		final View row = activity.findViewById(R.id.remember_temperature_container);
		row.performClick();
		final TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The time picker runs in 24-hour mode.
		assertTrue(shadowOf(picker).getIs24HourView());
		picker.updateTime(7, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// 7:30 is stored as 7 * 100 + 30 = 730.
		assertEquals(730, times().getInt("temperature", -1));
		final ShadowAlarmManager.ScheduledAlarm alarm = alarm("TEMPERATURE");
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		// The alarm is exact, wakes the device and may fire while idle.
		assertTrue(alarm.isAllowWhileIdle());
		assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarm.getWindowLengthMs());
		// The first alarm goes to the next 7:30, which is today if that time is still ahead.
		assertEquals(next(7, 30, false), alarm.getTriggerAtMs());
		assertEquals("Täglich um 07:30 Uhr erinnern, wenn noch nicht eingetragen ist.",
				((TextView) activity.findViewById(R.id.remember_temperature_text)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.remember_temperature_cancel).getVisibility());
		// The receiver is enabled while any reminder is set and, as checked below, disabled once
		// all are cleared.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());

		// The period row arms the start and the end reminder at the same time.
		activity.findViewById(R.id.remember_menstruation_container).performClick();
		final TimePickerDialog periodPicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		periodPicker.updateTime(20, 5);
		periodPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2005, times().getInt("periodStart", -1));
		// One pick stores 20:05 as 2005 under both the start key and the end key.
		assertEquals(2005, times().getInt("periodEnd", -1));
		assertEquals(next(20, 5, false), alarm("PERIODEND").getTriggerAtMs());

		activity.findViewById(R.id.remember_temperature_cancel).performClick();
		activity.findViewById(R.id.remember_menstruation_cancel).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(times().contains("temperature"));
		assertFalse(times().contains("periodEnd"));
		// Clearing both rows removes every alarm, including the period start and end pair.
		assertTrue(alarms().getScheduledAlarms().isEmpty());
		assertEquals("Täglich um --:-- Uhr erinnern, wenn noch nicht eingetragen ist.",
				((TextView) activity.findViewById(R.id.remember_temperature_text)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.remember_temperature_cancel).getVisibility());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
	}

	@Test
	public void firedAlarmNotifiesOnlyWhenItsConditionHoldsAndReArms() throws Exception {
		RememberHelper.setTime(TestSupport.app(), RememberHelper.Type.Temperature, 730);
		fire("TEMPERATURE");
		final Notification notification = notifications().getNotification(RememberHelper.Type.Temperature.ordinal());
		assertNotNull(notification);
		assertEquals("remembrance_9monate", notification.getChannelId());
		assertEquals(NotificationManager.IMPORTANCE_HIGH, ((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("remembrance_9monate").getImportance());
		assertEquals("Temperatur messen", notification.extras.getString(Notification.EXTRA_TITLE));
		// After firing, the alarm is rearmed for 7:30 tomorrow, not for the next occurrence, which
		// may still be today.
		assertEquals(next(7, 30, true), alarm("TEMPERATURE").getTriggerAtMs());

		// A temperature entered today keeps the reminder silent.
		((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Adds a day entry for today with a "t" value next to the period start at -10, with "l"
		// 28.
		TestSupport.seedProfile("{\"d\":[{\"v\":2,\"a\":" + TestSupport.date(-10) + ",\"g\":28,\"f\":210},{\"v\":2,\"a\":" + TestSupport.date(0) + ",\"t\":3650}],\"l\":28,\"m\":5,\"q\":" + TestSupport.date(-10) + "}");
		fire("TEMPERATURE");
		// cancelAll above cleared the earlier notification, so 0 means this firing posted none.
		assertEquals(0, notifications().size());
		assertEquals(next(7, 30, true), alarm("TEMPERATURE").getTriggerAtMs());

		// Period start: only the day before the expected start.
		RememberHelper.setTime(TestSupport.app(), RememberHelper.Type.PeriodStart, 2000);
		fire("PERIODSTART");
		// With the start at -10 and length 28 the next start is at 18, not tomorrow, so nothing is
		// posted.
		assertEquals(0, notifications().size());
		TestSupport.seedPeriodStart(-27);
		// A start at -27 plus 28 gives 1, which is tomorrow.
		fire("PERIODSTART");
		assertNotNull(notifications().getNotification(RememberHelper.Type.PeriodStart.ordinal()));

		// Period end: tomorrow is the first day after the period (start + 5 days).
		RememberHelper.setTime(TestSupport.app(), RememberHelper.Type.PeriodEnd, 2000);
		fire("PERIODEND");
		// The start is still -27 from above; -27 + 5 = -22, which is not tomorrow.
		assertNull(notifications().getNotification(RememberHelper.Type.PeriodEnd.ordinal()));
		TestSupport.seedPeriodStart(-4);
		// A start at -4 plus 5 gives 1, which is tomorrow.
		fire("PERIODEND");
		assertNotNull(notifications().getNotification(RememberHelper.Type.PeriodEnd.ordinal()));

		// Fertile days: tomorrow fertile, today not (the window starts on cycle day 11).
		RememberHelper.setTime(TestSupport.app(), RememberHelper.Type.FertileTimeStartsTomorrow, 2000);
		fire("FERTILETIMESTARTSTOMORROW");
		// The start is still -4, so today is cycle day 5 and tomorrow is day 6.
		assertNull(notifications().getNotification(RememberHelper.Type.FertileTimeStartsTomorrow.ordinal()));
		TestSupport.seedPeriodStart(-9);
		fire("FERTILETIMESTARTSTOMORROW");
		// A start at -9 makes today cycle day 10 and tomorrow day 11, the first fertile day.
		assertNotNull(notifications().getNotification(RememberHelper.Type.FertileTimeStartsTomorrow.ordinal()));
	}

	@Test
	public void notificationButtonsLeadToTheirActions() throws Exception {
		RememberHelper.setTime(TestSupport.app(), RememberHelper.Type.Temperature, 730);
		fire("TEMPERATURE");
		Notification notification = notifications().getNotification(0);
		assertEquals("Später", notification.actions[0].title.toString());
		// "Später" removes the notification and moves the alarm about one hour ahead without
		// changing the stored time.
		notification.actions[0].actionIntent.send();
		ShadowLooper.idleMainLooper();
		assertEquals(0, notifications().size());
		final long inOneHour = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
		final long trigger = alarm("TEMPERATURE").getTriggerAtMs();
		// inOneHour is taken after the send, so the trigger must lie within the minute before it.
		assertTrue(trigger <= inOneHour && trigger > inOneHour - TimeUnit.MINUTES.toMillis(1));
		assertEquals(730, times().getInt("temperature", -1));

		fire("TEMPERATURE");
		notification = notifications().getNotification(0);
		assertEquals("Heute nicht", notification.actions[1].title.toString());
		// "Heute nicht" removes the notification and rearms the alarm for 7:30 tomorrow.
		notification.actions[1].actionIntent.send();
		ShadowLooper.idleMainLooper();
		assertEquals(0, notifications().size());
		assertEquals(next(7, 30, true), alarm("TEMPERATURE").getTriggerAtMs());
	}

	@Test
	public void tappingTheTemperatureNotificationOpensTodaysAddDataSheet() throws Exception {
		RememberHelper.setTime(TestSupport.app(), RememberHelper.Type.Temperature, 730);
		fire("TEMPERATURE");
		notifications().getNotification(0).contentIntent.send();
		// The content intent starts MainActivity through the application, so the intent is taken
		// from the application shadow and then used to build the activity.
		final Intent intent = shadowOf((android.app.Application) TestSupport.app()).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

		final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		final AddDataTwoStepFragment sheet = (AddDataTwoStepFragment) activity.getSupportFragmentManager().findFragmentById(R.id.overlay_top);
		assertNotNull(sheet);
		assertTrue(sheet.getView().isShown());
		final Calendar today = Calendar.getInstance();
		// The sheet's arguments hold today's day of month and zero-based month, as Calendar gives
		// them.
		assertEquals(today.get(Calendar.DAY_OF_MONTH), sheet.getArguments().getInt("day"));
		assertEquals(today.get(Calendar.MONTH), sheet.getArguments().getInt("month"));
	}

	@Test
	public void bootCompletedReArmsStoredReminders() throws Exception {
		times().edit().putInt("temperature", 615).commit();
		// The helper keeps times in the static sTimes. Clearing it makes the helper read the value
		// written straight to the preferences, as it would after a restart.
		final java.lang.reflect.Field cache = RememberHelper.class.getDeclaredField("sTimes");
		cache.setAccessible(true);
		cache.set(null, null);

		TestSupport.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		// The boot broadcast arms the stored 615 for the next 6:15 and enables the receiver again.
		assertEquals(next(6, 15, false), alarm("TEMPERATURE").getTriggerAtMs());
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
	}

	private static void fire(final String type) {
		alarms().fireAlarm(alarm(type));
		// Idling lets the receiver's posted work, notifying and rearming, finish before any
		// assertion.
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Scans every scheduled alarm and fails unless exactly one has the type's action; that alarm
	 * must also target RememberReceiver.
	 */
	private static ShadowAlarmManager.ScheduledAlarm alarm(final String type) {
		ShadowAlarmManager.ScheduledAlarm found = null;
		for (final ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
			final Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if ((ACTION + type).equals(intent.getAction())) {
				assertEquals(RememberReceiver.class.getName(), intent.getComponent().getClassName());
				assertNull("one alarm per type", found);
				found = alarm;
			}
		}
		assertNotNull(found);
		return found;
	}

	/** The next time hh:mm from now; with nextDay, hh:mm tomorrow. */
	private static long next(final int hour, final int minute, final boolean nextDay) {
		final Calendar cal = Calendar.getInstance();
		final long now = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// For example, asked for 7:30 at 8:00, today's 7:30 has passed, so one day is added. With
		// nextDay a day is added even when 7:30 is still ahead. Seconds and milliseconds were
		// zeroed so the result equals a whole-minute trigger.
		if (nextDay || cal.getTimeInMillis() < now) {
			cal.add(Calendar.DAY_OF_YEAR, 1);
		}
		return cal.getTimeInMillis();
	}

	private static SharedPreferences times() {
		return TestSupport.app().getSharedPreferences("times", Context.MODE_PRIVATE);
	}

	private static int receiverState() {
		return TestSupport.app().getPackageManager().getComponentEnabledSetting(new ComponentName(TestSupport.app(), RememberReceiver.class));
	}

	private static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE));
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) TestSupport.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}
}
