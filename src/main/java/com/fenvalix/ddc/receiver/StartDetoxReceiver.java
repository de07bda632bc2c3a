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
			if (whitelist == null) whitelist = AppContext.settings().getCurrentWhitelist();
			
			if ("com.fenvalix.sleep.alarmclock.TIME_TO_BED_ALARM_ALERT".equals(intent.getAction()) && AppContext.settings().isSaaIntegeration()) {
				ChallengeService.start(context, Challenge.ChallengeType.E);
				return;
			}
			else if ("com.fenvalix.ddc.START_DETOX".equals(intent.getAction())) {
				long start = intent.getLongExtra("time_extra", -1);
				if (start == -1) {
					start = intent.getIntExtra("time_extra", -1);
					Logger.logInfo("DDC: INT" + start);
				}
				if (start == -1) {
					start = intent.getLongExtra("time_extra", -1);
					Logger.logInfo("DDC: LONG " + start);
				}
				if (start == -1) {
					start = Math.round(intent.getFloatExtra("time_extra", -1));
					Logger.logInfo("DDC: FLOAT " + start);
				}
				if (start == -1) {
					start = Math.round(intent.getDoubleExtra("time_extra", -1));
					Logger.logInfo("DDC: DOUBLE " + start);
				}
				if (start == -1) {
					start = intent.getLongExtra("time_extra", AppContext.settings().getCustomTimeValue() * 60 * 1000L);	
				}
				Logger.logInfo("DDC: Starting detox from receiver " + start);
					
		
				ChallengeService.startCustom(context, start, whitelist);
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
			Logger.logInfo("DDC: receiver challenge active doing nothing");
			if ("com.fenvalix.ddc.STOP_DETOX".equals(intent.getAction())) {
				Logger.logInfo("DDC: STOP_DETOX");
				ChallengeService.stop(context);
			}
		}
	}
}
