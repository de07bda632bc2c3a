/*
 * A service marked @Deprecated that makes itself foreground with a notification, passes the
 * intent's action to ChallengeService, then stops itself. Unlike StartDetoxReceiver, it does not
 * check for a running challenge before starting one. It also handles stop in the same chain, reads
 * the time only as a long extra, and falls back to the fixed key "settings_app_list" for the
 * whitelist.
 */
package com.fenvalix.ddc.receiver;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.service.ChallengeService;

@Deprecated
public class StartDetoxService extends Service {

    public static final int NOTIFICATION_ID = 32;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("DDC: StartDetoxService onCreate() ");
        // startForeground is called in both onCreate and onStartCommand with the same
        // NOTIFICATION_ID, so the second call updates the same notification instead of adding
        // another.
        startForeground();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logInfo("DDC: StartDetoxService onStartCommand() ");
        startForeground();
        Context context = getApplicationContext();
        if (intent != null && context != null) {
            Logger.logInfo("DDC: StartDetoxService action " + intent.getAction());
            AppContext.initAll(context);
            // Without a long "time_extra", the custom setting is turned from minutes into
            // milliseconds, so 30 gives 1,800,000.
            long time = intent.getLongExtra("time_extra", AppContext.settings().getCustomTimeValue() * 60000);
            String whitelist = intent.getStringExtra("whitelist");
            if (whitelist == null) whitelist = "settings_app_list";

            if ("com.fenvalix.sleep.alarmclock.TIME_TO_BED_ALARM_ALERT".equals(intent.getAction()) && AppContext.settings().isSaaIntegeration()) {
                Logger.logInfo("DDC: StartDetoxService starting BEDTIME " + time);
                ChallengeService.start(context, Challenge.ChallengeType.E);
            } else if ("com.fenvalix.ddc.START_DETOX".equals(intent.getAction())) {
                Logger.logInfo("DDC: StartDetoxService starting " + time);
                ChallengeService.startCustom(context, time, whitelist);
            } else if ("com.fenvalix.ddc.START_DETOX_EASY".equals(intent.getAction())) {
                ChallengeService.start(context, Challenge.ChallengeType.E);
            } else if ("com.fenvalix.ddc.START_DETOX_MEDIUM".equals(intent.getAction())) {
                ChallengeService.start(context, Challenge.ChallengeType.M);
            } else if ("com.fenvalix.ddc.START_DETOX_HARD".equals(intent.getAction())) {
                ChallengeService.start(context, Challenge.ChallengeType.H);
            } else if ("com.fenvalix.ddc.STOP_DETOX".equals(intent.getAction())) {
                ChallengeService.stop(context);
            }
        } else {
            Logger.logInfo("DDC: StartDetoxService stop intent null ");

        }
        // The service stops after a single dispatch, and START_NOT_STICKY tells the system not to
        // recreate it if it is killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    private void startForeground() {
        // Posted on the "foreground" channel, separate from the reminder channel that
        // DetoxReminderReceiver uses.
        Notification notification = new NotificationCompat.Builder(this, "foreground")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(getString(R.string.app_name_long))
                .setContentText(getString(R.string.running))
                .setColor(getResources().getColor(R.color.tint))
                .build();

        startForeground(NOTIFICATION_ID, notification);
    }
}
