/*
 * Exercises the backup screen of the main activity and the import activity end to end on
 * Robolectric's file system. The tests create, list, delete, export, pick up and import backup
 * files, then check the files on disk, the toasts and the dialogs. Setup seeds a profile with a
 * period start ten days back, and the refused-import test compares against that profile
 * afterwards. backupName rebuilds the expected name of a backup made in the current minute, and
 * saveDir resolves the folder that every test reads backups from.
 */
package de.evlator.neunmonate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import de.evlator.io.FileManager;
import de.evlator.neunmonate.model.Profile;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	@Before
	public void setUp() throws Exception {
		// As on a device, Download lies in the shared storage that the FileProvider's external-path names.
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
		TestSupport.newProcess();
		// This seeded profile is the baseline that unreadableFileIsRefused expects to find
		// unchanged.
		TestSupport.seedProfile(TestSupport.periodStartProfile(-10));
		TestSupport.setSettings("disclaimer", "introduction");
	}

	@Test
	public void createdBackupIsListedAndDeletedAfterTheQuestion() throws Exception {
		final MainActivity activity = openBackups();
		// Names are taken before and after the click because the minute may turn over in between,
		// and either name is accepted.
		final String before = backupName();
		activity.findViewById(R.id.btn_create_backup).performClick();
		final String after = backupName();
		ShadowLooper.idleMainLooper();

		// Exactly one file must exist, so the save folder starts empty in each test.
		final File[] saved = saveDir().listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName(), Arrays.asList(before, after).contains(saved[0].getName()));
		// A backup must be a byte-for-byte copy of the stored profile file.
		assertArrayEquals(Files.readAllBytes(TestSupport.app().getFileStreamPath("profile").toPath()), Files.readAllBytes(saved[0].toPath()));
		final String label = Profile.ProfileData.getHumanReadableFileName(saved[0].getName());
		assertEquals("Backup vom " + label + " erfolgreich angelegt.", ShadowToast.getTextOfLatestToast());
		assertEquals(label, ((TextView) activity.findViewById(R.id.text)).getText().toString());

		activity.findViewById(R.id.btn_delete).performClick();
		ShadowLooper.idleMainLooper();
		// The delete button alone only asks; the file stays until the answer is yes.
		assertTrue(saved[0].exists());
		final YesNoDialogFragment question = (YesNoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("YES_NO_DIALOG_FRAGMENT");
		assertEquals("Willst Du das Backup vom " + label + " wirklich löschen?",
				((TextView) question.getDialog().findViewById(R.id.text)).getText().toString());
		question.getDialog().findViewById(R.id.btn_yes).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(saved[0].exists());
		assertEquals("Backup vom " + label + " wurde erfolgreich gelöscht.", ShadowToast.getTextOfLatestToast());
		// With no backup left, the screen swaps back to the create button and drops the delete
		// button.
		assertNotNull(activity.findViewById(R.id.btn_create_backup));
		assertNull(activity.findViewById(R.id.btn_delete));
	}

	/** Whatever order the folder lists its files in, the next backup of a minute takes the next free counter. */
	@Test
	public void nextBackupOfTheSameMinuteTakesTheNextFreeCounter() throws Exception {
		// Waiting while the seconds are past 57 keeps all eight rounds within one minute, so the
		// stem built below matches the name the app computes.
		while (Calendar.getInstance().get(Calendar.SECOND) > 57) {
			Thread.sleep(100);
		}
		final String plain = backupName();
		// Stripping the extension leaves the stem to which the _(n) counters are appended.
		final String stem = plain.substring(0, plain.length() - Profile.SAVE_FILE_EXTENSION.length());
		// Each round starts from an empty folder and writes the plain name plus counters 1 to k,
		// each file containing its own name as text.
		for (int k = 1; k <= 8; k++) {
			for (final File old : saveDir().listFiles()) {
				assertTrue(old.delete());
			}
			final List<String> names = new ArrayList<>();
			for (int i = 1; i <= k; i++) {
				names.add(stem + "_(" + i + ")" + Profile.SAVE_FILE_EXTENSION);
			}
			// the plain name is written first in odd rounds and last in even ones
			names.add(k % 2 == 1 ? 0 : k, plain);
			for (final String name : names) {
				Files.write(new File(saveDir(), name).toPath(), name.getBytes(StandardCharsets.UTF_8));
			}
			final File created = Profile.ProfileData.createDataFileForSave(TestSupport.app());
			// With counters 1 to k taken, the next is k + 1, for example _(4) in round 3.
			assertEquals(stem + "_(" + (k + 1) + ")" + Profile.SAVE_FILE_EXTENSION, created.getName());
			for (final File old : saveDir().listFiles()) {
				if (!old.equals(created)) {
					// Every older file still holds its own name, so creating the new backup
					// overwrote none of them.
					assertEquals(old.getName(), new String(Files.readAllBytes(old.toPath()), StandardCharsets.UTF_8));
				}
			}
		}
	}

	/** Without the storage permission the screen asks once; coming back to it does not ask again. */
	@Test
	public void storagePermissionIsNotAskedAgainOnEachResume() throws Exception {
		final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		ShadowLooper.idleMainLooper();
		controller.get().findViewById(R.id.menu_item_import_export).performClick();
		ShadowLooper.idleMainLooper();
		// The first request must name WRITE_EXTERNAL_STORAGE.
		final ShadowActivity.PermissionsRequest asked = shadowOf(controller.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		// assertSame on the request object shows that no new request was recorded on resume.
		assertSame(asked, shadowOf(controller.get()).getLastRequestedPermission());
	}

	@Test
	public void exportSendsAMailWithAContentUriOfTheBackup() throws Exception {
		grantStorage();
		final MainActivity activity = openBackups();
		activity.findViewById(R.id.btn_create_backup).performClick();
		ShadowLooper.idleMainLooper();
		// listFiles()[0] is the new backup because the folder held none before.
		final File backup = saveDir().listFiles()[0];

		activity.findViewById(R.id.btn_export).performClick();
		final Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent in EXTRA_INTENT.
		final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertEquals("Mein Zyklus Backup vom " + Profile.ProfileData.getHumanReadableFileName(backup.getName()), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		// Without the read-grant flag the receiving app could not open the content URI.
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		final Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		assertEquals("de.evlator.neunmonate", uri.getAuthority());
		// Reading through the content resolver proves the URI resolves to the backup's exact
		// bytes.
		try (InputStream in = TestSupport.app().getContentResolver().openInputStream(uri)) {
			assertArrayEquals(Files.readAllBytes(backup.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void backupsInDownloadArePickedUp() throws Exception {
		grantStorage();
		final File download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// mkdirs returns false when the folder already exists, hence the isDirectory fallback.
		assertTrue(download.mkdirs() || download.isDirectory());
		final File found = new File(download, "Backup_01_02_2024_08_15.9monate");
		Files.write(found.toPath(), TestSupport.periodStartProfile(-3).getBytes(StandardCharsets.UTF_8));
		final File other = new File(download, "notes.txt");
		Files.write(other.toPath(), new byte[] {1});

		final MainActivity activity = openBackups();
		// Opening the screen moves matching files out of Download: the backup is gone there and
		// reappears in the save folder with its content, while notes.txt stays.
		assertFalse(found.exists());
		assertTrue(other.exists());
		assertEquals(TestSupport.periodStartProfile(-3), new String(Files.readAllBytes(new File(saveDir(), found.getName()).toPath()), StandardCharsets.UTF_8));
		// The label is derived from the file name: day, month and year joined by dots, then hour
		// and minute joined by a colon.
		assertEquals("01.02.2024 - 08:15", ((TextView) activity.findViewById(R.id.text)).getText().toString());
	}

	@Test
	public void importReplacesTheProfileAndRestartsTheApp() throws Exception {
		final File backup = new File(saveDir(), "Backup_01_02_2024_08_15.9monate");
		// Cycle length 28 becomes 31, so the import can be seen in the profile afterwards.
		final String other = TestSupport.periodStartProfile(-3).replace("\"l\":28", "\"l\":31");
		Files.write(backup.toPath(), other.getBytes(StandardCharsets.UTF_8));
		final MainActivity main = openBackups();
		main.findViewById(R.id.btn_import).performClick();
		final Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// Import is a VIEW intent on the file URI, which the test feeds by hand to a new
		// ExternalDataHandlingActivity.
		assertEquals(Uri.fromFile(backup), view.getData());

		final ExternalDataHandlingActivity handler = Robolectric.buildActivity(ExternalDataHandlingActivity.class, view).setup().get();
		assertEquals(String.format(Locale.GERMAN, handler.getString(R.string.text_import_data_warning_2), "01.02.2024 - 08:15"),
				((TextView) handler.findViewById(R.id.text_import_warning)).getText().toString());
		// The import button stays disabled until the confirmation checkbox is ticked.
		assertFalse(handler.findViewById(R.id.btn_import).isEnabled());
		((CheckBox) handler.findViewById(R.id.checkbox)).setChecked(true);
		assertTrue(handler.findViewById(R.id.btn_import).isEnabled());
		handler.findViewById(R.id.btn_import).performClick();
		final InfoDialogFragment info = awaitInfo(handler);
		assertEquals(handler.getString(R.string.text_import_data_title_success),
				((TextView) info.getDialog().findViewById(R.id.title)).getText().toString());
		// The handler stays open while the success dialog shows and finishes only after OK.
		assertFalse(handler.isFinishing());

		info.getDialog().findViewById(R.id.btn_ok).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(handler.isFinishing());
		final Intent restart = shadowOf(handler).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("restart", false));
		// Comparing the whole flag value means no flags beyond these three may be set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());

		assertTrue(TestSupport.readProfile().contains("\"l\":31"));
		final ActivityController<MainActivity> restarted = Robolectric.buildActivity(MainActivity.class, restart).setup();
		ShadowLooper.idleMainLooper();
		assertEquals(31, Profile.getGlobalCycleLength());
		// The imported profile has its period start three days back, so today is cycle day 4.
		assertEquals("4. ZT", ((TextView) restarted.get().findViewById(R.id.calendar_day_type_info)).getText().toString());
	}

	@Test
	public void unreadableFileIsRefused() throws Exception {
		final File broken = new File(saveDir(), "Backup_01_02_2024_08_15.9monate");
		Files.write(broken.toPath(), "kein Backup".getBytes(StandardCharsets.UTF_8));
		final ExternalDataHandlingActivity handler = Robolectric.buildActivity(ExternalDataHandlingActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken))).setup().get();
		// The toast appears during setup, before any click.
		assertEquals("Es ist ein Fehler beim Lesen der Daten aufgetreten!", ShadowToast.getTextOfLatestToast());
		assertTrue(handler.isFinishing());
		// The stored profile still equals the one seeded in setUp.
		assertEquals(TestSupport.periodStartProfile(-10), TestSupport.readProfile());
	}

	/**
	 * Starts the main activity through TestSupport and opens the backup screen from its menu.
	 */
	private static MainActivity openBackups() {
		final MainActivity activity = TestSupport.startMain();
		activity.findViewById(R.id.menu_item_import_export).performClick();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/**
	 * Polls up to 100 times, idling the main looper and sleeping 50 ms of real time between
	 * checks, about five seconds in all. It succeeds only once the tagged fragment also has a
	 * dialog.
	 */
	private static InfoDialogFragment awaitInfo(final ExternalDataHandlingActivity activity) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper();
			final InfoDialogFragment info = (InfoDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("InfoDialogFragment");
			if (info != null && info.getDialog() != null) {
				return info;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("no info dialog");
	}

	private static File saveDir() {
		return new File(FileManager.getDataSaveDir(TestSupport.app()));
	}

	private static void grantStorage() {
		// Grants the permission on the application's shadow, so permission checks see it as held.
		shadowOf((android.app.Application) TestSupport.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	private static String backupName() {
		final Calendar now = Calendar.getInstance();
		// Locale.ROOT keeps the digits ASCII; day, month (+1, as Calendar counts from 0), hour and
		// minute are zero-padded to two digits, and the year is not padded.
		return String.format(Locale.ROOT, "Backup_%02d_%02d_%d_%02d_%02d.9monate", now.get(Calendar.DAY_OF_MONTH),
				now.get(Calendar.MONTH) + 1, now.get(Calendar.YEAR), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}
}
