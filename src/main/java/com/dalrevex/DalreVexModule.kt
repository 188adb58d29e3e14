/*
 * The "VideoEncoder" native module. Each bridge method runs its task class; the module holds what
 * the tasks share: path normalization, EXIF orientation correction, the audio merge and progress
 * events to JS.
 */
package com.dalrevex

import android.graphics.Bitmap
import android.graphics.Matrix
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import androidx.exifinterface.media.ExifInterface
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.io.File
import java.nio.ByteBuffer
import java.util.UUID

class DalreVexModule(
    internal val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String = "VideoEncoder"

    @ReactMethod
    fun createImagePreview(params: ReadableMap, promise: Promise) = CreateImagePreviewTask(params, this, promise).run()

    @ReactMethod
    fun getNormalizedSize(params: ReadableMap, promise: Promise) = GetNormalizedSizeTask(params, this, promise).run()

    @ReactMethod
    fun mergeAudio(params: ReadableMap, promise: Promise) = MergeAudioTask(params, this, promise).run()

    internal fun normalizeFilePath(path: String): String = path.removePrefix("file://")

    /**
     * Returns a new bitmap turned or mirrored as the file's EXIF orientation says, or the same
     * bitmap when the tag asks for nothing.
     */
    internal fun normalizeImageOrientation(path: String, bitmap: Bitmap): Bitmap {
        val matrix = Matrix()
        when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> matrix.postScale(-1f, 1f)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> matrix.postScale(1f, -1f)
            ExifInterface.ORIENTATION_TRANSPOSE -> matrix.apply { postRotate(90f); postScale(-1f, 1f) }
            ExifInterface.ORIENTATION_TRANSVERSE -> matrix.apply { postRotate(270f); postScale(-1f, 1f) }
            else -> return bitmap
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Writes an MP4 holding the video file's video track and the audio file's audio track read from
     * audioStartUs on, laid from the start of the video and cut at the video's duration. A null
     * outputPath writes a new file in the cache. Returns the output path.
     */
    internal fun mergeAudio(videoPath: String, audioPath: String, outputPath: String?, audioStartUs: Long): String {
        val output = outputPath ?: File(reactContext.cacheDir, "merged-${UUID.randomUUID()}.mp4").absolutePath
        val videoExtractor = MediaExtractor().apply { setDataSource(videoPath) }
        val audioExtractor = MediaExtractor().apply { setDataSource(audioPath) }
        val muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            val videoTrack = selectTrack(videoExtractor, "video/")
            val audioTrack = selectTrack(audioExtractor, "audio/")
            val videoFormat = videoExtractor.getTrackFormat(videoTrack)
            val audioFormat = audioExtractor.getTrackFormat(audioTrack)
            val videoDurationUs = videoFormat.getLong(MediaFormat.KEY_DURATION)
            val muxerVideoTrack = muxer.addTrack(videoFormat)
            val muxerAudioTrack = muxer.addTrack(audioFormat)
            muxer.start()

            copySamples(videoExtractor, videoFormat, muxer, muxerVideoTrack, 0L, Long.MAX_VALUE)
            audioExtractor.seekTo(audioStartUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
            copySamples(audioExtractor, audioFormat, muxer, muxerAudioTrack, audioStartUs, videoDurationUs)
            muxer.stop()
        } finally {
            muxer.release()
            videoExtractor.release()
            audioExtractor.release()
        }
        return output
    }

    internal fun sendProgressEvent(progress: Double) {
        val event = Arguments.createMap().apply { putDouble("progress", progress) }
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit("VideoEncoderProgress", event)
    }

    private fun selectTrack(extractor: MediaExtractor, mimePrefix: String): Int {
        for (index in 0 until extractor.trackCount) {
            if (extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
                extractor.selectTrack(index)
                return index
            }
        }
        throw IllegalArgumentException("No $mimePrefix track found")
    }

    /**
     * Copies the samples stamped from startUs on, each moved back by startUs, and stops at endUs
     * after the start.
     */
    private fun copySamples(
        extractor: MediaExtractor,
        format: MediaFormat,
        muxer: MediaMuxer,
        track: Int,
        startUs: Long,
        endUs: Long,
    ) {
        val capacity = if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 1 shl 20
        val buffer = ByteBuffer.allocate(capacity)
        val info = MediaCodec.BufferInfo()
        while (true) {
            buffer.clear()
            val size = extractor.readSampleData(buffer, 0)
            if (size < 0) break
            val timeUs = extractor.sampleTime - startUs
            if (timeUs >= endUs) break
            if (timeUs >= 0) {
                info.set(0, size, timeUs, extractor.sampleFlags)
                muxer.writeSampleData(track, buffer, info)
            }
            extractor.advance()
        }
    }
}
