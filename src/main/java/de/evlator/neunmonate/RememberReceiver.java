/*
 * Receives reminder alarm, button and boot broadcasts and passes each intent unchanged to
 * RememberHelper.handleRememberIntent.
 */
package de.evlator.neunmonate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RememberReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		RememberHelper.handleRememberIntent(context, intent);
	}
}
