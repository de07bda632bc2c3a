/*
 * Shared helpers for the Robolectric tests. blankProcess clears, by reflection, the static fields
 * that would otherwise carry over from one test to the next. fresh then initialises AppContext as
 * the app's first component does. The remaining helpers click drawer rows and dialog buttons and
 * wait on the main looper; each idles the looper so posted UI work has run before the caller
 * inspects the result.
 */
package com.fenvalix.ddc;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvalix.ddc.context.AppContext;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;

/**
 * Robolectric keeps static fields from one test to the next: each test starts the app's process-wide state anew.
 * Also the steps that several tests take: the drawer, dialogs, waiting for background work.
 */
public final class TestApp {

    private TestApp() {
    }

    /** A fresh AppContext (as in a new process), initialised as the app's first component does. */
    public static AppContext fresh() {
        blankProcess();
        AppContext.initAll(RuntimeEnvironment.getApplication());
        return AppContext.getInstance();
    }

    /** A new process that no component has set up yet. */
    public static void blankProcess() {
        // A new instance built through the constructor, with initTs set back to -1, stands for an
        // AppContext no component has initialised.
        ReflectionHelpers.setStaticField(AppContext.class, "ourInstance", ReflectionHelpers.callConstructor(AppContext.class));
        ReflectionHelpers.setStaticField(AppContext.class, "initTs", -1L);
        ReflectionHelpers.setStaticField(com.fenvalix.ddc.service.ChallengeService.class, "running", new java.util.concurrent.atomic.AtomicBoolean());
        // Clearing the reporter's instance lets the next fresh install its uncaught-exception
        // handler again.
        ReflectionHelpers.setStaticField(com.fenvalix.common.error.ErrorReporter.class, "instance", null);
    }

    /** Clicks the row of MainActivity's drawer that has this title. */
    public static void clickDrawerRow(Activity main, int title) {
        RecyclerView drawer = main.findViewById(R.id.drawer_list);
        drawer.measure(0, 0);
        // Measure and layout make the drawer create its row views; without them getChildCount is 0
        // and nothing is clicked.
        drawer.layout(0, 0, 800, 4000);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            TextView text = drawer.getChildAt(i).findViewById(android.R.id.title);
            // Every row whose title matches is clicked, not just the first; rows without an
            // android.R.id.title view are skipped.
            if (text != null && main.getString(title).contentEquals(text.getText())) drawer.getChildAt(i).performClick();
        }
    }

    /** The dialog shown last. */
    public static AlertDialog dialog() {
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The cast means callers can only use this for androidx AlertDialogs; a framework dialog
        // would throw ClassCastException here.
        return (AlertDialog) dialog;
    }

    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The message of the dialog shown last. */
    public static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    /** Runs the main looper until background work (coroutines, AsyncTask) has come back to it. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idling plus a 10 ms sleep gives background threads at least about 5
        // s; the final assert fails the test if done never turns true.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
