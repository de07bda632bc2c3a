/*
 * Watches accessibility events and, while a challenge is set and a whitelist exists, broadcasts
 * the foreground app's package and class name to receivers in this app. Window and focus events
 * drive the broadcast, and any other event type is only logged. A static helper reports whether
 * this service is among the enabled accessibility services.
 */
package com.fenvalix.ddc;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.context.AppContext;

import java.util.List;

public class DdcAccessibilityService extends AccessibilityService {


    @Override
    public void onCreate() {
        super.onCreate();
        Logger.logInfo("Accessibility onCreate()");
    }

    @TargetApi(14)
    public static boolean isAccessibilityEnabled(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager)context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo serviceInfo : runningServices) {
            // The expected id is the package name plus "/.DdcAccessibilityService", so package
            // "a.b" matches only "a.b/.DdcAccessibilityService".
            if ((context.getPackageName()+"/.DdcAccessibilityService").equals(serviceInfo.getId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // Shared app state is initialized on every event, before the settings below are read.
        AppContext.initAll(getApplicationContext());

        // With no current challenge or no whitelist, the event is dropped without being logged.
        if (AppContext.settings().getCurrentChallenge() == null) {
            return;
        }
        if (!AppContext.settings().hasWhitelist()) {
            return;
        }

        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                // A null package or class name skips the broadcast.
                final String packageName = event.getPackageName() == null ? null : event.getPackageName().toString();
                final String className = event.getClassName() == null ? null : event.getClassName().toString();
                // Report the foreground app, ignoring the Google keyboard
                if (packageName != null && !packageName.startsWith("com.google.android.inputmethod") && className != null) {
                    Intent intent = new Intent("com.fenvalix.ddc.APP_IN_FOREGROUND");
                    // Limiting the intent to this app's own package means only its receivers get
                    // it.
                    intent.setPackage(getPackageName());
                    intent.putExtra("package", packageName);
                    intent.putExtra("activity", className);
                    sendBroadcast(intent);
                }
                break;
            default:
                final String otherPackage = event.getPackageName() == null ? null : event.getPackageName().toString();
                final String otherClass = event.getClassName() == null ? null : event.getClassName().toString();
                // The log line shows the numeric event type, and a missing package or class
                // appears as "null".
                Logger.logInfo("Accessibility " + event.getEventType() + " " + otherPackage + " " + otherClass);
                break;
        }
    }

    @Override
    public void onInterrupt() {

    }
}
