/*
 * Checks the three-step move flow shown in overlay_above_all when the remote config value
 * "switchToOvy" is true: an introduction, a backup step and a store step. remoteValue puts the
 * value into the config's defaults map before MainActivity starts, so the activity reads it during
 * setup. One test runs all steps and checks the backup file and the store intent. The other closes
 * early and reopens the flow from the drawer.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class OvyOvertakeTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.newProcess();
		TestSupport.seedPeriodStart(-1);
		TestSupport.setSettings("disclaimer", "introduction");
	}

	@Test
	public void switchToOvyRunsTheThreeStepsAndTheBackupLandsInDownload() throws Exception {
		remoteValue("switchToOvy", "true");
		// Granting write access to external storage lets the backup step write into the public
		// Downloads directory.
		shadowOf((android.app.Application) TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final MainActivity activity = TestSupport.startMain();
		// A second of looper time lets the config result arrive and the overlay appear.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

		// The drawer offers the move instead of the advertorial.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.menu_item_ovy_overtake).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.menu_item_advertorial).getVisibility());

		final Fragment ovy = activity.getSupportFragmentManager().findFragmentById(R.id.overlay_above_all);
		assertTrue(ovy instanceof OvyOvertakeFragment);
		assertTrue(ovy.getView().findViewById(R.id.ovy_introduction).isShown());
		ovy.getView().findViewById(R.id.btn_next).performClick();

		final View step2 = ovy.getView().findViewById(R.id.ovy_create_backup);
		assertTrue(step2.isShown());
		// Next stays disabled until a backup has been made, so this step cannot be skipped.
		assertFalse(step2.findViewById(R.id.btn_next).isEnabled());
		step2.findViewById(R.id.btn_create_backup).performClick();
		final File[] backups = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
		assertEquals(1, backups.length);
		// The single file in Downloads must match the private "profile" file byte for byte.
		assertArrayEquals(Files.readAllBytes(TestSupport.app().getFileStreamPath("profile").toPath()), Files.readAllBytes(backups[0].toPath()));
		assertTrue(step2.findViewById(R.id.text_create_backup_done).isShown());
		assertTrue(step2.findViewById(R.id.btn_next).isEnabled());
		step2.findViewById(R.id.btn_next).performClick();

		assertTrue(ovy.getView().findViewById(R.id.ovy_play_store).isShown());
		ovy.getView().findViewById(R.id.btn_play_store).performClick();
		final Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://ovyapp.page.link/eisprungkalender", store.getDataString());

		// Closing after the last step needs no reminder.
		ovy.getView().findViewById(R.id.btn_close).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.overlay_above_all));
		// No dialog was shown at all in this run, so the latest one is null.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void closingEarlyPointsToTheDrawerItemWhichOpensTheMoveAgain() throws Exception {
		remoteValue("switchToOvy", "true");
		final MainActivity activity = TestSupport.startMain();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		Fragment ovy = activity.getSupportFragmentManager().findFragmentById(R.id.overlay_above_all);
		ovy.getView().findViewById(R.id.btn_close).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.overlay_above_all));
		// Closing before the last step shows a dialog whose message is R.string.ovy_overtake_07.
		assertEquals(activity.getString(R.string.ovy_overtake_07), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		activity.findViewById(R.id.menu_item_ovy_overtake).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ovy = activity.getSupportFragmentManager().findFragmentById(R.id.overlay_above_all);
		assertTrue(ovy instanceof OvyOvertakeFragment);
		// Reopening from the drawer starts again at the introduction step.
		assertTrue(ovy.getView().findViewById(R.id.ovy_introduction).isShown());
	}

	/** A value the remote config server would deliver; the stand-in has no server and serves its defaults. */
	@SuppressWarnings("unchecked")
	private static void remoteValue(final String key, final String value) throws Exception {
		// The field named aDefaults is reached by reflection on the FirebaseRemoteConfig class.
		// The put edits the map held by the shared instance, so it must run before the activity
		// starts.
		final Field defaults = FirebaseRemoteConfig.class.getDeclaredField("aDefaults");
		defaults.setAccessible(true);
		((Map<String, String>) defaults.get(FirebaseRemoteConfig.getInstance())).put(key, value);
	}
}
