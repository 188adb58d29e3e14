/*
 * Records the device screen to an MP4 file on Android for React Native callers. startRecording
 * checks its arguments, reads the real display size, stores the promise and opens the system
 * screen-capture consent screen. onActivityResult then gets a MediaProjection, prepares a
 * MediaRecorder whose input surface feeds a mirroring virtual display, and settles the stored
 * promise. stopRecording tears everything down and resolves with the output path. All state sits
 * in fields shared by these callbacks, so only one recording can be pending or running at a time.
 */
package com.welberel.app.screenrecorder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.util.DisplayMetrics
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import java.io.IOException

class ScreenRecorderModule(private val reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext),
    ActivityEventListener {

    private var mediaProjection: MediaProjection? = null
    private var mediaRecorder: MediaRecorder? = null
    private var virtualDisplay: VirtualDisplay? = null

    /**
     * Holds the startRecording promise while the consent screen is open; onActivityResult clears
     * it so it settles only once.
     */
    private var pendingPromise: Promise? = null
    private var outputPath: String? = null

    /**
     * Display size and density are captured in startRecording and read later by prepareRecorder.
     */
    private var displayWidth = 0
    private var displayHeight = 0
    private var displayDensity = 0
    private var fps = 30

    init {
        reactContext.addActivityEventListener(this)
    }

    override fun getName(): String = "ScreenRecorder"

    @ReactMethod
    fun startRecording(options: ReadableMap, promise: Promise) {
        val activity = currentActivity
        if (activity == null) {
            promise.reject("no_activity", "Activity not available.")
            return
        }

        // A stored promise means consent is still pending, and a recorder means recording is
        // running; either way a second start is refused.
        if (pendingPromise != null || mediaRecorder != null) {
            promise.reject("recording", "Screen recorder is already running.")
            return
        }

        outputPath = options.getString("output")
        // Falls back to 30 frames per second when the key is absent.
        fps = if (options.hasKey("fps")) options.getInt("fps") else 30

        if (outputPath.isNullOrEmpty()) {
            promise.reject("invalid_args", "Missing output path.")
            return
        }

        val metrics = DisplayMetrics()
        // getRealMetrics includes the system bars, so the size is the full panel, for example 1080
        // by 2400.
        activity.windowManager.defaultDisplay.getRealMetrics(metrics)
        displayDensity = metrics.densityDpi
        displayWidth = metrics.widthPixels
        displayHeight = metrics.heightPixels

        // Stored before the consent screen opens so that onActivityResult can settle it and the
        // guard above blocks overlapping starts.
        pendingPromise = promise

        val projectionManager = reactContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        val intent = projectionManager.createScreenCaptureIntent()
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    @ReactMethod
    fun stopRecording(promise: Promise) {
        try {
            // stop can throw, for example when no frames were recorded; the error is ignored so
            // release still runs.
            mediaRecorder?.stop()
        } catch (_: Exception) {
            // Ignore stop failures.
        } finally {
            mediaRecorder?.reset()
            mediaRecorder?.release()
            mediaRecorder = null
        }

        virtualDisplay?.release()
        virtualDisplay = null

        mediaProjection?.stop()
        mediaProjection = null

        // Read and then cleared, so the promise resolves with null if no path was set.
        val path = outputPath
        outputPath = null
        promise.resolve(path)
    }

    override fun onActivityResult(activity: Activity?, requestCode: Int, resultCode: Int, data: Intent?) {
        // Results with other request codes are left for other listeners.
        if (requestCode != REQUEST_CODE) {
            return
        }

        val promise = pendingPromise
        pendingPromise = null

        if (resultCode != Activity.RESULT_OK || data == null) {
            promise?.reject("permission_denied", "User denied screen capture permission.")
            return
        }

        val projectionManager = reactContext.getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        mediaProjection = projectionManager.getMediaProjection(resultCode, data)

        try {
            prepareRecorder()
            mediaRecorder?.start()
            promise?.resolve(true)
        } catch (error: Exception) {
            // Releases any partly built objects so the mediaRecorder guard does not block the next
            // start.
            cleanup()
            promise?.reject("start_failed", error.message, error)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        // Not used.
    }

    @Throws(IOException::class)
    private fun prepareRecorder() {
        val recorder = MediaRecorder()
        // Assigned before any setup step so that cleanup can release it if prepare or the virtual
        // display throws.
        mediaRecorder = recorder

        // MediaRecorder requires this order: source, format, file, encoder settings, then prepare;
        // calling them out of order throws IllegalStateException.
        recorder.apply {
            setVideoSource(MediaRecorder.VideoSource.SURFACE)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setOutputFile(outputPath)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setVideoEncodingBitRate(DEFAULT_BITRATE)
            setVideoFrameRate(fps)
            setVideoSize(displayWidth, displayHeight)
            prepare()
        }

        // The input surface exists only after prepare.
        val surface = recorder.surface
        // The mirrored screen is rendered into the recorder's surface at the same size and density
        // that were passed to setVideoSize.
        virtualDisplay = mediaProjection?.createVirtualDisplay(
            "ScreenRecorder",
            displayWidth,
            displayHeight,
            displayDensity,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
            surface,
            null,
            null
        )
    }

    private fun cleanup() {
        try {
            mediaRecorder?.reset()
            mediaRecorder?.release()
        } catch (_: Exception) {
            // Ignore cleanup errors.
        } finally {
            mediaRecorder = null
        }

        virtualDisplay?.release()
        virtualDisplay = null

        mediaProjection?.stop()
        mediaProjection = null
    }

    companion object {
        /**
         * Identifies this module's consent result in onActivityResult.
         */
        private const val REQUEST_CODE = 9345
        /**
         * Bits per second, so 6 Mbps.
         */
        private const val DEFAULT_BITRATE = 6_000_000
    }
}
