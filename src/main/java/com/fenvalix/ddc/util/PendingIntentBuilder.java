/*
 * Holds the context, request code, intent and flags. Each getter turns them into an activity,
 * service or broadcast PendingIntent, always adding FLAG_IMMUTABLE.
 */
package com.fenvalix.ddc.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * Builds a PendingIntent of the given kind with the caller's flags plus FLAG_IMMUTABLE.
 */
public class PendingIntentBuilder {

    private final Context context;
    private final int requestCode;
    private final Intent intent;
    private final int flags;

    public PendingIntentBuilder(Context context, int requestCode, Intent intent, int flags) {
        this.context = context;
        this.requestCode = requestCode;
        this.intent = intent;
        this.flags = flags;
    }

    public PendingIntent getActivity() {
        return PendingIntent.getActivity(context, requestCode, intent, getFlags());
    }

    /**
     * A plain service PendingIntent before Android O.
     */
    public PendingIntent getForegroundService() {
        // Android O and later start it as a foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return PendingIntent.getForegroundService(context, requestCode, intent, getFlags());
        }
        return PendingIntent.getService(context, requestCode, intent, getFlags());
    }

    /**
     * For a broadcast the caller has already limited to this app (setPackage).
     */
    public PendingIntent getExplicitBroadcast() {
        return PendingIntent.getBroadcast(context, requestCode, intent, getFlags());
    }

    private int getFlags() {
        // For example, FLAG_UPDATE_CURRENT becomes FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, so
        // whoever fires the PendingIntent cannot fill in the intent.
        return flags | PendingIntent.FLAG_IMMUTABLE;
    }
}
