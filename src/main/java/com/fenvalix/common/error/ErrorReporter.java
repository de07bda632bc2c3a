/*
 * Catches uncaught exceptions app-wide, writes a text report to a file in the app's files
 * directory, then passes the exception to the handler that was installed before. initialize must
 * run once, early, with an application-backed context. install() then adds the handler and checks
 * for a report left by an earlier crash. If one is found, a lifecycle callback waits for the first
 * resumed activity, reads and deletes the file, and offers an e-mail through send. buildReport is
 * shared by the crash path and the on-demand dialog; only the crash path includes a stack trace.
 */
package com.fenvalix.common.error;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.content.pm.PackageInfoCompat;

import com.fenvalix.common.logging.Logger;
import com.fenvalix.common.util.InputStreamUtil;
import com.fenvalix.ddc.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/**
 * Keeps a report of an uncaught exception in the app's files and hands the exception on to the
 * previous handler. On the next start the first activity shown offers to send the report by
 * e-mail. A bug report without a crash can be sent on demand.
 */
public class ErrorReporter {

    private static final String REPORT_FILE = "crash_report.txt";

    /**
     * Set once by initialize and never cleared. getInstance returns it to callers that need the
     * on-demand dialog.
     */
    private static ErrorReporter instance;

    /**
     * The application context, not the one passed in. It outlives any activity and is cast to
     * Application in install.
     */
    private final Context context;

    private final DefaultConfigurationBuilder config;

    private ErrorReporter(Context context, DefaultConfigurationBuilder config) {
        this.context = context;
        this.config = config;
    }

    /**
     * Only the first call installs the handler.
     */
    public static synchronized void initialize(Context context, DefaultConfigurationBuilder config) {
        // A second call keeps the first configuration and does not chain a second handler onto the
        // first.
        if (instance != null) {
            return;
        }
        instance = new ErrorReporter(context.getApplicationContext(), config);
        instance.install();
    }

    /**
     * Null before initialize.
     */
    public static ErrorReporter getInstance() {
        return instance;
    }

    private void install() {
        // Captured before the new handler is set. Reading it afterwards would make the handler
        // call itself.
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // The report is written synchronously, before the process may be ended by the previous
            // handler. A failed write is only logged, so the exception is still passed on.
            saveReport(buildReport(throwable));
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        });

        // A leftover file means the last run crashed after saving a report. Checking at install
        // time ties the offer to the first start after the crash.
        if (getReportFile().exists()) {
            // The cast holds only because the constructor was given
            // context.getApplicationContext(), which is the Application here.
            offerOnNextActivity((Application) context);
        }
    }

    /**
     * Asks whether to send a bug report; OK writes the report into an e-mail.
     */
    public Dialog provideOnDemandDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.error_report_title)
                .setMessage(R.string.error_report_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        send(activity, activity.getString(R.string.error_report_subject, config.getAppName()), buildReport(null)))
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    /**
     * The kept report is offered once, on the first activity that comes to the front.
     */
    private void offerOnNextActivity(final Application application) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                // A finishing activity is skipped and the callback stays registered, so the next
                // activity to resume gets the offer instead.
                if (activity.isFinishing()) {
                    return;
                }
                // Unregistered before the offer is shown, so the dialog comes up at most once per
                // process even if more activities resume.
                application.unregisterActivityLifecycleCallbacks(this);
                offerCrashReport(activity);
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void offerCrashReport(final Activity activity) {
        final String report;
        File file = getReportFile();
        // The file is deleted in finally whether the read works or not. An unreadable report is
        // therefore dropped, not offered again on every start.
        try (InputStream in = new FileInputStream(file)) {
            report = InputStreamUtil.read(in);
        } catch (Exception e) {
            Logger.logSevere(e);
            return;
        } finally {
            file.delete();
        }

        // Cancel simply discards the report; the file is already gone, so the report is lost
        // either way unless OK is pressed.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error_report_crash_title)
                .setMessage(R.string.error_report_crash_message)
                .setPositiveButton(android.R.string.ok, (dialog, which) ->
                        send(activity, activity.getString(R.string.error_report_crash_subject, config.getAppName()), report))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void send(Activity activity, String subject, String report) {
        // ACTION_SENDTO with a bare mailto: URI matches only e-mail apps. Recipients, subject and
        // body travel as extras.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, config.getRecipients());
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, report);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logSevere(e);
            Toast.makeText(activity, R.string.error_report_no_email, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The report: app and device, the stack trace if there is one, the provider's data and the
     * Logger's last lines.
     */
    private String buildReport(Throwable throwable) {
        StringBuilder report = new StringBuilder();
        report.append(config.getAppName());
        try {
            // Flag 0 asks only for basic package data. The long version code is used so that
            // versions above the int range still print correctly.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            report.append(" ").append(info.versionName).append(" (").append(PackageInfoCompat.getLongVersionCode(info)).append(")");
        } catch (PackageManager.NameNotFoundException e) {
            // the version is left out
        }
        report.append("\nAndroid ").append(Build.VERSION.RELEASE).append(" (API ").append(Build.VERSION.SDK_INT).append(")");
        report.append("\nDevice ").append(Build.MANUFACTURER).append(" ").append(Build.MODEL);
        // Date.toString uses the device's default time zone, so the time is local to the user.
        report.append("\nDate ").append(new Date()).append("\n");

        if (throwable != null) {
            StringWriter stackTrace = new StringWriter();
            // printStackTrace writes the full chain, including "Caused by" sections, into the
            // string.
            throwable.printStackTrace(new PrintWriter(stackTrace));
            report.append("\nStack trace:\n").append(stackTrace);
        }

        IAdditionalDataProvider provider = config.getAdditionalDataProvider();
        if (provider != null) {
            report.append("\nData:\n");
            // Each pair becomes one "key: value" line in the map's iteration order. An empty map
            // leaves only the "Data:" heading.
            for (Map.Entry<String, String> entry : provider.getAdditionalData().entrySet()) {
                report.append(entry.getKey()).append(": ").append(entry.getValue()).append("\n");
            }
        }

        report.append("\nLog:\n");
        // Logger.getLastLines returns a copy, so logging from other threads while the report is
        // built does not disturb this loop.
        for (String line : Logger.getLastLines()) {
            report.append(line).append("\n");
        }
        return report.toString();
    }

    private File getReportFile() {
        // Rebuilt on each call from the same directory and name. The crash handler, install and
        // offerCrashReport all point at one file.
        return new File(context.getFilesDir(), REPORT_FILE);
    }

    private void saveReport(String report) {
        // FileOutputStream truncates the file, so a later crash replaces an unsent earlier report
        // instead of appending to it.
        try (OutputStream out = new FileOutputStream(getReportFile())) {
            out.write(report.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.logSevere(e);
        }
    }
}
