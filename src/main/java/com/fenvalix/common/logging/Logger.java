/*
 * Sends every message to android.util.Log under one shared tag and also copies it, with time and
 * level, into a bounded in-memory buffer. initialize sets the tag and the buffer size. Until it
 * runs, messages reach Log but are not kept. ErrorReporter reads the buffer through getLastLines
 * when it builds a report. keep, initialize and getLastLines share the class lock, so the buffer
 * is never read while it is being changed.
 */
package com.fenvalix.common.logging;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Logs to android.util.Log under one tag and keeps the last lines in memory, so a crash report
 * can include what happened just before it.
 */
public class Logger {

    /**
     * A further log source for crash reports; the app adds none.
     */
    public static class LogConfig {
    }

    /**
     * Changed by initialize. Lines already kept keep the tag they were written with.
     */
    private static String tag = "Logger";

    /**
     * Nothing is kept before initialize sets the number of lines.
     */
    private static int maxLines = 0;

    /**
     * Holds at most maxLines entries. New lines are added at the end and the oldest are dropped
     * from the front.
     */
    private static final LinkedList<String> lastLines = new LinkedList<>();

    public static synchronized void initialize(Context context, String tag, int lines) {
        Logger.tag = tag;
        Logger.maxLines = lines;
        // Shrinking the limit drops the oldest lines at once: with 5 lines kept and lines set to
        // 3, the first two go.
        while (lastLines.size() > maxLines) {
            lastLines.removeFirst();
        }
    }

    /**
     * A copy of the kept lines, oldest first.
     */
    public static synchronized List<String> getLastLines() {
        return new ArrayList<>(lastLines);
    }

    public static void logDebug(String message) {
        // String.valueOf turns a null message into the text "null" instead of passing null to Log.
        Log.d(tag, String.valueOf(message));
        keep("D", message, null);
    }

    public static void logInfo(String message) {
        Log.i(tag, String.valueOf(message));
        keep("I", message, null);
    }

    public static void logWarning(String message) {
        Log.w(tag, String.valueOf(message));
        keep("W", message, null);
    }

    public static void logWarning(String message, Throwable throwable) {
        Log.w(tag, String.valueOf(message), throwable);
        keep("W", message, throwable);
    }

    public static void logSevere(String message) {
        Log.e(tag, String.valueOf(message));
        keep("E", message, null);
    }

    public static void logSevere(Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
        // Without a message, the throwable's toString (class and message) stands in as the text of
        // the line.
        keep("E", String.valueOf(throwable), throwable);
    }

    public static void logSevere(String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
        keep("E", message, throwable);
    }

    private static synchronized void keep(String level, String message, Throwable throwable) {
        // A limit of zero or less turns off keeping entirely. Messages still reach Log, because
        // the Log call comes before keep.
        if (maxLines <= 0) {
            return;
        }
        // A new formatter is made per line, since SimpleDateFormat is not thread-safe. With
        // Locale.US the digits stay the same on every device.
        String time = new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        String line = time + " " + level + "/" + tag + ": " + message;
        if (throwable != null) {
            // The stack trace is joined to the same entry, so one kept "line" can span many text
            // lines. It still counts as one against maxLines.
            line = line + "\n" + Log.getStackTraceString(throwable);
        }
        lastLines.addLast(line);
        // Adding one line can exceed the limit by at most one, so one removal is enough. With
        // maxLines 3, a fourth line evicts the first.
        if (lastLines.size() > maxLines) {
            lastLines.removeFirst();
        }
    }
}
