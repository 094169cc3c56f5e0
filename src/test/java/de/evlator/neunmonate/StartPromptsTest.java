/*
 * Checks the start-up prompts of MainActivity: the rating prompt and the reminder info in the top
 * overlay, and the fertility notice dialog with its answers and its share path. Each test starts
 * the activity itself through start, which replaces the previous activity in the same process.
 * Counters and flags in the "settings" and "times" preferences therefore carry over between
 * starts, and the assertions read those preferences to see what each answer stored.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import de.evlator.ui.util.ViewUtil;

@RunWith(RobolectricTestRunner.class)
public class StartPromptsTest {

	/**
	 * The activity controller of the latest start; null until start is first called.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		TestSupport.seedPeriodStart(-1);
		TestSupport.setSettings("disclaimer", "introduction");
	}

	@Test
	public void ratingPromptAfterTheConfiguredStartsAndItsTwoAnswers() {
		final int minStarts = TestSupport.app().getResources().getInteger(R.integer.min_app_starts_rating_info);
		TestSupport.setSettings("property_remember_info_shown");
		// The counter sits two below the threshold. With a threshold of, say, 5, it begins at 3:
		// the first start reaches 4 and shows nothing, and the second reaches 5 and shows the
		// prompt. The reminder flag set above keeps the reminder info, which uses the same
		// overlay, out of the way.
		settings().edit().putInt("property_app_start", minStarts - 2).commit();
		start();
		assertNull(prompt());

		start();
		Fragment prompt = prompt();
		assertTrue(prompt instanceof FullscreenInfoFragment);
		assertTrue(prompt.getView().findViewById(R.id.btn_yes).isShown());
		// The shown flag is stored as soon as the prompt appears, before any answer.
		assertTrue(settings().getBoolean("property_rating_info_shown", false));
		prompt.getView().findViewById(R.id.btn_yes).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		final Intent store = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=de.neunmonate.app", store.getDataString());
		assertNull(prompt());

		// Shown once only.
		start();
		assertNull(prompt());

		// Clearing the flag lets the next start show the prompt again, so the other answer can be
		// tested.
		settings().edit().putBoolean("property_rating_info_shown", false).commit();
		start();
		prompt = prompt();
		prompt.getView().findViewById(R.id.btn_no).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(prompt());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
		assertTrue(settings().getBoolean("property_rating_info_shown", false));
	}

	@Test
	public void reminderInfoPromptWhenNoReminderIsSet() {
		final int minStarts = TestSupport.app().getResources().getInteger(R.integer.min_app_starts_remember_info);
		settings().edit().putInt("property_app_start", minStarts - 1).commit();
		// While a reminder time is set, the threshold start shows nothing. A time of -1 then
		// removes it for the next start.
		RememberHelper.setTime(TestSupport.app(), RememberHelper.Type.Temperature, 730);
		start();
		assertNull(prompt());

		RememberHelper.setTime(TestSupport.app(), RememberHelper.Type.Temperature, -1);
		settings().edit().putBoolean("property_remember_info_shown", false).commit();
		start();
		final Fragment prompt = prompt();
		assertTrue(prompt instanceof FullscreenInfoFragment);
		// btn_show replaces the prompt with the reminder screen in the overlay container.
		prompt.getView().findViewById(R.id.btn_show).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(prompt());
		assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.overlay_container) instanceof RememberFragment);
		assertTrue(settings().getBoolean("property_remember_info_shown", false));
	}

	@Test
	public void fertilityNoticeAnswers() throws Exception {
		// A period start ten days back in the seeded 28-day cycle brings up the notice. The other
		// two prompts are marked shown so that only the dialog is in play.
		TestSupport.seedPeriodStart(-10);
		TestSupport.setSettings("property_rating_info_shown", "property_remember_info_shown");
		// The notice comes on a start that finds the remote config loaded, i.e. not on the first
		// start of the process.
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		start();
		fertileDialog().findViewById(R.id.no).performClick();
		// "No" stores today's date in YYYYMMDD form, so a later start on the same day shows no
		// dialog.
		assertEquals(TestSupport.date(0), fertility().getInt("lastFertileNotification", -1));
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Removing the stored date lets the notice appear again on the next start.
		fertility().edit().remove("lastFertileNotification").commit();
		start();
		fertileDialog().findViewById(R.id.never).performClick();
		assertFalse(fertility().getBoolean("rememberWhatsApp", true));
		assertFalse(fertility().getBoolean("fertileNotification", true));
		start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void fertilityNoticeSharesByWhatsApp() throws Exception {
		TestSupport.seedPeriodStart(-10);
		TestSupport.setSettings("property_rating_info_shown", "property_remember_info_shown");
		start();

		start();
		fertileDialog().findViewById(R.id.yes).performClick();
		ShadowLooper.idleMainLooper();
		// When no activity resolves the share intent, yes only shows a message dialog.
		assertEquals("WhatsApp ist nicht installiert", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		final ResolveInfo whatsApp = new ResolveInfo();
		whatsApp.activityInfo = new ActivityInfo();
		whatsApp.activityInfo.packageName = "com.whatsapp";
		whatsApp.activityInfo.name = "com.whatsapp.ContactPicker";
		// Registering a resolver for an ACTION_SEND text/plain intent aimed at that package makes
		// the package manager report the target as installed.
		shadowOf(TestSupport.app().getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setPackage("com.whatsapp").setType("text/plain"), whatsApp);
		start();
		fertileDialog().findViewById(R.id.yes).performClick();
		ShadowLooper.idleMainLooper();
		final AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
		// The text typed into the form becomes the share intent's EXTRA_TEXT once the positive
		// button is pressed.
		ViewUtil.findViewByClass(shadowOf(form).getView(), EditText.class).setText("Heute ist es so weit");
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		final Intent sent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.whatsapp", sent.getPackage());
		assertEquals("text/plain", sent.getType());
		assertEquals("Heute ist es so weit", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Sharing also stores today's date, just as the no answer does.
		assertEquals(TestSupport.date(0), fertility().getInt("lastFertileNotification", -1));
	}

	/** Leaves the current activity, if any, and starts MainActivity again in the same process. */
	private void start() {
		// The previous activity is destroyed so that only one instance runs. ShadowAlertDialog is
		// reset so that getLatestAlertDialog stays null unless this start shows a dialog.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		ShadowAlertDialog.reset();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
	}

	private Fragment prompt() {
		// Holds the rating and reminder prompts; null when neither is shown.
		return controller.get().getSupportFragmentManager().findFragmentById(R.id.overlay_above_all);
	}

	private static AlertDialog fertileDialog() {
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	private static SharedPreferences settings() {
		return TestSupport.app().getSharedPreferences("settings", Context.MODE_PRIVATE);
	}

	private static SharedPreferences fertility() {
		return TestSupport.app().getSharedPreferences("times", Context.MODE_PRIVATE);
	}
}
