/*
 * While a challenge is running and hiding is enabled, snoozes notifications from apps outside the
 * challenge's whitelist until the challenge ends. Creation sets the static ENABLED flag,
 * initialises AppContext and restarts ChallengeService if a challenge is stored but the service is
 * not running.
 */
package com.fenvalix.ddc.service;

import android.app.Notification;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;

public class DdcNotificationListener extends NotificationListenerService {

	public static boolean ENABLED = false;

	public static boolean hasAccessGranted(Context context) {
		final String flat = Settings.Secure.getString(context.getContentResolver(),
				"enabled_notification_listeners");
		// Entries in that setting read package/class, so a substring match finds this service.
		final String name = context.getPackageName() + "/" + DdcNotificationListener.class.getName();
		Logger.logInfo("Oreo notification: " + flat + " " + name);
		return flat != null && flat.contains(name);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ENABLED = true;
		try {
			// Failures are logged, not thrown, so the listener still starts.
			AppContext.initAll(this);

			if (AppContext.settings().getCurrentChallenge() != null && !ChallengeService.isRunning()) {
				ChallengeService.start(this);
			}
		} catch (Exception e) {
			Logger.logSevere(e);
		}

		Logger.logInfo("DDC: notification listener onCreate()");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		ENABLED = false;
		Logger.logInfo("DDC: notification listener onDestroyed()");
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {

		if (sbn == null) {
			return;
		}

		com.fenvalix.ddc.context.Settings settings = new com.fenvalix.ddc.context.Settings(getApplicationContext());

		if (!settings.isHideNotifications()) {
			return;
		}

		Challenge currentChallenge = AppContext.settings().getCurrentChallenge();
		if (currentChallenge == null) {
			return;
		}

		long now = System.currentTimeMillis();

		long endTime = currentChallenge.getEndTime();

		// Used as the snooze length, so the notification returns when the challenge ends.
		long durationMillis = endTime - now;

		if (durationMillis <= 0) {
			return;
		}

		if (settings.getAppList(settings.getCurrentChallenge().getWhitelist()).contains(sbn.getPackageName())) {
			return;
		}

		if ("com.fenvalix.ddc".equals(sbn.getPackageName())) {
			return;
		}

		// snoozeNotification with a duration needs API 26.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		try {
			// Maximum-priority and full-screen notifications are left visible.
			if (sbn.getNotification().priority >= Notification.PRIORITY_MAX || sbn.getNotification().fullScreenIntent != null) {
				return;
			}

			Logger.logInfo("DDC: snoozing notification " + sbn.getPackageName());
			snoozeNotification(sbn.getKey(), durationMillis);

		} catch (Exception e) {
			Logger.logSevere(e);
		}

	}

}
