/*
 * The native module through which JS reaches crash diagnostics: it opens the privacy gate, passes
 * in JS errors, breadcrumbs and context, and reads pending reports and marks them uploaded.
 * initialize stays with MainApplication.
 */
package com.welberel.app;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;

/**
 * No overview here, since the file's first line of code is unnumbered. All bridge methods hand
 * straight on to the static CrashDiagnostics methods, so this module keeps no state of its own,
 * and one instance per React context makes no difference.
 */
public class CrashDiagnosticsModule extends ReactContextBaseJavaModule {

    public CrashDiagnosticsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "CrashDiagnostics";
    }

    @ReactMethod
    public void activateAfterPrivacy() {
        // There is no promise, so JS cannot wait for activation to finish before it reports or
        // reads anything.
        CrashDiagnostics.activateAfterPrivacy();
    }

    @ReactMethod
    public void reportJsException(String message, String stack, String fakeStack, boolean fatal) {
        // The four values pass through unchanged. CrashDiagnosticsTest expects a call made before
        // activateAfterPrivacy to leave no report folder at all.
        CrashDiagnostics.reportJsException(message, stack, fakeStack, fatal);
    }

    @ReactMethod
    public void breadcrumb(String action, String details) {
        CrashDiagnostics.breadcrumb(action, details);
    }

    @ReactMethod
    public void setContext(String key, String value) {
        CrashDiagnostics.setContext(key, value);
    }

    @ReactMethod
    public void getPendingReports(int limit, Promise promise) {
        // Copies each report string in the order CrashDiagnostics returns them. limit is passed
        // through as it is, so how many come back is decided there; the tests parse each entry as
        // a JSON object.
        WritableArray reports = Arguments.createArray();
        for (String report : CrashDiagnostics.getPendingReports(limit)) {
            reports.pushString(report);
        }
        promise.resolve(reports);
    }

    @ReactMethod
    public void markReportUploaded(String reportId, Promise promise) {
        // Resolves with whatever CrashDiagnostics returns. The tests expect true for a pending id
        // and false for an id written as a relative path.
        promise.resolve(CrashDiagnostics.markReportUploaded(reportId));
    }
}
