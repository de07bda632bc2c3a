/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics (firebase-analytics is not served by
 * Maven Central). It has only the members the app calls: one instance per process that keeps the
 * collection flag. Nothing is collected or sent.
 */
package com.google.firebase.analytics;

import android.content.Context;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    private boolean analyticsCollectionEnabled;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * The flag is kept only in memory here, while Firebase persists this setting across app
     * launches.
     */
    public void setAnalyticsCollectionEnabled(boolean enabled) {
        analyticsCollectionEnabled = enabled;
    }
}
