/*
 * Runs a foreground service that enforces a timed lockdown challenge. While a challenge is stored
 * in settings, it shows a LockView overlay, cloaks it over allowed apps and uncloaks it over all
 * others. Foreground-app reports come from a 350 ms usage-events poll, a registered broadcast
 * receiver and a local broadcast receiver, and all of them go through updateForegroundPackage,
 * which drops any report not newer than the last one. A 15 s check ends the challenge as a success
 * once no time remains. A time-change receiver compares wall-clock movement with elapsed-realtime
 * movement and fails the challenge when they drift 30 minutes apart. Usage limits pull apps out of
 * the allowed set and put them back when counted usage drops below the limit, and static helpers
 * store a challenge before starting the service, whose onStartCommand then sets up receivers, the
 * allowed set and muting.
 */
package com.fenvalix.ddc.service;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.backup.BackupManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.os.SystemClock;
import android.text.format.DateUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.Environment;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.activity.FinishActivity;
import com.fenvalix.ddc.activity.MainActivity;
import com.fenvalix.ddc.activity.StopActivity;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.context.Settings;
import com.fenvalix.ddc.model.AppUsage;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.schedules.ScheduleActivity;
import com.fenvalix.ddc.util.PendingIntentBuilder;
import com.fenvalix.ddc.view.LockView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The ServiceConnection callbacks here only log the connect and disconnect events and the binder's
 * ping result; nothing in this class acts on them.
 */
public class ChallengeService extends Service implements ServiceConnection {

    /**
     * Extras read by both receivers for ACTION_APP_IN_FOREGROUND; a missing EXTRA_TS arrives as
     * -1, which updateForegroundPackage treats as "no timestamp" and drops.
     */
    public static final String EXTRA_PACKAGE = "package";
    public static final String EXTRA_ACTIVITY = "activity";
    public static final String EXTRA_TS = "ts";
    /**
     * Names a stored app list. When it is null, onStartCommand falls back to "settings_app_list"
     * for a new detox, or to the current challenge's list for a scheduled start.
     */
    public static final String EXTRA_WHITELIST = "whitelist";

    /**
     * Duration in milliseconds. When it is absent, onStartCommand uses the custom time setting in
     * minutes times 60,000, so 45 minutes becomes 2,700,000 ms.
     */
    public static final String EXTRA_TIME = "time_extra";

    /**
     * Fired by the alarm that scheduleReminder sets after every finish.
     */
    public static final String ACTION_START_DETOX_REMINDER = "com.fenvalix.ddc.START_DETOX_REMINDER";
    /**
     * Sent restricted to this app's package at the end of finish, chosen by the success flag.
     */
    public static final String ACTION_DETOX_SUCCESS = "com.fenvalix.ddc.DETOX_SUCCESS";
    public static final String ACTION_DETOX_FAILED = "com.fenvalix.ddc.DETOX_FAILED";
    /**
     * onStartCommand only creates a challenge for START_DETOX, and only while none is stored; with
     * a stored challenge the intent takes the general setup path.
     */
    public static final String ACTION_START_DETOX = "com.fenvalix.ddc.START_DETOX";
    public static final String ACTION_STOP_DETOX = "com.fenvalix.ddc.STOP_DETOX";
    public static final String ACTION_START_DETOX_EASY = "com.fenvalix.ddc.START_DETOX_EASY";
    public static final String ACTION_START_DETOX_MEDIUM = "com.fenvalix.ddc.START_DETOX_MEDIUM";
    public static final String ACTION_START_DETOX_HARD = "com.fenvalix.ddc.START_DETOX_HARD";

    /**
     * Sent by tapping the foreground notification. The receiver force-uncloaks and re-adds a
     * running lock view, or only resumes it when it is paused.
     */
    public static final String ACTION_MAKE_SURE_TO_SHOW = "com.fenvalix.ddc.MAKE_SURE_TO_SHOW";
    public static final String ACTION_APP_IN_FOREGROUND = "com.fenvalix.ddc.APP_IN_FOREGROUND";

    public static final String ACTION_REMOVE_APP_FROM_WHITELIST = "com.fenvalix.ddc.ACTION_REMOVE_APP_FROM_WHITELIST";

    /**
     * Channel ids passed to NotificationCompat.Builder: foreground for the persistent service
     * notice, success for the finish notice and warning for the overlay-permission prompt.
     */
    public static final String NOTIFICATION_CHANNEL_FOREGROUND = "foreground";
    public static final String NOTIFICATION_CHANNEL_SUCCESS = "success";
    public static final String NOTIFICATION_CHANNEL_REMINDER = "reminder";
    public static final String NOTIFICATION_CHANNEL_WARNING = "warning";
    /**
     * Period of challengeEndCheck in milliseconds. Without the end alarm from scheduleEnd, a
     * challenge could end up to 15 s late.
     */
    private static final int CHALLENGE_END_CHECK = 15000;
    /**
     * Poll period of appStatRunnable in milliseconds. Each poll usually re-reports the same latest
     * event, which the lastTs check then discards.
     */
    private static final int APP_STAT_CHECK = 350;

    /**
     * Thirty minutes, used twice: finish snaps the end time to now only within this distance of
     * the planned end, and handleTimeConsistency fails the challenge when clock drift reaches it.
     */
    private static final int MAX_TIME_INCONSISTENCY = 30 * 60 * 1000;

    /**
     * Process-wide flag, set at the start of onCreate setup and cleared in onDestroy. While it is
     * false, the main receiver ignores every broadcast and hide/show send nothing.
     */
    private static AtomicBoolean running = new AtomicBoolean();

    /**
     * Synthetic package name that getForegroundPackageName reports when the newest event shows the
     * user leaving an app, so updateForegroundPackage treats "left to home" as a package change
     * with its own timestamp.
     */
    public static final String LAUNCHER_PACKAGE = "com.android.ddc.LAUNCHER";

    /**
     * Request code of the end-of-challenge alarm. Because every call uses the same code and
     * intent, scheduleEnd can cancel the previous alarm before setting a new one.
     */
    public static final int ALARM_RQ_CODE = 78;

    /**
     * Marker extras that pick an onStartCommand branch, checked in the order finish, hide, show,
     * add time. Only presence matters, except EXTRA_ADD_TIME, whose long value is the milliseconds
     * to add.
     */
    public static final String EXTRA_FINISH = "finish_extra";
    public static final String EXTRA_HIDE = "hide_extra";
    public static final String EXTRA_SHOW = "show_extra";
    public static final String EXTRA_ADD_TIME = "add_time_extra";


    /**
     * Marks a start coming from a schedule. onStartCommand then adopts the intent's list and may
     * extend the end time.
     */
    public static final String EXTRA_SCHEDULED = "scheduled_extra";
    /**
     * Put on the end alarm's intent. onStartCommand has no branch for it, so the alarm takes the
     * general path, which finishes the challenge once remaining time is zero.
     */
    public static final String EXTRA_SCHEDULED_FINISH = "finish_scheduled_extra";

    /**
     * Ten days: 24 × 60 × 60 × 1000 × 10 = 864,000,000 ms.
     */
    public static final long REMINDER_TIME = 24 * 60 * 60 * 1000L * 10;

    /**
     * Both onCreate and onStartCommand call startForeground with this id, so the notification is
     * replaced rather than stacked.
     */
    public static final int NOTIFICATION_ID = 56;
    /**
     * Request code of the activity intent attached to the alarm-clock info in setAlarmClockCompat.
     */
    public static final int ALARM_SHOW_RQ_CODE = 96;

    public static final String EXTRA_URL = "url";

    /**
     * Serves as both the PendingIntent request code and the notification id of the
     * overlay-permission prompt.
     */
    public static final int DRAW_OVERLAY_PERMISSION_REQUEST = 1432;

    /**
     * Allowed packages after exceptions are applied, null until first loaded. Packages leave it
     * when their usage limit is exceeded and return when usage drops.
     */
    private Set<String> whitelist;
    /**
     * Unfiltered app list handed to the lock view. Limit removals and re-adds are mirrored here so
     * the overlay shows the same allowed apps.
     */
    private Set<String> whitelistForLockView;
    /**
     * Packages taken out of the allowed set by limits. They stay in the usage query so they can be
     * re-added when their counted usage falls.
     */
    private Set<String> whitelistRemovedByLimit = new HashSet<>();

    public ChallengeService() {
        super();
    }

    /**
     * Registered as not exported in onStartCommand and unregistered in finish and onDestroy.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Logger.logInfo("ChallengeService: receiver " + intent);
            if (intent != null) {
                if (!isRunning()) {
                    Logger.logInfo("ChallengeService: not running ignoring");
                    return;
                }

                switch (intent.getAction()) {
                    case ACTION_MAKE_SURE_TO_SHOW:
                        // A running overlay is forced visible even over an allowed app and its
                        // window is re-added. A paused overlay is only resumed, not forced.
                        if (lockView != null) {
                            if (!lockView.isPaused()) {
                                lockView.forceUncloak();
                                showLockView();
                            } else {
                                if (lockView.isPaused()) {
                                    lockView.resume();
                                }
                            }

                        }
                        Logger.logInfo("ChallengeService: Make sure to show");
                        break;

                    case ACTION_APP_IN_FOREGROUND:
                        updateForegroundPackage(intent.getStringExtra(EXTRA_PACKAGE), intent.getStringExtra(EXTRA_ACTIVITY), intent.getLongExtra(EXTRA_TS, -1));
                        break;

                    // Screen events reach the lock view only while the accessibility service
                    // instance exists.
                    case Intent.ACTION_SCREEN_ON:
                        if (lockView != null && DdcAccessibilityService.getInstance() != null) {
                            lockView.screenOn();
                            Logger.logInfo("ChallengeService: SCREEN ON");
                        }
                        return;

                    case Intent.ACTION_SCREEN_OFF:
                        if (lockView != null && DdcAccessibilityService.getInstance() != null) {
                            lockView.screenOff();
                            Logger.logInfo("ChallengeService: SCREEN OFF");
                        }
                        break;
                }
            }
        }
    };

    /**
     * Registered through LocalBroadcastManager, so only senders in this process reach it. Besides
     * foreground reports, it can drop a package from the allowed set, which lasts until the set is
     * reloaded.
     */
    private final BroadcastReceiver receiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                switch (intent.getAction()) {
                    case ACTION_APP_IN_FOREGROUND:
                        Logger.logInfo("ChallengeService: AppStats Accessibility " + intent.getStringExtra(EXTRA_PACKAGE) + " TS " + intent.getLongExtra(EXTRA_TS, -1));
                        updateForegroundPackage(intent.getStringExtra(EXTRA_PACKAGE), intent.getStringExtra(EXTRA_ACTIVITY), intent.getLongExtra(EXTRA_TS, -1));
                        break;
                    case ACTION_REMOVE_APP_FROM_WHITELIST:
                        whitelist.remove(intent.getStringExtra(EXTRA_PACKAGE));
                        break;
                }
            }
        }
    };

    /**
     * Set only by finish and read only by updateForegroundPackageLegacy.
     */
    private boolean finished = false;

    /**
     * Whether unmute restores INTERRUPTION_FILTER_ALL. It is false when the user already had
     * priority or a stricter filter before the challenge, so their own Do Not Disturb is left in
     * place. It is persisted so a restarted process can read it back.
     */
    private boolean doUnmute = true;

    /**
     * Guards mute against the repeated calls made by each onStartCommand pass; only unmute clears
     * it.
     */
    private boolean muted = false;

    /**
     * Created in onCreate, which runs on the main thread, so both runnables and the volume
     * observer run on the main looper.
     */
    private Handler handler;

    private LockView lockView;

    private ContentObserver volumeObserver = null;

    /**
     * Ends the stored challenge. It marks the service finished, undoes muting, records the result,
     * clears the stored challenge, posts the success notice, broadcasts the outcome, stops the
     * service, pushes the reminder back and unregisters the receivers. stopSelf does not interrupt
     * this method; onDestroy runs afterwards and repeats the unregistering.
     */
    private void finish(boolean isSuccess) {

        finished = true;

        final Challenge challenge = AppContext.settings().getCurrentChallenge();
        Logger.logInfo("ChallengeService: Finish challenge " + challenge + " SUCCESS" + isSuccess);
        unmute();
        if (challenge != null) {
            challenge.setChallengeResult(isSuccess ? Challenge.ChallengeResult.S : Challenge.ChallengeResult.F);

            // For a planned end of 12:00, a finish at 11:45 is 15 minutes off (under 30), so the
            // end time becomes 11:45. A finish at 13:00 is 60 minutes off, so 12:00 is kept and a
            // clock jump cannot stretch the recorded challenge.
            if (Math.abs(System.currentTimeMillis() - challenge.getEndTime()) < MAX_TIME_INCONSISTENCY) {
                challenge.setEndTime(System.currentTimeMillis());
            }
            // The achievement is stored after the end time is adjusted, so history holds the
            // snapped value.
            AppContext.settings().addAchievement(challenge);

            if (AppContext.settings().isShowCongrats()) {
                FinishActivity.start(getApplicationContext(), challenge, true);
            }

            // Clearing the stored challenge makes later onStartCommand calls and challengeEndCheck
            // see no challenge.
            AppContext.settings().setCurrentChallenge(null);

            if (isSuccess) {
                Intent successIntent = new Intent(this, FinishActivity.class);
                successIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                successIntent.putExtra("extra_first_show", true);
                successIntent.putExtra("extra_achievement", challenge.toString());

                // Used both as the notification id and as the PendingIntent request code for the
                // success notice.
                int notificationID = 665;

                PendingIntent pi = new PendingIntentBuilder(this, notificationID, successIntent, PendingIntent.FLAG_UPDATE_CURRENT).getActivity();

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_SUCCESS)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getString(R.string.app_name_long))
                        .setContentText(getString(R.string.success))
                        .setColor(getResources().getColor(R.color.tint))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setAutoCancel(true)
                        .setContentIntent(pi);

                NotificationManagerCompat compat = NotificationManagerCompat.from(this);
                // A SecurityException from posting is logged, so the broadcasts, stop and cleanup
                // below still run.
                try {
                    compat.notify(notificationID, builder.build());
                } catch (SecurityException e) {
                    Logger.logSevere("Notification: failed ", e);
                }
            }
        }


        Logger.logInfo("Tasker: broadcast event");
        Intent broadcast = new Intent(isSuccess ? ACTION_DETOX_SUCCESS : ACTION_DETOX_FAILED);
        broadcast.setPackage(getPackageName());
        this.sendBroadcast(broadcast);

        // Sent to this package only, after the outcome broadcast.
        this.sendBroadcast(new Intent("com.fenvalix.ddc.ACTION_WIDGET_UPDATE").setPackage(getPackageName()));

        stopSelf();

        // Each finish cancels and re-arms the ten-day reminder, so the reminder always counts from
        // the last finished challenge.
        scheduleReminder(getApplicationContext());

        // Empty catches absorb the error from unregistering a receiver that is not registered.
        // This happens when finish runs from the EXTRA_FINISH branch before setup registered them,
        // or a second time.
        try {
            unregisterReceiver(timeConsistencyReceiver);
        } catch (Exception e) {
        }

        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverLocal);
        } catch (Exception e) {
        }

        if (lockView != null) {
            lockView.stopUpdate();
        }

        // Signals the backup service that stored data, such as the new achievement, has changed; a
        // failure is only logged.
        try {
            BackupManager backupManager = new BackupManager(getApplicationContext());
            backupManager.dataChanged();
        } catch (Exception e) {
            Logger.logSevere(e);
        }
    }


    /**
     * Setup order: foreground notice, context and settings, lock view, then detox scheduling,
     * polling, the end check and a jump to home. If the overlay cannot be shown, everything after
     * it is skipped.
     */
    @Override

    public void onCreate() {
        super.onCreate();

        handler = new Handler();

        // Called first because a service started with startForegroundService must enter the
        // foreground promptly or the system stops it.
        startForeground();

        AppContext.initAll(getApplicationContext());

        Logger.logInfo("ChallengeService: Create ");

        // Set before the lock view exists, so broadcasts that arrive meanwhile pass the running
        // check and then find lockView null.
        running.set(true);

        AppContext.getInstance().init(getApplicationContext());

        // Builds and installs Settings when the shared context still has none, so the
        // AppContext.settings() calls below have something to read.
        Settings settings = AppContext.getInstance().getSettings();
        if (settings == null) {
            settings = new Settings(this);
            AppContext.getInstance().setSettings(settings);
        }

        settings.resetTipsDone();

        Logger.logInfo("ChallengeService: Creating lock view ");
        // Prefers the accessibility service instance as the lock view's context when one exists,
        // otherwise uses this service.
        lockView = new LockView(DdcAccessibilityService.getInstance() != null ? DdcAccessibilityService.getInstance() : this);

        try {
            // Any failure to display, whether thrown or a silent non-shown view, leads to the
            // overlay-permission notification and a stop, with no polling or end check started.
            showLockView();
            // show() only logs a window it could not add.
            if (!lockView.isShown()) {
                throw new IllegalStateException("Lock view not shown");
            }
        } catch (Exception e) {
            showDrawOverlayPermissionNotification();

            stopSelf();

            return;
        }

        // Also called from onDestroy, so detox scheduling is refreshed at both ends of the
        // service's life.
        AppContext.settings().scheduleDetox(this);

        // Starts only when usage access is granted; otherwise foreground changes come only from
        // the broadcasts.
        startAppStatPolling();

        // The first end check runs 15 s after creation and then reposts itself.
        handler.postDelayed(challengeEndCheck, CHALLENGE_END_CHECK);

        // Sends the user to the home screen so the overlay starts over the launcher rather than
        // the app in use.
        if (DdcAccessibilityService.getInstance() != null) {
            DdcAccessibilityService.getInstance().goHome();
        }

    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Logger.logInfo("Accessibility connected " + componentName + " " + iBinder + " " + iBinder.pingBinder());
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        Logger.logInfo("Accessibility disconnected " + componentName);
    }

    /**
     * Builds the persistent notification. Tapping it sends ACTION_MAKE_SURE_TO_SHOW as an explicit
     * broadcast with request code 1, and its action button opens StopActivity.
     */
    private void startForeground() {
        Intent broadcastIntent = new Intent(ACTION_MAKE_SURE_TO_SHOW);
        broadcastIntent.setPackage(getPackageName());

        PendingIntent pendingIntent = new PendingIntentBuilder(getApplicationContext(), 1, broadcastIntent, PendingIntent.FLAG_UPDATE_CURRENT).getExplicitBroadcast();

        Intent intent = new Intent(getApplicationContext(), StopActivity.class);

        broadcastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.Action action = new NotificationCompat.Action(0, getResources().getString(R.string.stop_service),
                new PendingIntentBuilder(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT)
                        .getActivity());

        Notification notification =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_FOREGROUND)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(getString(R.string.app_name_long))
                        .setContentIntent(pendingIntent)
                        .setContentText(getString(R.string.running) + " " + getString(R.string.tap_to_lock))
                        .addAction(action)
                        .setColor(getResources().getColor(R.color.tint))
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .build();

        // Reuses NOTIFICATION_ID on each call, replacing the existing foreground notification.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void mute() {
        // Every setup pass calls this; only the first may save the volume and the filter to undo.
        if (muted) {
            return;
        }
        muted = true;
        // A service restarted in a new process during the challenge keeps what the first mute saved.
        final boolean restarted = AppContext.settings().isMuted();
        AppContext.settings().setMuted(true);

        // With notification-policy access, the interruption filter is changed; without it, the
        // ringer is set to silent and unmute later sets it back to normal.
        if (AppContext.settings().isSilentMode()) {
            try {
                Logger.logInfo("Silent mode on");

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    if (restarted) {
                        // After a restart the current filter reflects this service's own change to
                        // priority, so reading it again would wrongly produce false. The persisted
                        // decision is used instead.
                        doUnmute = AppContext.settings().isDoUnmute();
                    } else if (notificationManager.getCurrentInterruptionFilter() < NotificationManager.INTERRUPTION_FILTER_PRIORITY) {
                        Logger.logInfo("Silent: INTERRUPTION_FILTER_PRIORITY ");
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
                        doUnmute = true;
                    } else {
                        Logger.logInfo("Silent: doUnmote=false, filter " + notificationManager.getCurrentInterruptionFilter());
                        doUnmute = false;
                    }
                    // Persisted so a restarted process and the later unmute agree on whether to
                    // restore the filter.
                    AppContext.settings().setDoUnmute(doUnmute);
                } else {
                    setRingerMode(AudioManager.RINGER_MODE_SILENT);
                }
            } catch (Exception e) {
                Logger.logSevere(e);
            }
        }

        if (AppContext.settings().isVolumeDown()) {
            // The music volume is saved only on the first mute of a challenge, because after a
            // restart it is already zero and saving it would lose the user's level.
            if (!restarted) {
                saveVolume();
            }
            setVolume(0);

            // Any change under Settings.System, including descendants, forces the music volume
            // back to zero, so volume keys cannot raise it during the challenge.
            volumeObserver = new ContentObserver(handler) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    setVolume(0);
                }
            };
            getContentResolver().registerContentObserver(android.provider.Settings.System.CONTENT_URI, true, volumeObserver);
        }
    }

    /**
     * Stores the current music-stream volume in settings; restoreVolume later applies it.
     */
    private void saveVolume() {
        AppContext.getInstance().getSettings().setVolumeRevert(((AudioManager) getSystemService(AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    private void restoreVolume() {
        setVolume(AppContext.getInstance().getSettings().getVolumeRevert());
    }


    /**
     * Flags 0 change the music-stream volume without showing the system volume panel.
     */
    private void setVolume(int volume) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
    }

    private void setRingerMode(int mode) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).setRingerMode(mode);
    }


    /**
     * Clears the persisted muted flag and resets the persisted doUnmute to true for the next
     * challenge. The field doUnmute still holds this challenge's choice, which is used below.
     */
    private void unmute() {
        muted = false;
        AppContext.settings().setMuted(false);
        AppContext.settings().setDoUnmute(true);
        if (AppContext.settings().isSilentMode()) {
            try {
                Logger.logInfo("Silent mode off, doUnmute: " + doUnmute);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (notificationManager.isNotificationPolicyAccessGranted()) {
                    if (doUnmute) {
                        Logger.logInfo("Silent: INTERRUPTION_FILTER_ALL ");
                        notificationManager.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_ALL);
                    }
                } else {
                    // Without policy access the ringer is set to normal whatever mode it had
                    // before mute.
                    setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                }
            } catch (Exception e) {
                Logger.logSevere(e);
            }
        }
        // Restores the saved volume only when the volume-down setting is on, then stops the
        // observer that kept forcing zero.
        if (AppContext.settings().isVolumeDown()) {
            restoreVolume();
            if (volumeObserver != null) {
                getContentResolver().unregisterContentObserver(volumeObserver);
            }
        }

    }

    /**
     * Makes the forced uncloak for a protected screen happen once per visit. Any other foreground
     * package resets it.
     */
    private boolean didCloakBecauseOfSettings = false;

    /**
     * Remembered only so the log line is written when the foreground package changes.
     */
    private String lastPackage = null;

    /**
     * Older matcher. An app counts as allowed when an entry equals the package or activity name,
     * or the activity name starts with the entry.
     */
    @Deprecated
    public void updateForegroundPackageLegacy(String packageName, String activityName) {
        if (finished) {
            Logger.logInfo("Accessibility: Already finished");
            return;
        }
        if (lockView != null) {
            boolean whitelisted;

            if ("com.google.android.finsky.billing.acquire.SheetUiBuilderHostActivity".equals(activityName)) {
                Logger.logInfo("Play Store purchase bottom sheet, IGNORE");
                return;
            }

            boolean isSettings =  (packageName.equals("com.android.settings") && AppContext.settings().getCurrentChallenge().getWhitelist() == null)
                    || !AppContext.settings().getAppListWithExceptions(AppContext.settings().getAppList(AppContext.settings().getCurrentChallenge().getWhitelist())).contains("com.android.settings");

            isSettings = isSettings || packageName.equals("com.google.android.packageinstaller");

            boolean isPlayStore = (packageName.equals("com.android.vending") && AppContext.settings().getCurrentChallenge().getWhitelist() == null)
                    || !AppContext.settings().getAppListWithExceptions(AppContext.settings().getAppList(AppContext.settings().getCurrentChallenge().getWhitelist())).contains("com.android.vending");

            if (isSettings || isPlayStore) {

                Logger.logInfo("Accessibility: Setting screen");

                if (lockView.isPaused()) {
                    Logger.logInfo("Accessibility: Unpause");

                    lockView.increaseEmergency();
                    lockView.resume();
                }

                if (!didCloakBecauseOfSettings &&  isSettings) {
                    Logger.logInfo("Accessibility: Setting screen UNCLOAK");
                    lockView.forceUncloak();
                    didCloakBecauseOfSettings = true;
                }

            } else {

                Logger.logInfo("Accessibility: Setting screen - RESET ");
                didCloakBecauseOfSettings = false;

                if (lockView.isPaused()) {
                    Logger.logInfo("Accessibility: Is paused");
                    return;
                }

                // Loads the allowed set lazily from the current challenge's list on the first
                // event after a reset.
                if (whitelist == null) {
                    Logger.logInfo("ChallengeService: Whitelist LOAD " + AppContext.settings().getCurrentChallenge().getWhitelist());
                    whitelist = AppContext.settings().getAppListWithExceptions(AppContext.settings().getAppList(AppContext.settings().getCurrentChallenge().getWhitelist()));
                    whitelistForLockView = AppContext.settings().getAppList(AppContext.settings().getCurrentChallenge().getWhitelist());
                }

                if (whitelist != null) {

                    whitelisted = false;
                    for (String wlItem : whitelist) {
                        if (wlItem != null && wlItem.length() > 0 && (wlItem.equals(packageName) || wlItem.equals(activityName) || (activityName != null && activityName.startsWith(wlItem)))) {
                            Logger.logInfo("Accessibility MATCH " + wlItem + " CLOAK");
                            whitelisted = true;
                            break;
                        }
                    }

                    if (whitelisted) {
                        lockView.cloak();
                    } else {
                        Logger.logInfo("Accessibility Did not MATCH resume " + packageName + " " + activityName);
                        // Uncloaks for any package other than this app. For this app it uncloaks
                        // only when the activity name does not start with "android". A null
                        // activity never uncloaks.
                        if (activityName != null && (!getPackageName().equals(packageName) || !activityName.startsWith("android"))) {
                                Logger.logInfo("Accessibility UNCLOAK");
                                lockView.uncloak();
                        }

                    }
                }
            }
        }
    }

    /**
     * Timestamp of the newest accepted foreground report. The poll and both receivers feed the
     * same method, so a poll reporting ts 1000 followed by a broadcast with ts 990 keeps the newer
     * one.
     */
    private long lastTs = -1;

    /**
     * Decides whether the overlay covers the app now in front. It drops stale or ignored events,
     * respects cloak states held for calls or the screen, sends the user home from protected
     * screens, lazily loads the allowed set, refreshes usage limits, then cloaks for allowed
     * packages and uncloaks for the rest.
     */
    public void updateForegroundPackage(String packageName, String activityName, long ts) {


        if (ts == -1) {
            Logger.logInfo("AppStats: ignoring event without TS " + packageName);
            return;
        }

        // Equal timestamps are dropped too, which turns the repeated polls of one event into
        // no-ops.
        if (lastTs >= ts) {
            return;
        }

        lastTs = ts;

        Logger.logInfo("AppStats: " + packageName + " activity " + activityName + " TS " + ts);

        Settings settings = AppContext.settings();

        if (lockView != null && packageName != null) {
            boolean whitelisted;

            // These early returns come after lastTs is updated, so an ignored screen still blocks
            // any older report from being applied.
            if ("com.google.android.finsky.billing.acquire.SheetUiBuilderHostActivity".equals(activityName)) {
                Logger.logInfo("Play Store purchase bottom sheet, IGNORE");
                return;
            }

            if ("com.android.settings.panel.SettingsPanelActivity".equals(activityName)) {
                Logger.logInfo("Panel Settings IGNORE");
                return;
            }

            if ("com.android.settings.Settings$ConnectedDeviceDashboardActivity".equals(activityName)) {
                Logger.logInfo("Bluetooth settings, IGNORE");
                return;
            }

            // While the overlay is hidden for a call, until the user is present or until the
            // screen turns on, foreground events must not change that state.
            if (lockView.isCloakedBecausePhoneCall() && settings.isHideInPhoneCall()) {
                Logger.logInfo("AppStats: IGNORE Phone call return " + packageName + " " + activityName );
                return;
            }

            if (lockView.isClokedTillUserPresent()) {
                Logger.logInfo("AppStats: IGNORE Till user present " + packageName + " " + activityName );
                return;
            }

            if (lockView.isCloakTillScreenOn()) {
                Logger.logInfo("AppStats: IGNORE Till screen on ");
                return;
            }

            if (lastPackage != null && lastPackage.equals(packageName)) {
            } else {
                Logger.logInfo("AppStats: Foreground package " + packageName + " " + activityName);
            }

            lastPackage = packageName;

            // Protected screens are the MIUI security center, settings except the
            // device-credential prompt, the package installer and the Play Store main activity,
            // each only when that package is outside the challenge's allowed list. For them, the
            // user is sent home and the overlay is forced visible.
            if (isPackageButNotWhitelisted(packageName, "com.miui.securitycenter", settings)

                    || (isPackageButNotWhitelisted(packageName, "com.android.settings", settings) && !"com.android.settings.password.ConfirmDeviceCredentialActivity".equals(activityName))

                    || isPackageButNotWhitelisted(packageName, "com.google.android.packageinstaller", settings)

                    || (isPackageButNotWhitelisted(packageName, "com.android.vending", settings) && "com.google.android.finsky.activities.MainActivity".equals(activityName))
                    ) {

                Logger.logInfo("AppStats: Settings screen");

                try {
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (Exception e) {
                    Logger.logSevere(e);
                }

                // A pause does not extend to protected screens: opening one ends the pause after
                // increaseEmergency is called.
                if (lockView.isPaused()) {
                    Logger.logInfo("AppStats: Unpause");
                    lockView.increaseEmergency();
                    lockView.resume();
                }

                if (!didCloakBecauseOfSettings) {
                    Logger.logInfo("AppStats: Setting screen UNCLOAK");
                    lockView.forceUncloak();
                    didCloakBecauseOfSettings = true;
                }

            } else {

                didCloakBecauseOfSettings = false;

                if (lockView.isPaused()) {
                    return;
                }

                // With no stored challenge, the allowed set stays null and everything below is
                // skipped. A challenge without a list name uses "settings_app_list".
                if (whitelist == null) {
                        Challenge challenge = AppContext.settings().getCurrentChallenge();

                        if (challenge != null) {

                            String whitelistName = challenge.getWhitelist();

                            Logger.logInfo("ChallengeService: Whitelist LOAD " + whitelistName);

                            whitelistName = whitelistName == null ? "settings_app_list" : whitelistName;
                            whitelist = AppContext.settings().getAppListWithExceptions(AppContext.settings().getAppList(whitelistName));
                            whitelistForLockView = AppContext.settings().getAppList(whitelistName);
                    }
                }

                if (whitelist != null) {


                    // Usage is refreshed before matching, and at most once a minute, so a package
                    // that just passed its limit is already missing from the allowed set.
                    updateAppUsages();

                    // The Play Store main screen gets the overlay when the store is not allowed,
                    // whatever the limit state.
                    if (!whitelist.contains("com.android.vending") && "com.android.vending".equals(packageName) && "com.google.android.finsky.activities.MainActivity".equals(activityName)) {
                        lockView.uncloak();
                        return;
                    }

                    // The credential prompt, the voice-call screen and any other Play Store
                    // activity always hide the overlay, allowed or not.
                    if ("com.android.settings.password.ConfirmDeviceCredentialActivity".equals(activityName)) {
                        Logger.logInfo("Pixel Biometrics, IGNORE");
                        lockView.cloak();


                        return;
                    }

                    if ("com.whatsapp.voipcalling.VoipActivityV2".equals(activityName)) {
                        Logger.logInfo("Whatsapp call screen , IGNORE");
                        lockView.cloak();
                        return;
                    }

                    if ("com.android.vending".equals(packageName)) {
                        lockView.cloak();
                        return;
                    }

                    // Only an exact package match counts here, unlike the prefix matching of the
                    // legacy method.
                    whitelisted = false;
                    for (String wlItem : whitelist) {
                        if (wlItem != null && !wlItem.isEmpty() && wlItem.equals(packageName)) {
                            whitelisted = true;
                            break;
                        }
                    }

                    if (whitelisted) {
                        // This activity leaves the overlay in whatever cloak state it already has.
                        if ("com.fenvalix.ddc.activity.TransparentActivity".equals(activityName)) {
                            return;
                        }
                        lockView.cloak();
                    } else {
                        if (!lockView.isPaused()) {
                            lockView.uncloak();
                        }

                    }
                }
            }
        }
    }

    /**
     * Returns true only when a challenge exists, the foreground package equals appPackage, and
     * appPackage is missing from the challenge's list with exceptions applied. The list is rebuilt
     * from settings on each call, so limit removals in the whitelist field do not affect it.
     */
    private boolean isPackageButNotWhitelisted(String packageName, String appPackage, Settings settings) {
        Challenge challenge = settings.getCurrentChallenge();

        if (challenge != null && packageName.equals(appPackage) && !settings.getAppListWithExceptions(settings.getAppList(challenge.getWhitelist())).contains(appPackage)) {
            return true;
        }
        return false;
    }


    /**
     * Time of the last usage refresh; -1 forces the next call to run, which onStartCommand uses
     * after reloading the list.
     */
    private long usageUpdated = -1;

    /**
     * Recomputes usage for allowed and limit-removed packages, then moves them between the allowed
     * sets. A package over its limit is removed, and a removed package under its limit, or with no
     * events in the window, is re-added. The lock view gets progress values, a refreshed list and
     * a times-up tip naming what was removed.
     */
    private void updateAppUsages() {
        Challenge challenge = AppContext.settings().getCurrentChallenge();

        // Runs only when more than 60,000 ms have passed since the last refresh, so a gap of
        // exactly 60 s still waits.
        if (challenge != null && whitelist != null && (usageUpdated == -1 || (System.currentTimeMillis() - usageUpdated > 60 * 1000L))) {

            // Mode 0 counts from midnight, mode 2 from the start of the current hour, and any
            // other mode from the challenge start. At 14:37:12, mode 0 gives 00:00:00.000 today
            // and mode 2 gives 14:00:00.000.
            int mode = AppContext.settings().getTimeLimitMode();

            Calendar startOfDay = Calendar.getInstance();

            startOfDay.set(Calendar.MINUTE, 0);

            // mode 2 counts from the start of the current hour
            if (mode != 2) {
                startOfDay.set(Calendar.HOUR_OF_DAY, 0);
            }

            startOfDay.set(Calendar.SECOND, 0);
            startOfDay.set(Calendar.MILLISECOND, 0);

            // Limit-removed packages are included so their usage can still be measured for
            // re-adding.
            Set<String> all = new HashSet<>();
            all.addAll(whitelist);
            all.addAll(whitelistRemovedByLimit);

            List<AppUsage> appUsages = mode == 0 || mode == 2 ? queryUsageStats(this, all, startOfDay.getTimeInMillis(), System.currentTimeMillis()) : queryUsageStats(this, all, challenge.getStartTime(), System.currentTimeMillis());

            int removed = 0;

            StringBuilder packageList = new StringBuilder();
            int max = 3;

            Set<String> packagesFromUsageStats = new HashSet<>();

            if (challenge != null) {
                int readded = 0;
                for (AppUsage appUsage : appUsages) {

                    packagesFromUsageStats.add(appUsage.getPackageName());

                    long limit = AppContext.settings().getWhitelistTimeLimit(challenge.getWhitelist(), appUsage.getPackageName());
                    if (limit > 0) {
                        // A fraction, not a percentage: a 30-minute limit with 45 minutes used
                        // gives 45 / 30 = 1.5.
                        float progress = appUsage.getUsage() / (limit * 60000.0f);
                        Logger.logInfo("Limit: Usage " + appUsage.getPackageName() + " " + appUsage.getHumanReadableUsage() + " - " + progress + "% mode " + mode);
                        lockView.updateLimitProgressMap(appUsage.getPackageName(), progress);

                        if (whitelistForLockView.contains(appUsage.getPackageName())) {

                            // Usage equal to the limit neither removes nor re-adds a package; only
                            // strictly more removes it and strictly less brings it back.
                            if (appUsage.getUsage() > limit * DateUtils.MINUTE_IN_MILLIS) {
                                // Only packages that were in the allowed set go into the removed
                                // set, so re-adding never introduces packages the exceptions had
                                // excluded.
                                if (whitelist.remove(appUsage.getPackageName())) {
                                    whitelistRemovedByLimit.add(appUsage.getPackageName());
                                }
                                whitelistForLockView.remove(appUsage.getPackageName());
                                Logger.logInfo("Limit: removing '" + appUsage.getPackageName() + "' limit reached " + appUsage.getUsage() + " / " + limit * DateUtils.MINUTE_IN_MILLIS);
                                removed++;
                                if (removed <= max) {
                                    packageList.append(appUsage.getAppName());
                                    packageList.append(", ");
                                }
                            }
                        }

                        // Usage can fall when the window moves, as when mode 2 enters a new hour
                        // and counted usage restarts from zero.
                        if (!whitelistForLockView.contains(appUsage.getPackageName()) && appUsage.getUsage() < limit * DateUtils.MINUTE_IN_MILLIS) {
                            if (whitelistRemovedByLimit.contains(appUsage.getPackageName())) {
                                whitelist.add(appUsage.getPackageName());
                                whitelistForLockView.add(appUsage.getPackageName());
                                whitelistRemovedByLimit.remove(appUsage.getPackageName());
                                Logger.logInfo("Limit: readded " + appUsage.getPackageName() + " usage " + appUsage.getUsage());
                                readded++;
                            }
                        }
                    }
                }

                // Iterates a copy because entries are removed during the loop. A removed package
                // with no events in the window counts as zero usage and comes back.
                for (String packageName : new HashSet<>(whitelistRemovedByLimit)) {
                    if (!packagesFromUsageStats.contains(packageName)) {
                        whitelist.add(packageName);
                        whitelistForLockView.add(packageName);
                        whitelistRemovedByLimit.remove(packageName);
                        Logger.logInfo("Limit: readded " + packageName + " 0");
                        readded++;
                    }
                }

                // With five removals the text reads "A, B, C,  (+2)...": three names, then the
                // count of the rest.
                if (removed > max) {
                    packageList.append(" (+");
                    packageList.append(removed - max);
                    packageList.append(")...");
                }

                // Removals uncloak the overlay and show the tip. Re-adds only refresh the lock
                // view's list.
                if (removed > 0) {
                    Logger.logInfo("Limit: removed " + removed + ": " + packageList.toString());
                    lockView.uncloak();
                    lockView.initWhitelist(this, AppContext.settings().getCurrentChallenge().getWhitelist(), whitelistForLockView);
                    lockView.updateTip(getString(R.string.times_up, packageList.toString()));
                } else if (readded > 0) {
                    lockView.initWhitelist(this, AppContext.settings().getCurrentChallenge().getWhitelist(), whitelistForLockView);
                }
            }


            usageUpdated = System.currentTimeMillis();
        }
    }

    /**
     * Only MODE_ALLOWED counts here, so MODE_DEFAULT returns false even when the manifest
     * permission is held; getUsageStatsPermissionsStatus handles that case.
     */
    public static boolean isAppStatGranted(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Opens this app's overlay-permission settings page. addFlags adds FLAG_ACTIVITY_NEW_TASK for
     * starts from a non-activity context such as a notification.
     */
    public static Intent getDrawOverlayPermissionIntent(Context context, boolean addFlags) {
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
        intent.setData(Uri.parse("package:" + context.getPackageName()));
        if (addFlags) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Shown when the overlay cannot be displayed. Tapping it opens the permission page, and a
     * posting failure is only logged.
     */
    public void showDrawOverlayPermissionNotification() {
        PendingIntent pendingIntent = new PendingIntentBuilder(getApplicationContext(), DRAW_OVERLAY_PERMISSION_REQUEST, getDrawOverlayPermissionIntent(getApplicationContext(), true), PendingIntent.FLAG_UPDATE_CURRENT).getActivity();

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_WARNING)
                        .setSmallIcon(R.drawable.ic_ddc_small_w)
                        .setColor(getApplicationContext().getResources().getColor(R.color.tint))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true)
                        .setContentTitle(getApplicationContext().getString(R.string.app_name))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentText(getApplicationContext().getString(R.string.draw_overlay_permission));

        NotificationManager mNotifyMgr =
                (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        try {
            mNotifyMgr.notify(DRAW_OVERLAY_PERMISSION_REQUEST, mBuilder.build());
        } catch (Exception e) {
            Logger.logSevere(e);
        }
    }



    /**
     * Reads usage events from 20 s back to 2 s ahead of now and keeps the newest
     * move-to-foreground and move-to-background events. No events gives null; only a background
     * event, or a background event of the same package after its foreground event, reports the
     * synthetic launcher package; the home app going to background gives null; otherwise the
     * newest foreground app is reported.
     */
    private static ForegroundApp getForegroundPackageName(Context context) {
        try {
            final UsageStatsManager usm = (UsageStatsManager) context.getSystemService(
                    Context.USAGE_STATS_SERVICE);


            long to = System.currentTimeMillis();
            long from = to - DateUtils.SECOND_IN_MILLIS * 20;

            UsageEvents.Event currentEvent;
            UsageEvents usageEvents = usm.queryEvents(from, to + 2 * DateUtils.SECOND_IN_MILLIS);

            UsageEvents.Event maxForegroundEvent = null;
            UsageEvents.Event maxBackgroundEvent = null;
            while (usageEvents.hasNextEvent()) {
                currentEvent = new UsageEvents.Event();
                usageEvents.getNextEvent(currentEvent);

                if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {

                    // Only a strictly later event replaces the kept one; on equal timestamps the
                    // first one seen stays.
                    if (maxForegroundEvent != null && currentEvent.getTimeStamp() <= maxForegroundEvent.getTimeStamp()) {
                        continue;
                    }
                    maxForegroundEvent = currentEvent;
                } else if (currentEvent.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {

                    if (maxBackgroundEvent != null && currentEvent.getTimeStamp() <= maxBackgroundEvent.getTimeStamp()) {
                        continue;
                    }
                    maxBackgroundEvent = currentEvent;
                }
            }

            if (maxForegroundEvent == null && maxBackgroundEvent == null) {
                return null;
            }

            if (maxForegroundEvent == null) {
                Logger.logInfo("======================================");
                Logger.logInfo("Max Event LAUNCHER " + maxBackgroundEvent.getPackageName() + " " + maxBackgroundEvent.getTimeStamp());
                return new ForegroundApp(LAUNCHER_PACKAGE, "", maxBackgroundEvent.getTimeStamp());
            }

            // Foreground com.x at 1000 with background com.y at 1500 still reports com.x at 1000.
            // That report usually equals lastTs and is then dropped as stale.
            if (maxBackgroundEvent == null || maxForegroundEvent.getTimeStamp() > maxBackgroundEvent.getTimeStamp()) {
                return new ForegroundApp(maxForegroundEvent.getPackageName(), maxForegroundEvent.getClassName(), maxForegroundEvent.getTimeStamp());
            } else if (maxBackgroundEvent.getPackageName().equals(maxForegroundEvent.getPackageName())) {
                if (!maxBackgroundEvent.getPackageName().equals(AppContext.settings().nameOfHomeApp())) {
                    Logger.logInfo("======================================");
                    Logger.logInfo("Max Event LAUNCHER Back " + maxBackgroundEvent.getPackageName() + " Fore " + maxForegroundEvent.getPackageName());
                    return new ForegroundApp(LAUNCHER_PACKAGE, "", maxBackgroundEvent.getTimeStamp());
                } else {
                    Logger.logInfo("======================================");
                    Logger.logInfo("LAUNCHER went to background doing nothing");
                    return null;

                }
            } else {
                return new ForegroundApp(maxForegroundEvent.getPackageName(), maxForegroundEvent.getClassName(), maxForegroundEvent.getTimeStamp());
            }


        } catch (Exception e) {
            Logger.logSevere(e);
            return null;
        }
    }

    /**
     * Repeats every 15 s until remaining time is zero, then finishes as a success and stops
     * reposting. Without a stored challenge it keeps reposting, and each pass also gives the
     * once-a-minute usage refresh a chance.
     */
    private Runnable challengeEndCheck = new Runnable() {
        @Override
        public void run() {
            Challenge challenge = AppContext.settings().getCurrentChallenge();

            if (challenge != null && challenge.getChallengeRemainingTime() == 0) {
                Logger.logInfo("ChallengeService: end reached");
                finish(true);
             } else {
                handler.postDelayed(this, CHALLENGE_END_CHECK);

                if (whitelist != null && whitelist.size() > 0) {
                    updateAppUsages();
                }
            }
        }
    };


    /**
     * Reposts every 350 ms even when lockView is null or no event was found, until onDestroy
     * removes it.
     */
    private Runnable appStatRunnable = new Runnable() {
        @Override
        public void run() {
            if (lockView != null) {
                ForegroundApp foregroundApp = getForegroundPackageName(getApplicationContext());

                if (foregroundApp != null) {
                    updateForegroundPackage(foregroundApp.getPackageName(), foregroundApp.getActivity(), foregroundApp.getTs());
                }
            }

            handler.postDelayed(this, APP_STAT_CHECK);
        }
    };

    /**
     * Sums foreground time per package from its paired move-to-foreground and move-to-background
     * events within begin..end. Packages without such events do not appear in the result, and a
     * missing UsageStatsManager yields an empty list.
     */
    public static List<AppUsage> queryUsageStats(Context context, Set<String> packageNamesOfInterest, long begin, long end) {
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        List<AppUsage> result = new ArrayList<>();

        if (usageStatsManager != null) {
            UsageEvents eventsIterator = usageStatsManager.queryEvents(begin, end);
            Map<String, List<UsageEvents.Event>> usageEventsInBuckets = new HashMap<>();
            while (eventsIterator.hasNextEvent()) {
                final UsageEvents.Event event = new UsageEvents.Event();
                if (eventsIterator.getNextEvent(event)) {
                    String packageName = event.getPackageName();
                    if (packageName != null && packageNamesOfInterest.contains(packageName)) {
                        int eventType = event.getEventType();

                        if (eventType == UsageEvents.Event.MOVE_TO_FOREGROUND || eventType == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                            // Events are appended in the order queryEvents returns them; the
                            // pairing loop below assumes time order.
                            List<UsageEvents.Event> bucket = usageEventsInBuckets.computeIfAbsent(packageName, k -> new ArrayList<>());
                            bucket.add(event);
                        }
                    }
                }
            }

            for (Map.Entry<String, List<UsageEvents.Event>> bucket : usageEventsInBuckets.entrySet()) {
                String packageName = bucket.getKey();
                long start = -1;
                long time = 0;
                long lastEvent = -1;
                // Foreground at 100, background at 400 and foreground at 600 with end 1000 give
                // 300 + 400 = 700. Two foreground events in a row count the span between them and
                // restart from the second. A background event with no open start adds nothing.
                for (UsageEvents.Event event : bucket.getValue()) {
                    lastEvent = event.getTimeStamp();

                    if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                        if (start != -1) {
                            time += Math.max(0, lastEvent - start);
                        }
                        start = lastEvent;
                    } else if (event.getEventType() == UsageEvents.Event.MOVE_TO_BACKGROUND) {
                        if (start != -1) {
                            time += Math.max(0, lastEvent - start);
                            start = -1;
                        }
                    }
                }

                // An app still in front at the end is counted up to end.
                if (start != -1) {
                    time += Math.max(0, end - start);
                }

                // Caps the total at the window length, so overlapping spans cannot exceed
                // begin..end.
                time = Math.min(time, Math.max(0, end - begin));

                result.add(new AppUsage(context, packageName, time, lastEvent));
            }
        }
        return result;
    }


    /**
     * Stops both repeating runnables, clears the running flag, hides and drops the lock view,
     * refreshes detox scheduling and unregisters the receivers. Mute state is left as is; only
     * finish undoes it, and the persisted muted flag tells the next mute that it follows a
     * restart.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (handler != null) {
            handler.removeCallbacks(appStatRunnable);
            handler.removeCallbacks(challengeEndCheck);
        }

        Logger.logInfo("ChallengeService: onDestroy " + lockView);

        running.set(false);

        if (lockView != null) {
            lockView.stopUpdate();
            lockView.hide();
        }

        lockView = null;

        AppContext.settings().scheduleDetox(this);

        try {
            unregisterReceiver(timeConsistencyReceiver);
        } catch (Exception e) {
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverLocal);
        } catch (Exception e) {
        }

    }

    /**
     * Started-only service: returning null refuses every bind request.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Immutable result of getForegroundPackageName: package, activity class and the event
     * timestamp that updateForegroundPackage compares with lastTs.
     */
    public static class ForegroundApp {
        private String packageName;
        private String activity;
        private long ts;

        public ForegroundApp(String packageName, String activity, long ts) {
            this.packageName = packageName;
            this.activity = activity;
            this.ts = ts;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getActivity() {
            return activity;
        }

        public long getTs() {
            return ts;
        }
    }

    /**
     * Without usage access, no polling is started and foreground changes come only from the two
     * receivers.
     */
    private void startAppStatPolling() {
        if (!isAppStatGranted(getApplicationContext())) {
            return;
        }

        handler.postDelayed(appStatRunnable, APP_STAT_CHECK);
    }

    /**
     * Baseline pair captured on the first getClockDrift call; later calls measure drift against
     * it.
     */
    private long systemElapsedRealtime = -1;
    private long systemTime = -1;

    /**
     * Returns how far the wall clock moved beyond elapsed realtime since the baseline, or -1 when
     * it only records the baseline. With 60 s of elapsed time and the user moving the clock 40 min
     * forward, 2,460,000 − 60,000 = 2,400,000 ms.
     */
    private long getClockDrift() {
        if (systemElapsedRealtime == -1 || systemTime == -1) {
            systemElapsedRealtime = SystemClock.elapsedRealtime();
            systemTime = System.currentTimeMillis();

            Logger.logInfo("ChallengeService: Time inconsistency init systemElRealtime" + systemElapsedRealtime + " systemTime " + systemTime);

            return -1;
        } else {
            Logger.logInfo("ChallengeService: Time inconsistency systemElRealtime" + systemElapsedRealtime + " systemTime " + systemTime);
        }

        long timeDiff = SystemClock.elapsedRealtime() - systemElapsedRealtime;
        long timeDiffClock = System.currentTimeMillis() - systemTime;

        long diff = timeDiffClock - timeDiff;

        Logger.logInfo("ChallengeService: Time inconsistency Diff " + diff + " = " + timeDiffClock + " - " + timeDiff);

        return diff;

    }

    /**
     * Fails the challenge when drift is 30 minutes or more in either direction. With no-escape on,
     * a new challenge is started two seconds later for the remaining real time, capped at the
     * original duration. Returns whether drift was found.
     */
    private boolean handleTimeConsistency() {
        long diff = getClockDrift();

        if (Math.abs(diff) >= MAX_TIME_INCONSISTENCY) {
            Logger.logInfo("ChallengeService: Time inconsistency " + diff / DateUtils.MINUTE_IN_MILLIS + "min");

            Challenge currentChallenge = AppContext.settings().getCurrentChallenge();

            Logger.logInfo("ChallengeService: Time inconsistency current " + currentChallenge);

            finish(false);

            if (AppContext.settings().isNoEscape() && currentChallenge != null) {
                Logger.logInfo("ChallengeService: Time inconsistency: challenge " + new Date(currentChallenge.getStartTime()) + " - " + new Date(currentChallenge.getEndTime()));
                // now − diff approximates the real time. If the end is 12:00, the real time is
                // 11:00 and the clock was set to 11:45 (diff 45 min), then 12:00 − 11:00 = 60 min
                // remain, capped by getDuration.
                long newDuration = Math.min(currentChallenge.getEndTime() - (System.currentTimeMillis() - diff), currentChallenge.getDuration());

                Logger.logInfo("ChallengeService: Time inconsistency starting new Challenge " + newDuration / DateUtils.MINUTE_IN_MILLIS + "min");

                // finish has already cleared the stored challenge, so start will not see one in
                // progress. onDestroy removes only the two named runnables, so this posted restart
                // still runs.
                handler.postDelayed(() -> startCustom(getApplicationContext(), newDuration, currentChallenge.getWhitelist()), 2000);
            }

            return true;
        }

        return false;
    }

    /**
     * Registered exported for ACTION_TIME_CHANGED, which the system sends when the clock is set.
     * Errors are logged so the receiver never throws.
     */
    private BroadcastReceiver timeConsistencyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            try {
                Logger.logInfo("ChallengeService: timeConsistencyReceiver " + intent);
                handleTimeConsistency();
            } catch (Exception e) {
                Logger.logSevere(e);
            }
        }
    };

    public void showLockView() {
        if (lockView != null) {
            lockView.show();
        }
    }

    public void hideLockView() {
        if (lockView != null) {
            lockView.hide();
        }
    }


    /**
     * Each start checks for a stored challenge, then either handles one marker extra or runs full
     * setup: clock baseline, receivers, schedule adjustments, end handling, allowed-set reload and
     * muting. START_STICKY lets the system restart the service with a null intent, which takes the
     * setup path again.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Logger.logInfo("ChallengeService: onStartCommand ");

        // Every startForegroundService call needs its own startForeground, so the notification is
        // posted on each command.
        startForeground();

        // Without a stored challenge, only START_DETOX may go on; finish, hide, show and add-time
        // requests stop the service here.
        if (AppContext.settings().getCurrentChallenge() == null) {
            if (intent == null || !ACTION_START_DETOX.equals(intent.getAction())) {
                Logger.logInfo("ChallengeService: no challenge terminating");
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        }

        if (intent != null && intent.hasExtra(EXTRA_FINISH)) {
            Logger.logInfo("ChallengeService: stop");
            finish(false);
        } else if (intent != null && intent.hasExtra(EXTRA_HIDE)) {
            Logger.logInfo("ChallengeService: hide");
            hideLockView();
        } else if (intent != null && intent.hasExtra(EXTRA_SHOW)) {
            Logger.logInfo("ChallengeService: show");
            showLockView();
        } else if (intent != null && intent.hasExtra(EXTRA_ADD_TIME)) {
            // Missing value defaults to 5 minutes. A 10:00–11:00 challenge given 30 minutes ends
            // at 11:30, with its type recomputed from the new 90-minute length when forTime finds
            // one.
            long millis = intent.getLongExtra(EXTRA_ADD_TIME, 5 * 60 * 1000);
            Logger.logInfo("ChallengeService: Add time onStart " + millis);

            final Challenge challenge = AppContext.settings().getCurrentChallenge();
            if (challenge != null) {
                challenge.setEndTime(challenge.getEndTime() + millis);

                Challenge.ChallengeType type = Challenge.ChallengeType.forTime(challenge.getEndTime() - challenge.getStartTime());

                if (type != null) {
                    challenge.setChallengeType(type);
                }

                AppContext.settings().setCurrentChallenge(challenge);
                if (lockView != null) {
                    lockView.refreshTime();
                }
                // Re-arms the end alarm for the new end time, replacing the old one.
                scheduleEnd(challenge);
            } else {
                Logger.logSevere("ChallengeService: Add time failed no challenge ");
            }
        } else {
            Challenge challenge = AppContext.settings().getCurrentChallenge();

            // Stores the new challenge through the static helpers and returns. Those helpers call
            // startForegroundService again, and that later command, now with a stored challenge,
            // does the setup.
            if (intent != null && challenge == null && ACTION_START_DETOX.equals(intent.getAction())) {

                Logger.logSevere("ChallengeService: creating new detox");

                long duration = intent.getLongExtra(EXTRA_TIME, AppContext.settings().getCustomTimeValue() * 60 * 1000L);
                String whitelist = intent.getStringExtra(EXTRA_WHITELIST);
                whitelist = whitelist == null ? "settings_app_list" : whitelist;

                Context context = getApplicationContext();

                if ("com.fenvalix.sleep.alarmclock.TIME_TO_BED_ALARM_ALERT".equals(intent.getAction()) && AppContext.settings().isSaaIntegeration()) {
                    Logger.logInfo("DDC: StartDetoxService starting BEDTIME " + duration);
                    start(context, Challenge.ChallengeType.E);
                } else if (ACTION_START_DETOX.equals(intent.getAction())) {
                    Logger.logInfo("DDC: StartDetoxService starting " + duration);
                    startCustom(context, duration, whitelist);
                } else if (ACTION_START_DETOX_EASY.equals(intent.getAction())) {
                    start(context, Challenge.ChallengeType.E);
                } else if (ACTION_START_DETOX_MEDIUM.equals(intent.getAction())) {
                    start(context, Challenge.ChallengeType.M);
                } else if (ACTION_START_DETOX_HARD.equals(intent.getAction())) {
                    start(context, Challenge.ChallengeType.H);
                } else if (ACTION_STOP_DETOX.equals(intent.getAction())) {
                    stop(context);
                }
                return Service.START_NOT_STICKY;
            }

            Logger.logInfo("ChallengeService: current Challenge " + challenge);

            // Only the first call per instance records a baseline; later calls just log the drift.
            getClockDrift();

            // Receivers are unregistered first so repeated commands do not register them twice;
            // failures from not-yet-registered receivers are ignored.
            try {
                unregisterReceiver(receiver);
            } catch (Exception e) {
            }

            try {
                unregisterReceiver(timeConsistencyReceiver);
            } catch (Exception e) {
            }


            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(receiverLocal);
            } catch (Exception e) {
            }

            IntentFilter filter = new IntentFilter(ACTION_MAKE_SURE_TO_SHOW);
            filter.addAction(ACTION_APP_IN_FOREGROUND);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

            IntentFilter timeFilter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            // Exported because ACTION_TIME_CHANGED comes from the system.
            ContextCompat.registerReceiver(this, timeConsistencyReceiver, timeFilter, ContextCompat.RECEIVER_EXPORTED);

            IntentFilter filterAcc = new IntentFilter(ChallengeService.ACTION_APP_IN_FOREGROUND);

            filterAcc.addAction(ChallengeService.ACTION_REMOVE_APP_FROM_WHITELIST);

            LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiverLocal, filterAcc);

            // A scheduled start may change the list and only ever extends the end time. A
            // challenge ending at 22:00, started by a schedule at 21:30 for 60 minutes, moves to
            // 22:30; one for 15 minutes keeps 22:00.
            if (intent != null && challenge != null && intent.hasExtra(EXTRA_SCHEDULED)) {

                long duration = intent.getLongExtra(EXTRA_TIME, AppContext.settings().getCustomTimeValue() * 60 * 1000L);
                String whitelist = intent.getStringExtra(EXTRA_WHITELIST);
                whitelist = whitelist == null ? challenge.getWhitelist() : whitelist;

                Logger.logInfo("ChallengeService: started from schedule, wl " + whitelist + " duration " + duration);

                Logger.logInfo("ChallengeService: current " + challenge);

                if (!Objects.equals(challenge.getWhitelist(), whitelist)) {
                    challenge.setWhitelist(whitelist);
                    AppContext.settings().setCurrentChallenge(challenge);
                }

                long eligibleEndTime = System.currentTimeMillis() + duration;

                if (challenge.getEndTime() < eligibleEndTime) {
                    challenge.setEndTime(eligibleEndTime);
                    AppContext.settings().setCurrentChallenge(challenge);
                }

                Logger.logInfo("ChallengeService: new " + challenge);
            }

            if (challenge == null) {
                Logger.logInfo("ChallengeService: No challenge");
                stopSelf();
                return Service.START_NOT_STICKY;
            } else if (challenge.getChallengeRemainingTime() == 0) {
                Logger.logInfo("ChallengeService: finished no remaining time");

                if (!handleTimeConsistency()) {
                    finish(true);
                }
                return Service.START_NOT_STICKY;

            } else {
                // Re-arms the end alarm on every setup pass, so a restarted service still wakes at
                // the end.
                scheduleEnd(challenge);
            }

            Logger.logInfo("ChallengeService: set whitelist " + challenge.getWhitelist());

            // Reloads both lists from settings, dropping earlier limit edits.
            // whitelistRemovedByLimit is kept, and the forced refresh right after removes those
            // packages again or returns them.
            whitelist = AppContext.settings().getAppListWithExceptions(AppContext.settings().getAppList(challenge.getWhitelist()));
            whitelistForLockView = AppContext.settings().getAppList(challenge.getWhitelist());
            usageUpdated = -1;
            updateAppUsages();

            if (lockView != null) {
                Logger.logInfo("ChallengeService: onStart Whitelist " + challenge.getWhitelist());
                lockView.initWhitelist(this, challenge.getWhitelist(), whitelistForLockView);
            }

            // Runs last, after the lists are ready. The muted flag makes every pass after the
            // first return at once.
            mute();
        }

        return Service.START_STICKY;
    }

    /**
     * Wakes the service one second past the end time through a foreground-service PendingIntent,
     * cancelling the previous end alarm first.
     */
    public void scheduleEnd(Challenge challenge) {
        Logger.logInfo("ChallengeService: schedule challenge end time " + new Date(challenge.getEndTime() + 1000));
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(getApplicationContext(), ChallengeService.class);
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_SCHEDULED_FINISH, true);

        PendingIntent pendingIntent = new PendingIntentBuilder(getApplicationContext(), ALARM_RQ_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT).getForegroundService();

        alarmManager.cancel(pendingIntent);

        setAlarmClockCompat(alarmManager, getApplicationContext(), AlarmManager.RTC_WAKEUP, challenge.getEndTime() + 1000, pendingIntent);

    }


    /**
     * Uses a fresh Settings for the current list name instead of the shared AppContext settings.
     */
    public static void startCustom(Context context, long time) {
        startCustom(context, time, new Settings(context).getCurrentWhitelist());
    }

    /**
     * Splits the duration into a base type plus extraTime, so 75 minutes with a 60-minute type
     * gives 15 minutes extra. When forTime returns null, nothing starts.
     */
    public static void startCustom(Context context, long time, String whitelist) {
        Challenge.ChallengeType type = Challenge.ChallengeType.forTime(time);

        if (type != null) {
            start(context, type, time - type.getTime(), whitelist);
        }
    }

    /**
     * Stores a new in-progress challenge and starts the service. A running challenge is replaced
     * only when the new one ends more than a minute after it: with the current end at 12:00 and
     * now 11:30, 20 minutes (11:50) is ignored and 40 minutes (12:10) replaces it.
     */
    private static void start(Context context, Challenge.ChallengeType type, long extraTime, String whitelist) {
        if (type == Challenge.ChallengeType.C) {
            throw new RuntimeException("Custom type not allowed for start");
        }

        Logger.logInfo("ChallengeService: start whitelist " + whitelist);
        whitelist = whitelist == null ? "settings_app_list" : whitelist;

        Logger.logInfo("ChallengeService: start new type " + type + " extra " + extraTime);

        if (AppContext.settings().getCurrentChallenge() != null) {

            Logger.logInfo("ChallengeService: Challenge already in progress " + AppContext.settings().getCurrentChallenge());

            if ((System.currentTimeMillis() + type.getTime() + extraTime) > AppContext.settings().getCurrentChallenge().getEndTime() + 60 * 1000) {
                Logger.logInfo("ChallengeService: new challenge is longer invalidate current ");
                // The running challenge is closed as a success at the current time before the
                // longer one is stored.
                invalidateCurrentChallenge();
                AppContext.settings().scheduleDetox(context);
            } else {
                Logger.logInfo("ChallengeService: ignoring new challenge");
                return;
            }
        }

        long startTime = System.currentTimeMillis();

        AppContext.settings().setCurrentChallenge(new Challenge(startTime, startTime + type.getTime() + extraTime, type, Challenge.ChallengeResult.IP, 0, whitelist));

        Logger.logInfo("ChallengeService: Challenge started " + AppContext.settings().getCurrentChallenge());

        // The service reads the stored challenge in onStartCommand; a running instance just runs
        // its setup again.
        ContextCompat.startForegroundService(context, new Intent(context, ChallengeService.class));
    }


    /**
     * Requires a stored challenge; start checks for one before calling this. It records the
     * challenge as a success ending now and clears it.
     */
    public static void invalidateCurrentChallenge() {
        Challenge challenge = AppContext.settings().getCurrentChallenge();
        challenge.setChallengeResult(Challenge.ChallengeResult.S);
        challenge.setEndTime(System.currentTimeMillis());
        AppContext.settings().addAchievement(challenge);
        AppContext.settings().setCurrentChallenge(null);
    }

    /**
     * Starts a type with no extra time, using the list name from a fresh Settings.
     */
    public static void start(Context context, Challenge.ChallengeType type) {
        start(context, type, 0, new Settings(context).getCurrentWhitelist());
    }


    /**
     * On Android 12 and later without exact-alarm permission, it falls back to an inexact alarm
     * that may fire in idle mode. Otherwise it uses an alarm clock, whose info opens MainActivity
     * under mentor restriction and ScheduleActivity otherwise. alarmType only affects the
     * fallback.
     */
    private static void setAlarmClockCompat(AlarmManager alarmManager, Context context, int alarmType, long time, PendingIntent pendingIntent) {
        final Intent onClickIntent = AppContext.settings().isMentorSettingsRestriction() ? new Intent(context, MainActivity.class) : new Intent(context, ScheduleActivity.class);

        PendingIntentBuilder pendingIntentBuilder = new PendingIntentBuilder(context, ALARM_SHOW_RQ_CODE, onClickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(time, pendingIntentBuilder.getActivity());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            Logger.logSevere("Cannot schedule EXACT alarms");
            alarmManager.setAndAllowWhileIdle(alarmType, time, pendingIntent);
        } else {
            Logger.logInfo("Scheduling EXACT alarms");
            alarmManager.setAlarmClock(info, pendingIntent);
        }
    }


    /**
     * setExact on KitKat and later, where plain set may be delayed and batched; set on older
     * releases.
     */
    private static void setAlarmCompat(AlarmManager alarmManager, int alarmType, long time, PendingIntent pendingIntent) {
        if (Environment.isKitKatOrGreater()) {
            alarmManager.setExact(alarmType, time, pendingIntent);
        } else {
            alarmManager.set(alarmType, time, pendingIntent);
        }
    }

    /**
     * Starts the service with no extras, so it sets up for whatever challenge is stored or stops
     * when none is.
     */
    public static void start(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, ChallengeService.class));
    }

    public static void startAddTime(Context context, long time) {
        Logger.logInfo("Add time start service " + time);
        Intent serviceIntent = new Intent(context, ChallengeService.class);
        serviceIntent.putExtra(EXTRA_ADD_TIME, time);
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    /**
     * Ends the stored challenge through finish(false), so it is recorded as a failure.
     */
    public static void stop(Context context) {
        ContextCompat.startForegroundService(context, new Intent(context, ChallengeService.class).putExtra(EXTRA_FINISH, true));
    }

    /**
     * Sends nothing while the service is not running, so no new service is started just to hide or
     * show.
     */
    public static void hide(Context context) {
        if (isRunning()) {
            ContextCompat.startForegroundService(context, new Intent(context, ChallengeService.class).putExtra(EXTRA_HIDE, true));
        }
    }

    public static void show(Context context) {
        if (isRunning()) {
            ContextCompat.startForegroundService(context, new Intent(context, ChallengeService.class).putExtra(EXTRA_SHOW, true));
        }
    }

    public static boolean isRunning() {
        return running.get();
    }

    /**
     * Uses RTC, which does not wake the device. FLAG_CANCEL_CURRENT plus cancel guarantees that
     * only the newest reminder, ten days out, remains.
     */
    public static void scheduleReminder(Context context) {
        Intent intent = new Intent(ACTION_START_DETOX_REMINDER);
        intent.setPackage(context.getPackageName());

        PendingIntent pendingIntent = new PendingIntentBuilder(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT).getExplicitBroadcast();

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + REMINDER_TIME, pendingIntent);
    }

    /**
     * When the app-op is MODE_DEFAULT, the result falls back to whether PACKAGE_USAGE_STATS is
     * granted. Only GRANTED or DENIED come back from this method.
     */
    public static PermissionStatus getUsageStatsPermissionsStatus(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);

        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), context.getPackageName());

        if ((mode == AppOpsManager.MODE_DEFAULT)) {
            mode = context.checkCallingOrSelfPermission(Manifest.permission.PACKAGE_USAGE_STATS)
                    == PackageManager.PERMISSION_GRANTED ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED;
        }

        if (mode == AppOpsManager.MODE_ALLOWED) {
            return PermissionStatus.GRANTED;
        }

        return PermissionStatus.DENIED;
    }

    public enum PermissionStatus {
        GRANTED,
        DENIED,
        CANNOT_BE_GRANTED
    }

    public static class AppUsageStatsBucket {
        private long startMillis = 0;
        private long endMillis = 0;
        private long totalTime = 0;

        public long getStartMillis() {
            return startMillis;
        }

        public void setStartMillis(long startMillis) {
            this.startMillis = startMillis;
        }

        public long getEndMillis() {
            return endMillis;
        }

        public void setEndMillis(long endMillis) {
            this.endMillis = endMillis;
        }

        public long getTotalTime() {
            return totalTime;
        }

        /**
         * Adds the span between the stored start and end, so start 1000 and end 4000 add 3000; the
         * caller sets both before each call.
         */
        public void addTotalTime() {
            this.totalTime += endMillis - startMillis;
        }

        public void setTotalTime(long totalTime) {
            this.totalTime = totalTime;
        }
    }
}
