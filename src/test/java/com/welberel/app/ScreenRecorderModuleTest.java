/*
 * Runs the ScreenRecorder native module inside a launched MainActivity, because startRecording
 * asks for capture consent through an activity result. Robolectric's ShadowActivity returns that
 * result, and ShadowMediaRecorder exposes the settings the module gave the recorder.
 * startRecording resolves true once consent is given, and stopRecording resolves with the output
 * path. A cancelled consent and a missing output path are each rejected with their own code.
 */
package com.welberel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.JavaOnlyMap;
import com.welberel.app.screenrecorder.ScreenRecorderModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

/** Recording the screen after the user's consent. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRecorderModuleTest {
    @Test
    public void recordsAtTheDisplaySizeAfterConsent() throws Exception {
        MainActivity activity = TestSupport.launch();
        // The module is taken from this activity's native modules, and the consent request must be
        // started from this activity for the shadow to return its result.
        ScreenRecorderModule module = (ScreenRecorderModule) activity.getNativeModules().get("ScreenRecorder");

        TestPromise started = new TestPromise();
        module.startRecording(JavaOnlyMap.of("output", "/sdcard/screen.mp4", "fps", 24), started);
        TestPromise second = new TestPromise();
        module.startRecording(JavaOnlyMap.of("output", "/sdcard/other.mp4"), second);
        // A second start while the first still waits for consent is rejected with the code
        // "recording".
        assertEquals("recording: Screen recorder is already running.", second.rejection());

        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // The result is sent back with the consent request's own intent, so it matches the pending
        // request.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        assertEquals(true, started.value());

        // The recorder is a private field, so it is read by reflection.
        MediaRecorder recorder = ReflectionHelpers.getField(module, "mediaRecorder");
        ShadowMediaRecorder shadow = shadowOf(recorder);
        DisplayMetrics display = new DisplayMetrics();
        // getRealMetrics gives the full display, including the system bars, and the recorder must
        // use that size.
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(display);
        assertEquals(display.widthPixels, shadow.getVideoWidth());
        assertEquals(display.heightPixels, shadow.getVideoHeight());
        assertEquals(24, shadow.getVideoFrameRate());
        // No bit rate is passed, so 6,000,000 is the module's default.
        assertEquals(6_000_000, shadow.getVideoEncodingBitRate());
        assertEquals("/sdcard/screen.mp4", shadow.getOutputPath());
        // The recorder must already be recording when startRecording resolves.
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());

        TestPromise stopped = new TestPromise();
        module.stopRecording(stopped);
        assertEquals("/sdcard/screen.mp4", stopped.value());
    }

    @Test
    public void rejectsACancelledConsentAndAMissingOutput() throws Exception {
        MainActivity activity = TestSupport.launch();
        ScreenRecorderModule module = (ScreenRecorderModule) activity.getNativeModules().get("ScreenRecorder");

        TestPromise cancelled = new TestPromise();
        module.startRecording(JavaOnlyMap.of("output", "/sdcard/screen.mp4"), cancelled);
        ShadowActivity.IntentForResult consent = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data must reject the pending start.
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertEquals("permission_denied: User denied screen capture permission.", cancelled.rejection());

        TestPromise noOutput = new TestPromise();
        // An empty map has no "output" key, so the start is rejected before any consent is asked
        // for.
        module.startRecording(new JavaOnlyMap(), noOutput);
        assertEquals("invalid_args: Missing output path.", noOutput.rejection());
    }
}
