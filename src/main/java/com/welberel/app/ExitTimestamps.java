/*
 * Gives a past process exit's timestamp, for CrashDiagnostics.ExitInfoCollector.
 */
package com.welberel.app;

import android.annotation.TargetApi;
import android.app.ApplicationExitInfo;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.R)
final class ExitTimestamps {
    private ExitTimestamps() {
    }

    /** Wall-clock milliseconds at which the process exited. */
    static long timestampOf(ApplicationExitInfo exitInfo) {
        return exitInfo.getTimestamp();
    }
}
