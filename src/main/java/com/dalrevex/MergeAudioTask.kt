/*
 * Reads video, audio and optional output paths plus an audio start offset from the bridge map,
 * normalizes the paths and hands them to the module's mergeAudio, resolving the promise with its
 * result. Missing required paths or any merge failure are logged and rejected with
 * MERGE_AUDIO_ERROR.
 */
package com.dalrevex

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap

internal class MergeAudioTask(
    private val params: ReadableMap,
    private val module: DalreVexModule,
    private val promise: Promise,
) {
    fun run() {
        try {
            val videoPathInput = params.getString("videoPath") ?: throw IllegalArgumentException("Missing videoPath")
            val audioPathInput = params.getString("audioPath") ?: throw IllegalArgumentException("Missing audioPath")
            // When the key is absent, output stays null and null is passed on to mergeAudio.
            val outputPathInput = if (params.hasKey("output")) params.getString("output") else null

            val videoPath = module.normalizeFilePath(videoPathInput)
            val audioPath = module.normalizeFilePath(audioPathInput)
            val outputPath = outputPathInput?.let { module.normalizeFilePath(it) }
            // Milliseconds become microseconds and negatives clamp to zero: 1500.7 ms gives
            // 1500700 µs, and -200 ms gives 0.
            val audioStartUs = if (params.hasKey("audioStartMs") && !params.isNull("audioStartMs")) {
                (params.getDouble("audioStartMs") * 1000.0).toLong().coerceAtLeast(0L)
            } else {
                0L
            }

            val result = module.mergeAudio(videoPath, audioPath, outputPath, audioStartUs)
            promise.resolve(result)
        } catch (e: Throwable) {
            Log.e("VideoEncoder", "[音频合并] 失败: ${e.message}", e)
            promise.reject("MERGE_AUDIO_ERROR", e.message ?: "Unknown error", e)
        }
    }
}
