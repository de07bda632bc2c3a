/*
 * Gives the service and lock tests a shared harness. Each test begins in a reset process, installs
 * launchable apps into the shadow package manager and saves them as the current app list. It then
 * starts ChallengeService the way the system would: a start helper queues an intent, nextService
 * pops it, create builds the service on it, and deliver passes it to onStartCommand and drains the
 * main looper. Other helpers fake foreground reports and accessibility events, and read back the
 * lock view, alarms and started intents.
 */
package com.fenvalix.ddc.service;

import android.accessibilityservice.AccessibilityService;
import android.app.*;
import android.content.*;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo.AccessibilityAction;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.context.*;
import com.fenvalix.ddc.model.Challenge;
import com.fenvalix.ddc.view.LockView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

import java.util.*;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test base: the app's own starts, each start command handed to the service as the system does.
 * The app's classes are instrumented so that they read Robolectric's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenvalix")
public abstract class ChallengeRun {

    /**
     * One minute in milliseconds, typed long so that products such as 86400 * MIN stay in long
     * range.
     */
    public static final long MIN = 60000L;
    public static final String LIST = "settings_app_list";

    public Application app;
    public ChallengeService service;
    /**
     * This value only ever grows, so every onStartCommand call in a test gets a new id, and
     * newProcess does not reset it.
     */
    private int startId;

    /** A new process, with the app's clock at the calendar's date. */
    @Before
    public void newProcess() {
        TestApp.fresh();
        app = RuntimeEnvironment.getApplication();
        // Clearing these static singletons makes the next getInstance or service creation build
        // new objects. Receivers and the accessibility instance from before the simulated restart
        // are then gone.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DdcAccessibilityService.class, "instance", null);
        // Moves the shadow wall clock to the host's current time, so day-based logic such as use
        // counted from midnight sees a real day.
        SystemClock.setCurrentTimeMillis(new Date().getTime());
    }

    public void install(String pkg, String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        // Launcher-style intent queries find an activity named Main that has this filter.
        // addActivityIfNotPresent stops a second install of the same package from adding it twice.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(pkg, "Main"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName(pkg, "Main"), filter);
    }

    /** Installs apps (labelled "Allowed" etc.) and makes them the app list. */
    public void allow(String... packages) {
        for (String pkg : packages) {
            install(pkg, Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        }
        // A HashSet drops repeated packages. The list is saved under LIST and then selected, so
        // the service reads it as the current whitelist.
        settings().saveAppList(new HashSet<>(Arrays.asList(packages)), LIST);
        settings().setCurrentWhitelist(LIST);
    }

    public void start(long millis) {
        // startCustom only queues a start intent, so nextService must run after it or it returns
        // null.
        ChallengeService.startCustom(app, millis);
        create(nextService());
    }

    public void create(Intent intent) {
        // Each call builds and creates a new instance and overwrites service, and the earlier
        // instance is not destroyed here.
        service = Robolectric.buildService(ChallengeService.class, intent).create().get();
        deliver(intent);
    }

    public void deliverNext() {
        deliver(nextService());
    }

    public void deliver(Intent intent) {
        service.onStartCommand(intent, 0, ++startId);
        // idle(0) runs the work the command posted for now, so assertions see its effects.
        idle(0);
    }

    public Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    public Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    public void broadcast(String action) {
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        idle(0);
    }

    public static long now() {
        return ShadowSystem.currentTimeMillis();
    }

    public static void idle(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /** As the accessibility service reports the app in front. */
    public void foreground(String pkg, String activity) {
        // Moving the clock on one second gives each report a ts later than the one before. It also
        // lets timed work queued earlier run first.
        idle(1000);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ChallengeService.ACTION_APP_IN_FOREGROUND)
                .putExtra("package", pkg).putExtra("activity", activity).putExtra("ts", now()));
        idle(0);
    }

    public static DdcAccessibilityService accessibility() {
        ServiceController<DdcAccessibilityService> c = Robolectric.buildService(DdcAccessibilityService.class);
        // Set before create(), so the home global action is already listed when the service
        // starts.
        shadowOf(c.get()).setSystemActions(Collections.singletonList(new AccessibilityAction(AccessibilityService.GLOBAL_ACTION_HOME, "")));
        return c.create().get();
    }

    public static AccessibilityEvent windowEvent(String pkg, String activity) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(pkg);
        event.setClassName(activity);
        event.getText().add(pkg);
        return event;
    }

    public void on(String key) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, true).commit();
    }

    public static Settings settings() {
        return AppContext.settings();
    }

    public static Challenge current() {
        return settings().getCurrentChallenge();
    }

    public LockView lock() {
        return ReflectionHelpers.getField(service, "lockView");
    }

    public boolean lockShown() {
        // True only while the lock view is among the views added to the shadow window manager.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews().contains(lock());
    }

    public ScheduledAlarm alarm(String extraOrAction) {
        // Returns the first scheduled alarm whose saved intent carries the given extra key or has
        // it as its action, or null when none does. Callers that dereference the result then
        // throw.
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent intent = saved(alarm.operation);
            if (intent.hasExtra(extraOrAction) || extraOrAction.equals(intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    public ScheduledAlarm endAlarm() {
        return alarm(ChallengeService.EXTRA_SCHEDULED_FINISH);
    }

    public static Intent saved(PendingIntent pending) {
        return shadowOf(pending).getSavedIntent();
    }

    public static void opens(Class<?> cls, Intent intent) {
        // Compares class names only and needs an explicit intent: a null intent or component
        // throws instead of failing the assertion.
        assertEquals(cls.getName(), intent.getComponent().getClassName());
    }
}
