/*
 * Reschedules detox when the broadcast arrives. Any exception from initialisation or scheduling is
 * logged instead of leaving the receiver.
 */
package com.fenvalix.ddc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.context.AppContext;

public class ScheduleReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || context == null) return;
		
		try {
			AppContext.initAll(context);
			AppContext.settings().scheduleDetox(context);
		} catch (Exception e) {
			Logger.logSevere(e);
		}
	}

}
