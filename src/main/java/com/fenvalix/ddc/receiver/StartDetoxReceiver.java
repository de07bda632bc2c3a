/*
 * Maps broadcast actions to ChallengeService calls. Start actions are only honoured when no
 * service is running and no challenge is recorded. STOP_DETOX is only checked in the opposite
 * case. A custom detox reads its duration from "time_extra", accepting several numeric extra
 * types.
 */
package com.fenvalix.ddc.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.service.ChallengeService;

public class StartDetoxReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent == null || context == null) return;
		Logger.logInfo("DDC: receiver " + intent.getAction());
		AppContext.initAll(context);
		if (!ChallengeService.isRunning() && AppContext.settings().getCurrentChallenge() == null) {
			String whitelist = intent.getStringExtra("whitelist");
			// With no whitelist extra, the current whitelist from settings is used.
			if (whitelist == null) whitelist = AppContext.settings().getCurrentWhitelist();
			
			// The bedtime alert only starts an easy challenge when the integration setting is on;
			// otherwise no branch matches and nothing happens.
			if ("com.fenvalix.sleep.alarmclock.TIME_TO_BED_ALARM_ALERT".equals(intent.getAction()) && AppContext.settings().isSaaIntegeration()) {
				ChallengeService.start(context, Challenge.ChallengeType.E);
				return;
			}
			else if ("com.fenvalix.ddc.START_DETOX".equals(intent.getAction())) {
				// A typed getter returns its default when the extra is stored as a different type,
				// so -1 stands for "not found yet" and each type is tried in turn. An int extra of
				// 1800000 gives -1 here and then 1800000 from getIntExtra. An extra that really
				// holds -1 looks the same as a missing one.
				long duration = intent.getLongExtra("time_extra", -1);
				if (duration == -1) {
					duration = intent.getIntExtra("time_extra", -1);
					Logger.logInfo("DDC: INT" + duration);
				}
				if (duration == -1) {
					duration = intent.getLongExtra("time_extra", -1);
					Logger.logInfo("DDC: LONG " + duration);
				}
				if (duration == -1) {
					// Float and double values are rounded to the nearest whole number, so 90000.6
					// becomes 90001.
					duration = Math.round(intent.getFloatExtra("time_extra", -1));
					Logger.logInfo("DDC: FLOAT " + duration);
				}
				if (duration == -1) {
					duration = Math.round(intent.getDoubleExtra("time_extra", -1));
					Logger.logInfo("DDC: DOUBLE " + duration);
				}
				if (duration == -1) {
					// The last fallback turns the custom time setting from minutes into
					// milliseconds: 30 gives 30 * 60 * 1000 = 1,800,000. The L suffix makes the
					// final multiplication use long arithmetic.
					duration = intent.getLongExtra("time_extra", AppContext.settings().getCustomTimeValue() * 60 * 1000L);	
				}
				Logger.logInfo("DDC: Starting detox from receiver " + duration);
					
		
				ChallengeService.startCustom(context, duration, whitelist);
				return;
			}
			else if ("com.fenvalix.ddc.START_DETOX_EASY".equals(intent.getAction())) {
				ChallengeService.start(context, Challenge.ChallengeType.E);
				return;
			}
			else if ("com.fenvalix.ddc.START_DETOX_MEDIUM".equals(intent.getAction())) {
				ChallengeService.start(context, Challenge.ChallengeType.M);
				return;
			}
			else if ("com.fenvalix.ddc.START_DETOX_HARD".equals(intent.getAction())) {
				ChallengeService.start(context, Challenge.ChallengeType.H);
				return;
			}
		} else {
			// Start actions are ignored while a challenge is active; only the stop action is acted
			// on here.
			Logger.logInfo("DDC: receiver challenge active doing nothing");
			if ("com.fenvalix.ddc.STOP_DETOX".equals(intent.getAction())) {
				Logger.logInfo("DDC: STOP_DETOX");
				ChallengeService.stop(context);
			}
		}
	}
}
