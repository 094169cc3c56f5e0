package de.evlator.neunmonate;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by RememberHelper below Android O while any reminder is set, and stopped when the last
 * one is cleared. It does no work of its own: being sticky, it keeps the process around, and when
 * the system had to kill the process it is restarted, so Application.onCreate arms the reminder
 * alarms again.
 */
public class RememberService extends Service {

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

}
