/*
 * Robolectric tests of the error reporter, driving the app through its screens. One test reports a
 * bug from the stop screen and reads the mail text it produces. The other sends a crash through
 * the default uncaught-exception handler and checks the crash is offered as a report on the next
 * start. Both go through okSends, which presses OK on the report dialog and returns the mail
 * intent. The second test replaces the JVM-wide default handler, so tearDown puts back the one
 * captured when the test object was built.
 */
package com.fenvalix.common.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.ddc.R;
import com.fenvalix.ddc.TestApp;
import com.fenvalix.ddc.activity.StopActivity;
import com.fenvalix.ddc.activity.TourActivity;
import com.fenvalix.ddc.context.AppContext;
import com.fenvalix.ddc.service.ChallengeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ErrorReporterTest {

    /**
     * Captured when JUnit constructs the test instance, before any test or TestApp.fresh installs
     * a handler, so tearDown can restore it.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /** Presses OK on the newest dialog and returns the e-mail it starts from the activity. */
    private static Intent okSends(Activity activity, int title) {
        // Runs pending main-looper work so a dialog posted by the previous click or launch is
        // actually shown before it is fetched.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(title), shadowOf(dialog).getTitle().toString());
        // Pressing OK is what starts the mail activity; the second idle lets any work posted by
        // the click run before the started intent is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // SENDTO with a bare mailto: URI and the recipient in EXTRA_EMAIL is the form the test
        // requires of the report mail.
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"crash-reports@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        return mail;
    }

    @Test
    public void reportABugOnTheStopScreenMailsSettingsPermissionsAndTheLastLogLines() {
        TestApp.fresh();
        Context context = RuntimeEnvironment.getApplication();
        // The country and the mentor code are set so the report can be checked for what it
        // includes and what it must leave out.
        AppContext.settings().setCountry("FR");
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings_mentor_code", "4711").commit();
        // ChallengeService's static running flag is set before the stop screen is built; the test
        // then checks the screen did not finish at once.
        ReflectionHelpers.<AtomicBoolean>getStaticField(ChallengeService.class, "running").set(true);
        Activity stop = Robolectric.buildActivity(StopActivity.class).setup().get();
        assertFalse(stop.isFinishing());

        stop.findViewById(R.id.menu_report_bug).performClick();
        // Read after the click, so the last log line may be one written by the click itself; the
        // report must contain it on a line of its own.
        List<String> lines = Logger.getLastLines();
        Intent mail = okSends(stop, R.string.error_report_title);
        String report = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" bug report"));
        assertTrue(report, report.contains("\ncountry: FR\n"));
        assertTrue(report, report.contains("\nPermission missing: "));
        // The mentor code must not appear in the report, even though other settings such as the
        // country do.
        assertFalse(report, report.contains("4711"));
        // A bug report asked for by the user has no stack trace; only the crash report below has
        // one.
        assertFalse(report, report.contains("Stack trace"));
        assertTrue(report, report.contains("\nLog:\n"));
        assertTrue(report, report.contains("\n" + lines.get(lines.size() - 1) + "\n"));
    }

    @Test
    public void aCrashIsKeptHandedOnAndOfferedOnTheNextStart() {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // Installed before TestApp.fresh, so it becomes the previous handler that the error
        // reporter is expected to hand the crash on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handedOn.set(throwable));
        TestApp.fresh();
        IllegalStateException crash = new IllegalStateException("crash in test");
        // Calls whatever default handler fresh left installed; assertSame then proves the same
        // throwable reached the recording handler.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get());

        // A second fresh start stands for the next process; the crash kept from the first one must
        // now be offered when the launcher activity opens.
        TestApp.fresh();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity first = Robolectric.buildActivity(TourActivity.class, launch).setup().get();
        String report = okSends(first, R.string.error_report_crash_title).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(report, report.contains("\nStack trace:\njava.lang.IllegalStateException: crash in test"));
        assertTrue(report, report.contains("\nLog:\n"));
    }
}
