/*
 * Drives CrashDiagnostics through its React module, as JS would, and checks both what the module
 * returns and the report files in the crash-reports folder under the no-backup directory. Before
 * each test, static flags are reset by reflection to act as a new process. A default uncaught
 * handler is also put in place that records what is passed on to it, so the test can see the crash
 * handler hand on to the one before it. The tests cover the privacy gate and report contents, then
 * the order, cap, upload marking and trimming of pending reports, then reports built from past
 * process exits.
 */
package com.welberel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;

import com.facebook.react.bridge.ReadableArray;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Crash reports after MainApplication has started, reached from JS through the module. */
@RunWith(RobolectricTestRunner.class)
public class CrashDiagnosticsTest {
    private final File reports = new File(RuntimeEnvironment.getApplication().getNoBackupFilesDir(), "crash-reports");
    /**
     * Holds the last throwable that reached the handler set in newProcess.
     */
    private final AtomicReference<Throwable> passedOn = new AtomicReference<>();
    private Thread.UncaughtExceptionHandler previousHandler;
    private CrashDiagnosticsModule crash;

    /** Each test is a new process: the gate is closed and no handler is installed yet. */
    @Before
    public void newProcess() {
        for (String flag : new String[] {"HANDLER_INSTALLED", "CRASH_CAPTURE_IN_PROGRESS"}) {
            // Clearing these lets the next activation install the handler again inside the same
            // JVM.
            ReflectionHelpers.<AtomicBoolean>getStaticField(CrashDiagnostics.class, flag).set(false);
        }
        ReflectionHelpers.setStaticField(CrashDiagnostics.class, "privacyAccepted", false);
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // This is set before any activateAfterPrivacy, so the crash handler installed there has
        // this one to pass on to, which the assertSame below relies on.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.set(throwable));
        crash = TestSupport.module("CrashDiagnostics");
    }

    @After
    public void restoreHandler() {
        // The default handler is JVM-wide, so it is put back for the tests that run after this
        // one.
        Thread.setDefaultUncaughtExceptionHandler(previousHandler);
    }

    @Test
    public void javaAndJsExceptionsAreReportedOnlyAfterPrivacy() throws Exception {
        crash.reportJsException("early", "", "", true);
        // An early report must not even create the folder, let alone leave it empty.
        assertFalse(reports.exists());

        crash.activateAfterPrivacy();
        IllegalStateException boom = new IllegalStateException("boom");
        Thread thread = new Thread(() -> {
            throw boom;
        });
        thread.start();
        // An uncaught exception's handler runs on the dying thread before it ends, so join returns
        // only after the report has been written and the exception passed on.
        thread.join();
        crash.setContext("screen", "editor");
        crash.breadcrumb("export", "video");
        // Expected: the newline in the message becomes a space, the stack keeps its newlines,
        // screen comes from the setContext call above, and the breadcrumb shows as "] export
        // video".
        crash.reportJsException("bad\nthing", "at a\nat b", "screen", true);

        assertSame(boom, passedOn.get());
        Map<String, JSONObject> byType = new HashMap<>();
        for (JSONObject report : pending()) {
            byType.put(report.getString("type"), report);
        }
        // Exactly two reports, which confirms the early JS report was dropped rather than queued.
        assertEquals(2, byType.size());
        JSONObject java = byType.get("java");
        JSONObject js = byType.get("js");
        assertEquals(IllegalStateException.class.getName(), java.getString("exceptionClass"));
        assertEquals("boom", java.getString("message"));
        assertTrue(java.getString("stack").contains("CrashDiagnosticsTest"));
        assertEquals("bad thing", js.getString("message"));
        assertEquals("at a\nat b", js.getString("stack"));
        assertEquals("editor", js.getString("screen"));
        assertTrue(js.getJSONArray("breadcrumbs").toString().contains("] export video"));
    }

    @Test
    public void pendingReportsAreReadOldestFirstMarkedUploadedAndTrimmed() throws Exception {
        crash.activateAfterPrivacy();
        // Writes 22 reports against a folder expected to hold 20 afterwards, so r0 and r1 are the
        // ones trimmed.
        for (int index = 0; index < 22; index++) {
            crash.reportJsException("r" + index, "", "", false);
            // Reports written in one millisecond would tie; each gets its own time, in order.
            for (File report : reports.listFiles()) {
                // Only the file just written still has a current-time stamp, far above
                // 1_000_000_000 ms. It is set to 1000 × (index + 1), so r0 gets 1000 and r21 gets
                // 22000, and file age follows write order.
                if (report.lastModified() > 1_000_000_000L) {
                    report.setLastModified(1_000L * (index + 1));
                }
            }
        }

        assertEquals(20, reports.listFiles().length);
        List<JSONObject> pending = pending();
        // pending() asks for 10, yet 5 come back, so a cap below the requested limit is expected.
        // The oldest survivors, r2 to r6, come first.
        assertEquals(5, pending.size());
        for (int index = 0; index < 5; index++) {
            assertEquals("r" + (index + 2), pending.get(index).getString("message"));
        }
        // An id written as a relative path is refused with false and marks nothing, since r2 is
        // still first on the next line.
        assertEquals(false, uploaded("../crash-reports/" + pending.get(0).getString("reportId")));
        assertEquals(true, uploaded(pending.get(0).getString("reportId")));
        // Once r2 is marked uploaded it is no longer pending, so the list now starts at r3.
        assertEquals("r3", pending().get(0).getString("message"));
    }

    @Test
    public void anrAndNativeExitsAfterTheMarkAreReportedOnTheNextActivation() throws Exception {
        crash.activateAfterPrivacy();
        // mark is taken after the first activation. The ANR exit at mark − 60 s therefore falls
        // before it and must not be reported.
        long mark = System.currentTimeMillis();
        addExit(ApplicationExitInfo.REASON_ANR, mark - 60_000L);
        addExit(ApplicationExitInfo.REASON_ANR, mark + 1_000L);
        addExit(ApplicationExitInfo.REASON_CRASH, mark + 2_000L);
        // No report is expected for REASON_CRASH at mark + 2 s; only the ANR and native-crash
        // exits after the mark are.
        addExit(ApplicationExitInfo.REASON_CRASH_NATIVE, mark + 3_000L);

        crash.activateAfterPrivacy();

        List<String> types = new ArrayList<>();
        for (JSONObject report : pending()) {
            // Subtracting mark turns each occurredAt, expected to equal the exit's timestamp, into
            // a fixed offset such as 1000.
            types.add(report.getString("type") + "@" + (report.getLong("occurredAt") - mark));
        }
        // The sort makes the check ignore the order in which the two reports are returned.
        types.sort(null);
        assertEquals(List.of("anr_exit@1000", "native_exit@3000"), types);
    }

    /**
     * Every test reads with the same limit of 10 and parses each entry as JSON.
     */
    private List<JSONObject> pending() throws Exception {
        TestPromise promise = new TestPromise();
        crash.getPendingReports(10, promise);
        ReadableArray array = (ReadableArray) promise.value();
        List<JSONObject> reports = new ArrayList<>();
        for (int index = 0; index < array.size(); index++) {
            reports.add(new JSONObject(array.getString(index)));
        }
        return reports;
    }

    private Object uploaded(String reportId) throws Exception {
        TestPromise promise = new TestPromise();
        crash.markReportUploaded(reportId, promise);
        return promise.value();
    }

    /**
     * Adds an exit record to Robolectric's ActivityManager shadow, which CrashDiagnostics reads
     * when it is activated.
     */
    private static void addExit(int reason, long timestamp) {
        ActivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class);
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder()
                .setReason(reason).setTimestamp(timestamp).setDescription("exit").build());
    }
}
