/*
 * Logs startup timing marks to the debug log, each stamped with milliseconds since this class was
 * initialized. start returns an uptime stamp that end turns into a duration, and time wraps a
 * Runnable in that pair, logging an error mark before rethrowing.
 */
package com.welberel.app;

import android.os.SystemClock;
import android.util.Log;

public final class AndroidStartupTrace {
    private static final String TAG = "StartupTrace";
    /**
     * Captured when the class is initialized, so every elapsed offset counts from the first use of
     * this class, not from process start.
     */
    private static final long START_AT = SystemClock.uptimeMillis();

    private AndroidStartupTrace() {}

    public static long start(String name) {
        mark(name + " start");
        return SystemClock.uptimeMillis();
    }

    public static void end(String name, long startedAt) {
        long duration = SystemClock.uptimeMillis() - startedAt;
        mark(name + " end {duration:" + duration + "}");
    }

    public static void time(String name, Runnable runnable) {
        long startedAt = start(name);
        try {
            runnable.run();
            end(name, startedAt);
        } catch (Throwable throwable) {
            long duration = SystemClock.uptimeMillis() - startedAt;
            mark(name + " error {duration:" + duration + ", message:" + throwable.getMessage() + "}");
            // Unchecked throwables are rethrown unchanged, and any other Throwable is wrapped in a
            // RuntimeException.
            if (throwable instanceof RuntimeException) throw (RuntimeException) throwable;
            if (throwable instanceof Error) throw (Error) throwable;
            throw new RuntimeException(throwable);
        }
    }

    public static void mark(String message) {
        long elapsed = SystemClock.uptimeMillis() - START_AT;
        Log.d(TAG, "[AndroidStartupTrace] +" + elapsed + "ms " + message);
    }
}
