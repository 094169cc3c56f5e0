package de.evlator.neunmonate;

import android.content.Context;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import de.evlator.io.FileManager;
import de.evlator.neunmonate.model.Profile;
import de.evlator.neunmonate.model.RemoteAppConfig;

/**
 * Shared test steps. Robolectric gives every test a new Application and new data folders but keeps
 * the static fields of the app's classes, which a real process start would clear.
 */
final class TestSupport {

	private TestSupport() {
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Clears the process-wide state of the previous test and loads it again as Application.onCreate does. */
	static void newProcess() {
		clear(RememberHelper.class, "sTimes");
		clear(FileManager.class, "instance");
		clear(RemoteAppConfig.class, "sInstance");
		clear(RemoteAppConfig.class, "sFetchRunning");
		Profile.reloadProfileData(app());
		RememberHelper.initialize(app());
		FileManager.prepareInstance(app());
		RemoteAppConfig.getInstance().initConfig();
		ShadowLooper.idleMainLooper();
	}

	/** Writes files/profile and loads it, as a later app start finds it. */
	static void seedProfile(final String json) throws Exception {
		try (FileOutputStream out = app().openFileOutput("profile", Context.MODE_PRIVATE)) {
			out.write(json.getBytes(StandardCharsets.UTF_8));
		}
		Profile.reloadProfileData(app());
	}

	/** A profile with one period start daysFromToday days from today (negative: past), cycle 28, period 5. */
	static void seedPeriodStart(final int daysFromToday) throws Exception {
		final java.util.Calendar cal = java.util.Calendar.getInstance();
		cal.add(java.util.Calendar.DAY_OF_YEAR, daysFromToday);
		final int day = cal.get(java.util.Calendar.YEAR) * 10000 + (cal.get(java.util.Calendar.MONTH) + 1) * 100 + cal.get(java.util.Calendar.DAY_OF_MONTH);
		seedProfile("{\"d\":[{\"v\":2,\"a\":" + day + ",\"g\":28,\"f\":210}],\"l\":28,\"m\":5,\"q\":" + day + "}");
	}

	/** Sets flags in the "settings" preferences, e.g. "disclaimer" and "introduction". */
	static void setSettings(final String... keys) {
		for (final String key : keys) {
			app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putBoolean(key, true).commit();
		}
	}

	static MainActivity startMain() {
		final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	/** Waits until the profile writer thread has put the last saved state into files/profile. */
	static void awaitSave() throws InterruptedException {
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("Save Profile Thread".equals(thread.getName())) {
				thread.join(5000);
			}
		}
	}

	static String readProfile() throws Exception {
		awaitSave();
		return new String(java.nio.file.Files.readAllBytes(app().getFileStreamPath("profile").toPath()), StandardCharsets.UTF_8);
	}

	private static void clear(final Class<?> owner, final String name) {
		try {
			final Field field = owner.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, field.getType() == boolean.class ? (Object) false : null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
