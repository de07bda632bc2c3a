/*
 * On each keep-alive broadcast, initialises the app context and restarts ChallengeService if a
 * challenge is recorded but the service is not running. It then reschedules detox with the
 * one-argument scheduleDetox call.
 */
package com.fenvalix.ddc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.service.ChallengeService;

public class KeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		AppContext.initAll(context);
		Logger.logInfo("DDC: Keep alive");
		if (AppContext.settings().getCurrentChallenge() != null) {
			if (!ChallengeService.isRunning()) {
				Logger.logInfo("DDC: starting active detox");
				ChallengeService.start(context);
			}
		}
		Logger.logInfo("DDC: schedule detox");
		AppContext.settings().scheduleDetox(context);

	}

}
