/*
 * Captures uncaught Java exceptions, JS errors passed in by the caller and, on API 30 and later,
 * past ANR and native-crash process exits, and turns each into a JSON report file in a no-backup
 * directory. initialize fills the shared context map and the breadcrumb ring, and
 * activateAfterPrivacy must come after it: it opens the privacyAccepted gate, installs the default
 * uncaught handler and scans past exits. Every report is assembled by buildBaseReport from the
 * context and breadcrumbs under STATE_LOCK, then written by persistReport under FILE_LOCK. Callers
 * read reports through getPendingReports and remove each one with markReportUploaded.
 */
package com.welberel.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local crash capture.
 *
 * <p>Reports are written only after the user accepts the privacy terms. They contain
 * diagnostics collected by the app itself and are kept as JSON files until marked uploaded.</p>
 */
public final class CrashDiagnostics {
    private static final int SCHEMA_VERSION = 2;
    /**
     * Capacity of the breadcrumb ring; breadcrumb evicts the oldest entries to stay within it.
     */
    private static final int MAX_BREADCRUMBS = 24;
    /**
     * Cap applied by sanitizeValue and to each breadcrumb; truncate appends an ellipsis, so a
     * capped value is one character longer.
     */
    private static final int MAX_VALUE_LENGTH = 600;
    private static final int MAX_STACK_LENGTH = 96_000;
    private static final int MAX_TRACE_LENGTH = 96_000;
    /**
     * Measured in UTF-8 bytes; it is both the write limit in persistReport and the read limit in
     * readFile, so anything written can be read back by getPendingReports.
     */
    private static final int MAX_REPORT_FILE_LENGTH = 180_000;
    private static final int MAX_ACTION_LENGTH = 64;
    /**
     * persistReport trims to one below this before each write, so the directory holds at most 20
     * .json reports right after a write.
     */
    private static final int MAX_PENDING_REPORTS = 20;
    private static final String PREFS_NAME = "miaozai_crash_diagnostics";
    /**
     * Preference keys used only by ExitInfoCollector to remember the newest exit timestamp already
     * handled.
     */
    private static final String PREF_LAST_EXIT_TIMESTAMP = "last_exit_timestamp";
    private static final String PREF_EXIT_BASELINE_READY = "exit_baseline_ready";
    private static final String REPORT_DIRECTORY_NAME = "crash-reports";
    /**
     * Report ids become file names, and this character set has no path separator; a generated id
     * such as "java-" plus 13 digits, "-" and a 36-character UUID is 55 characters long and fits
     * in the 8 to 96 range.
     */
    private static final Pattern SAFE_REPORT_ID = Pattern.compile("^[A-Za-z0-9._-]{8,96}$");
    /**
     * Fixed when the class loads; breadcrumb offsets are measured from it.
     */
    private static final long STARTED_AT = SystemClock.elapsedRealtime();

    /**
     * STATE_LOCK guards BREADCRUMBS and DIAGNOSTIC_CONTEXT, and FILE_LOCK serializes listing,
     * trimming, writing and deleting report files; no shown method holds both at once.
     */
    private static final Object STATE_LOCK = new Object();
    private static final Object FILE_LOCK = new Object();
    private static final ArrayDeque<String> BREADCRUMBS = new ArrayDeque<>();
    /**
     * A put on an existing key replaces the value in place, so the keys stay in first-insertion
     * order when buildBaseReport copies them.
     */
    private static final LinkedHashMap<String, String> DIAGNOSTIC_CONTEXT = new LinkedHashMap<>();
    private static final AtomicBoolean HANDLER_INSTALLED = new AtomicBoolean(false);
    /**
     * Set once and never cleared, so only the first uncaught exception in the process is written;
     * later or concurrent crashes still reach delegateUncaughtException.
     */
    private static final AtomicBoolean CRASH_CAPTURE_IN_PROGRESS = new AtomicBoolean(false);

    /**
     * Stays null until initialize gets a non-null Application; most methods do nothing while it is
     * null.
     */
    private static volatile Application application;
    private static volatile boolean privacyAccepted;
    /**
     * Written once by installExceptionHandler before EXCEPTION_HANDLER becomes the default.
     */
    private static Thread.UncaughtExceptionHandler downstreamExceptionHandler;

    /**
     * Persists at most one report per process, and only after privacy acceptance, then always
     * passes the crash on.
     */
    private static final Thread.UncaughtExceptionHandler EXCEPTION_HANDLER = (thread, throwable) -> {
        try {
            if (privacyAccepted && CRASH_CAPTURE_IN_PROGRESS.compareAndSet(false, true)) {
                persistThrowable("java", true, thread, throwable, "");
            }
        } catch (Throwable ignored) {
            // The crash path must not introduce a second failure into the original crash.
        }
        // Sits outside the try, so the previous handler or the process kill still runs when
        // persisting throws.
        delegateUncaughtException(thread, throwable);
    };

    private CrashDiagnostics() {
    }

    /**
     * A second call overwrites the built-in context keys. The start breadcrumb is kept even before
     * privacy acceptance, because breadcrumbs are held only in memory until a report is built.
     */
    public static void initialize(@Nullable Application application) {
        if (application == null) {
            return;
        }
        CrashDiagnostics.application = application;
        // Read before taking STATE_LOCK, so the lock does not cover resource lookups.
        DisplayMetrics display = application.getResources().getDisplayMetrics();
        synchronized (STATE_LOCK) {
            DIAGNOSTIC_CONTEXT.put("diagnostic_schema", String.valueOf(SCHEMA_VERSION));
            DIAGNOSTIC_CONTEXT.put("app", "1.9.9.8(1990012)");
            DIAGNOSTIC_CONTEXT.put("distribution", "domestic");
            DIAGNOSTIC_CONTEXT.put("renderer", "legacy_view");
            DIAGNOSTIC_CONTEXT.put("device", sanitizeValue(Build.MANUFACTURER + "/" + Build.BRAND + "/" + Build.MODEL));
            DIAGNOSTIC_CONTEXT.put("android", sanitizeValue(Build.VERSION.RELEASE + " sdk=" + Build.VERSION.SDK_INT));
            DIAGNOSTIC_CONTEXT.put("abi", sanitizeValue(TextUtils.join(",", Build.SUPPORTED_ABIS)));
            DIAGNOSTIC_CONTEXT.put(
                    "screen",
                    display.widthPixels + "x" + display.heightPixels
                            + " density=" + display.density
                            + " fontScale=" + application.getResources().getConfiguration().fontScale
            );
        }
        breadcrumb("app_start", "self_hosted_diagnostics_initialized");
    }

    /**
     * Without a prior initialize, this returns and leaves the gate closed. Repeated calls never
     * reinstall the handler, but each call adds a breadcrumb and rescans process exits.
     */
    public static void activateAfterPrivacy() {
        if (application == null) {
            return;
        }
        privacyAccepted = true;
        installExceptionHandler();
        breadcrumb("crash_diagnostics_ready", "destination=example_api");
        // The exit scan runs on the calling thread and reads files and system services.
        captureHistoricalNativeExitReports();
    }

    /**
     * Unlike the Java handler, this has no once-per-process guard, so every call after privacy
     * acceptance writes its own report. The message is flattened to one line, while the stack
     * keeps its line breaks.
     */
    public static void reportJsException(@Nullable String message, @Nullable String stack, @Nullable String fakeStack, boolean fatal) {
        if (!privacyAccepted) {
            return;
        }
        // Recorded before buildBaseReport copies the ring, so the report's own breadcrumbs include
        // this event.
        breadcrumb("js_exception", "fatal=" + fatal);
        JSONObject report = buildBaseReport("js", fatal, "mqt_js", "JavaScriptError");
        try {
            report.put("message", truncate(sanitizeValue(message), 8_000));
            report.put("stack", sanitizeMultiline(stack, MAX_STACK_LENGTH));
            report.put("exceptionContext", truncate(sanitizeValue(fakeStack), 4_000));
            persistReport(report);
        } catch (Throwable ignored) {
            // JS crash reporting is best effort.
        }
    }

    /**
     * Works before privacy acceptance. An entry looks like "+1532ms [main] app_start
     * self_hosted_diagnostics_initialized": elapsed time since class load, thread name, action,
     * then details if any.
     */
    public static void breadcrumb(@Nullable String action, @Nullable String details) {
        String safeAction = truncate(sanitizeValue(action), MAX_ACTION_LENGTH);
        if (safeAction.isEmpty()) {
            safeAction = "unknown";
        }
        String safeDetails = sanitizeValue(details);
        // The max keeps the offset from ever going below zero.
        long elapsed = Math.max(0L, SystemClock.elapsedRealtime() - STARTED_AT);
        String value = "+" + elapsed + "ms [" + sanitizeValue(Thread.currentThread().getName()) + "] "
                + safeAction + (safeDetails.isEmpty() ? "" : " " + safeDetails);
        synchronized (STATE_LOCK) {
            // A while rather than an if keeps the deque under 24 entries before the add.
            while (BREADCRUMBS.size() >= MAX_BREADCRUMBS) {
                BREADCRUMBS.removeFirst();
            }
            BREADCRUMBS.addLast(truncate(value, MAX_VALUE_LENGTH));
        }
    }

    /**
     * Characters outside letters, digits, "_", "." and "-" become "_", and keys are capped at 48
     * characters, so "user id" is stored as "user_id". This can overwrite "renderer" or "screen",
     * which buildBaseReport also copies into top-level fields.
     */
    public static void setContext(@Nullable String key, @Nullable String value) {
        String safeKey = sanitizeKey(key);
        if (safeKey.isEmpty()) {
            return;
        }
        synchronized (STATE_LOCK) {
            DIAGNOSTIC_CONTEXT.put(safeKey, sanitizeValue(value));
        }
    }

    /**
     * Returns the raw JSON text of the oldest reports by modification time, at most five; a limit
     * of 0 or less yields one and a limit of 10 yields five. Files are never deleted here, and
     * files that are empty, oversized or unreadable are skipped but stay on disk.
     */
    public static List<String> getPendingReports(int limit) {
        if (!privacyAccepted || application == null) {
            return Collections.emptyList();
        }
        int safeLimit = Math.max(1, Math.min(limit, 5));
        synchronized (FILE_LOCK) {
            File[] files = listReportFiles();
            if (files.length == 0) {
                return Collections.emptyList();
            }
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            List<String> reports = new ArrayList<>();
            for (File file : files) {
                if (reports.size() >= safeLimit) {
                    break;
                }
                String content = readFile(file, MAX_REPORT_FILE_LENGTH);
                if (!content.isEmpty()) {
                    reports.add(content);
                }
            }
            return reports;
        }
    }

    /**
     * The id is matched against SAFE_REPORT_ID before it is used in a path. This returns true only
     * when an existing file was deleted, and it works without privacy acceptance.
     */
    public static boolean markReportUploaded(@Nullable String reportId) {
        if (application == null || reportId == null || !SAFE_REPORT_ID.matcher(reportId).matches()) {
            return false;
        }
        synchronized (FILE_LOCK) {
            File report = new File(reportDirectory(), reportId + ".json");
            return report.isFile() && report.delete();
        }
    }

    /**
     * ApplicationExitInfo exists only from API 30 (R), so the collector is reached only behind
     * this check.
     */
    private static void captureHistoricalNativeExitReports() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && application != null) {
            ExitInfoCollector.captureExitInfo();
        }
    }

    /**
     * Any failing put leaves a partly filled report, which is still returned. The id joins type,
     * wall-clock milliseconds and a random UUID so it matches SAFE_REPORT_ID; occurredAt is read
     * separately and can differ from the id by a few milliseconds.
     */
    private static JSONObject buildBaseReport(String type, boolean fatal, @Nullable String thread, @Nullable String exceptionClass) {
        JSONObject report = new JSONObject();
        try {
            String reportId = type + "-" + System.currentTimeMillis() + "-" + UUID.randomUUID();
            report.put("reportId", reportId);
            report.put("schemaVersion", SCHEMA_VERSION);
            report.put("type", type);
            report.put("fatal", fatal);
            report.put("occurredAt", System.currentTimeMillis());
            report.put("appVersion", "1.9.9.8");
            report.put("versionCode", 1990012);
            report.put("distribution", "domestic");
            report.put("renderer", currentContextValue("renderer"));
            report.put("threadName", truncate(sanitizeValue(thread), 160));
            report.put("exceptionClass", truncate(sanitizeValue(exceptionClass), 255));
            report.put("manufacturer", truncate(sanitizeValue(Build.MANUFACTURER), 100));
            report.put("brand", truncate(sanitizeValue(Build.BRAND), 100));
            report.put("deviceModel", truncate(sanitizeValue(Build.MODEL), 180));
            report.put("androidVersion", truncate(sanitizeValue(Build.VERSION.RELEASE), 80));
            report.put("sdkInt", Build.VERSION.SDK_INT);
            report.put("abi", truncate(sanitizeValue(TextUtils.join(",", Build.SUPPORTED_ABIS)), 255));
            report.put("screen", currentContextValue("screen"));
            JSONObject context = new JSONObject();
            JSONArray breadcrumbs = new JSONArray();
            // Copying under STATE_LOCK stops a concurrent breadcrumb or setContext from changing
            // the collections while they are iterated.
            synchronized (STATE_LOCK) {
                for (Map.Entry<String, String> entry : DIAGNOSTIC_CONTEXT.entrySet()) {
                    context.put(entry.getKey(), entry.getValue());
                }
                for (String value : BREADCRUMBS) {
                    breadcrumbs.put(value);
                }
            }
            report.put("context", context);
            report.put("breadcrumbs", breadcrumbs);
        } catch (Throwable ignored) {
            // A partially populated report is still far more useful than crashing the crash handler.
        }
        return report;
    }

    /**
     * A null thread or throwable is replaced by placeholder names, so the report still gets
     * written.
     */
    private static void persistThrowable(String type, boolean fatal, Thread thread, @Nullable Throwable throwable, String context) {
        JSONObject report = buildBaseReport(
                type,
                fatal,
                thread == null ? "unknown" : thread.getName(),
                throwable == null ? "Throwable" : throwable.getClass().getName()
        );
        try {
            report.put("message", truncate(sanitizeValue(throwable == null ? "" : throwable.getMessage()), 8_000));
            report.put("stack", throwableStack(throwable));
            report.put("exceptionContext", truncate(sanitizeValue(context), 4_000));
            persistReport(report);
        } catch (Throwable ignored) {
            // Do not let report sanitization or I/O interfere with the original crash.
        }
    }

    /**
     * The identity check keeps the handler from calling itself. With no other handler the process
     * ends itself, and System.exit runs only if killProcess returns.
     */
    private static void delegateUncaughtException(Thread thread, Throwable throwable) {
        Thread.UncaughtExceptionHandler delegate = downstreamExceptionHandler;
        if (delegate != null && delegate != EXCEPTION_HANDLER) {
            delegate.uncaughtException(thread, throwable);
            return;
        }
        Process.killProcess(Process.myPid());
        System.exit(10);
    }

    /**
     * Returns false when the gate is closed, the id does not match, the report is still too large
     * after shrinking, or any file step fails.
     */
    private static boolean persistReport(JSONObject report) {
        if (!privacyAccepted || application == null || report == null) {
            return false;
        }
        String id = report.optString("reportId", "");
        if (!SAFE_REPORT_ID.matcher(id).matches()) {
            return false;
        }
        // For a report over 180,000 UTF-8 bytes, the stack is cut to 48,000 characters and the
        // breadcrumbs are dropped, and the size is checked again; multibyte text can keep it over
        // the limit, and then it is discarded.
        byte[] encoded = report.toString().getBytes(StandardCharsets.UTF_8);
        if (encoded.length > MAX_REPORT_FILE_LENGTH) {
            try {
                report.put("stack", truncate(report.optString("stack", ""), MAX_STACK_LENGTH / 2));
                report.put("breadcrumbs", new JSONArray());
                encoded = report.toString().getBytes(StandardCharsets.UTF_8);
            } catch (Throwable fallbackFailure) {
                return false;
            }
        }
        if (encoded.length > MAX_REPORT_FILE_LENGTH) {
            return false;
        }
        synchronized (FILE_LOCK) {
            File directory = reportDirectory();
            // The second isDirectory check covers mkdirs returning false because the directory
            // appeared meanwhile, and also a path that exists but is a file.
            if (!directory.isDirectory() && !directory.mkdirs()) {
                return false;
            }
            if (!directory.isDirectory()) {
                return false;
            }
            // Trimming to 19 before writing means that with 25 files the six oldest are deleted,
            // leaving 20 after this write.
            trimOldReports(MAX_PENDING_REPORTS - 1);
            // The data is written and synced to a .tmp file, then renamed; listReportFiles matches
            // only .json, so a half-written report is never listed, and a failed write leaves no
            // .tmp behind.
            File temporary = new File(directory, id + ".tmp");
            File destination = new File(directory, id + ".json");
            try (FileOutputStream output = new FileOutputStream(temporary, false)) {
                output.write(encoded);
                output.flush();
                output.getFD().sync();
            } catch (Throwable writeFailure) {
                temporary.delete();
                return false;
            }
            if (!temporary.renameTo(destination)) {
                temporary.delete();
                return false;
            }
            return true;
        }
    }

    /**
     * Callers hold FILE_LOCK. Files are deleted oldest first by modification time, and a failed
     * delete is ignored, so the count can stay above the target.
     */
    private static void trimOldReports(int maxReportsToKeep) {
        File[] files = listReportFiles();
        if (files.length <= maxReportsToKeep) {
            return;
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int index = 0, removeCount = files.length - maxReportsToKeep; index < removeCount; index++) {
            files[index].delete();
        }
    }

    private static File[] listReportFiles() {
        // listFiles returns null when the directory is missing or cannot be read; an empty array
        // keeps callers free of null checks.
        File[] listed = reportDirectory().listFiles((directory, name) -> name.endsWith(".json"));
        return listed == null ? new File[0] : listed;
    }

    /**
     * Empty or oversized files are rejected by File.length before opening, and the loop cap also
     * bounds a file that grows while being read.
     */
    private static String readFile(File file, int maxLength) {
        if (file == null || !file.isFile() || file.length() <= 0L || file.length() > maxLength) {
            return "";
        }
        try (FileInputStream input = new FileInputStream(file);
             ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length())) {
            byte[] buffer = new byte[8_192];
            int total = 0;
            int read;
            while ((read = input.read(buffer)) >= 0 && total < maxLength) {
                int allowed = Math.min(read, maxLength - total);
                output.write(buffer, 0, allowed);
                total += allowed;
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Callers must check that application is non-null first.
     */
    private static File reportDirectory() {
        return new File(application.getNoBackupFilesDir(), REPORT_DIRECTORY_NAME);
    }

    private static String currentContextValue(String key) {
        synchronized (STATE_LOCK) {
            String value = DIAGNOSTIC_CONTEXT.get(key);
            return value == null ? "" : value;
        }
    }

    /**
     * Only the first call installs the handler. The previous default is kept for delegation unless
     * it is EXCEPTION_HANDLER itself, which would cause recursion.
     */
    private static void installExceptionHandler() {
        if (!HANDLER_INSTALLED.compareAndSet(false, true)) {
            return;
        }
        Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        downstreamExceptionHandler = previousHandler == EXCEPTION_HANDLER ? null : previousHandler;
        Thread.setDefaultUncaughtExceptionHandler(EXCEPTION_HANDLER);
    }

    /**
     * printStackTrace includes causes and suppressed exceptions; if printing throws, only the
     * class name is kept.
     */
    private static String throwableStack(@Nullable Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        try {
            StringWriter buffer = new StringWriter();
            PrintWriter writer = new PrintWriter(buffer);
            throwable.printStackTrace(writer);
            writer.flush();
            return sanitizeMultiline(buffer.toString(), MAX_STACK_LENGTH);
        } catch (Throwable ignored) {
            return truncate(throwable.getClass().getName(), MAX_STACK_LENGTH);
        }
    }

    private static String sanitizeValue(@Nullable String value) {
        if (value == null) {
            return "";
        }
        String safe = value.replace('\r', ' ')
                .replace('\n', ' ')
                .replace('\t', ' ')
                .replaceAll("[\\p{Cntrl}&&[^ ]]", "");
        return truncate(safe, MAX_VALUE_LENGTH);
    }

    /**
     * CR, LF, tab and every character from the space upward are kept, and other C0 controls are
     * dropped. Output stops at maxLength without an ellipsis, unlike truncate.
     */
    private static String sanitizeMultiline(@Nullable String value, int maxLength) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(Math.min(value.length(), maxLength));
        for (int index = 0; index < value.length() && builder.length() < maxLength; index++) {
            char character = value.charAt(index);
            if (character == '\n' || character == '\r' || character == '\t' || character >= ' ') {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    private static String sanitizeKey(@Nullable String key) {
        if (key == null) {
            return "";
        }
        return truncate(key.replaceAll("[^A-Za-z0-9_.-]", "_"), 48);
    }

    /**
     * Null becomes "", and longer strings are cut to maxLength with "…" appended, so results can
     * be maxLength + 1 characters.
     */
    private static String truncate(@Nullable String value, int maxLength) {
        if (value == null || value.length() <= maxLength) {
            return value == null ? "" : value;
        }
        return value.substring(0, maxLength) + "…";
    }

    /**
     * Marked for API 30 so that code using ApplicationExitInfo is reached only through the SDK
     * check in captureHistoricalNativeExitReports.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private static final class ExitInfoCollector {
        /**
         * The first run only stores a baseline timestamp and reports nothing, so exits from before
         * activation are never reported. Later runs take up to ten recent exit records, sort them
         * oldest first, and handle only those newer than the stored timestamp.
         */
        private static void captureExitInfo() {
            try {
                SharedPreferences preferences = application
                        .getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
                long now = System.currentTimeMillis();
                if (!preferences.getBoolean(PREF_EXIT_BASELINE_READY, false)) {
                    preferences.edit()
                            .putBoolean(PREF_EXIT_BASELINE_READY, true)
                            .putLong(PREF_LAST_EXIT_TIMESTAMP, now)
                            .apply();
                    return;
                }
                long lastSeenTimestamp = preferences.getLong(PREF_LAST_EXIT_TIMESTAMP, 0L);
                ActivityManager activityManager = (ActivityManager) application
                        .getSystemService(android.content.Context.ACTIVITY_SERVICE);
                if (activityManager == null) {
                    return;
                }
                List<ApplicationExitInfo> exits = new ArrayList<>(
                        activityManager.getHistoricalProcessExitReasons(application.getPackageName(), 0, 10)
                );
                // Sorting oldest first makes reports get written in exit order.
                exits.sort(Comparator.comparingLong(ExitTimestamps::timestampOf));
                long advancedTimestamp = lastSeenTimestamp;
                // The watermark moves past every newer record, including ones not persisted. With
                // a stored value of 1000 and exits at 900, 1200 (ANR) and 1500 (REASON_CRASH),
                // only the 1200 ANR is written and the stored value becomes 1500.
                for (ApplicationExitInfo exitInfo : exits) {
                    if (ExitTimestamps.timestampOf(exitInfo) <= lastSeenTimestamp) {
                        continue;
                    }
                    advancedTimestamp = Math.max(advancedTimestamp, ExitTimestamps.timestampOf(exitInfo));
                    int reason = exitInfo.getReason();
                    // REASON_CRASH records are not persisted here; Java crashes are written by
                    // EXCEPTION_HANDLER instead.
                    if (reason == ApplicationExitInfo.REASON_ANR
                            || reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                        persist(exitInfo);
                    }
                }
                // apply writes the preference asynchronously; it is skipped when nothing newer was
                // seen.
                if (advancedTimestamp > lastSeenTimestamp) {
                    preferences.edit().putLong(PREF_LAST_EXIT_TIMESTAMP, advancedTimestamp).apply();
                }
            } catch (Throwable ignored) {
                // Historical exit collection is best effort and must not block startup.
            }
        }

        /**
         * occurredAt is overwritten with the exit's own timestamp, not the time of collection. The
         * thread name is fixed to "process".
         */
        private static void persist(ApplicationExitInfo exitInfo) {
            JSONObject report = buildBaseReport(
                    exitInfo.getReason() == ApplicationExitInfo.REASON_ANR ? "anr_exit" : "native_exit",
                    true,
                    "process",
                    reasonName(exitInfo.getReason())
            );
            try {
                report.put("occurredAt", ExitTimestamps.timestampOf(exitInfo));
                report.put("message", truncate(sanitizeValue(exitInfo.getDescription()), 8_000));
                report.put("stack", readTrace(exitInfo));
                report.put("exitReason", reasonName(exitInfo.getReason()));
                report.put("processName", truncate(sanitizeValue(exitInfo.getProcessName()), 180));
                report.put("importance", exitInfo.getImportance());
                report.put("pssKb", exitInfo.getPss());
                report.put("rssKb", exitInfo.getRss());
                persistReport(report);
            } catch (Throwable ignored) {
                // Best effort; a report that cannot be built is dropped.
            }
        }

        /**
         * getTraceInputStream can return null when the exit has no trace. Reading stops at 96,000
         * bytes, and a multibyte character cut at the end is decoded as a replacement character.
         */
        private static String readTrace(ApplicationExitInfo exitInfo) {
            try (InputStream traceStream = exitInfo.getTraceInputStream()) {
                if (traceStream == null) {
                    return "";
                }
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8_192];
                int total = 0;
                int read;
                while ((read = traceStream.read(buffer)) >= 0 && total < MAX_TRACE_LENGTH) {
                    int allowed = Math.min(read, MAX_TRACE_LENGTH - total);
                    output.write(buffer, 0, allowed);
                    total += allowed;
                }
                return sanitizeMultiline(new String(output.toByteArray(), StandardCharsets.UTF_8), MAX_TRACE_LENGTH);
            } catch (Throwable ignored) {
                return "";
            }
        }

        /**
         * Any other reason value becomes "REASON_" followed by its integer.
         */
        private static String reasonName(int reason) {
            if (reason == ApplicationExitInfo.REASON_CRASH_NATIVE) {
                return "CRASH_NATIVE";
            }
            if (reason == ApplicationExitInfo.REASON_CRASH) {
                return "CRASH_JAVA";
            }
            if (reason == ApplicationExitInfo.REASON_ANR) {
                return "ANR";
            }
            return "REASON_" + reason;
        }
    }
}
