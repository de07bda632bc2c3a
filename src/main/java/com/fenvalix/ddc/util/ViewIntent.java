/*
 * Builds ACTION_VIEW or ACTION_SEND intents for other apps. url and market go through start, which
 * adds FLAG_ACTIVITY_NEW_TASK for contexts that are not activities. shareWith always needs an
 * Activity and wraps its intent in a chooser.
 */
package com.fenvalix.ddc.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;

/**
 * Opens other apps. A context that is not an activity starts them in a new task.
 */
public class ViewIntent {

    /**
     * Opens the URL in a browser. Without one, the failure is only logged.
     */
    public static void url(Context context, String url) {
        try {
            start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            // The failure is logged, not rethrown, so the caller gets no sign of it.
            Logger.logSevere(e);
        }
    }

    /**
     * Opens the app's store page. Throws ActivityNotFoundException when no store can open it.
     */
    public static void market(Context context, String packageName) {
        // Unlike url, there is no catch here, so the caller handles a missing store.
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
    }

    /**
     * Lets the user pick an app to send the text with.
     */
    public static void shareWith(Activity activity, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser is shown even when only one app can handle the text.
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_simple)));
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            // Starting an activity from a context that is not an activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
