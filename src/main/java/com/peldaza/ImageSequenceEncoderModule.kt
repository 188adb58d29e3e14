/*
 * Encodes a folder of PNG and JPEG images into an H.264 MP4 on an IO coroutine, then settles the
 * React Native promise with the output path or the error. encodeInternal sorts the frames and sets
 * up a surface-input encoder and a muxer. It then draws, stamps and submits each frame through
 * InputSurface and drains the encoder. drainEncoder shares trackIndex, muxerStarted and bufferInfo
 * with that loop, and the muxer starts only once the encoder reports its output format.
 */
package com.peldaza

import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.media.MediaMuxer
import android.os.Build
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import rendering.InputSurface
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class ImageSequenceEncoderModule(
  private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return "ImageSequenceEncoder"
  }

  @ReactMethod
  fun encode(options: ReadableMap, promise: Promise): Job =
    CoroutineScope(Dispatchers.IO).launch {
      try {
        val params = Params(options)
        encodeInternal(params)
        promise.resolve(params.output)
      } catch (t: Throwable) {
        promise.reject("ENCODER_ERROR", t)
      }
    }

  private fun encodeInternal(params: Params) {
    val outputFile = File(params.output)
    outputFile.delete()

    val inputDir = File(params.folder)
    // listFiles is null when folder is not a readable directory, which leaves the list empty and
    // trips the require below.
    val frames =
      inputDir
        .listFiles()
        ?.filter {
          val extension = it.extension.lowercase()
          extension == "png" || extension == "jpg" || extension == "jpeg"
        }
        ?.sortedWith(FrameComparator())
        .orEmpty()

    require(frames.isNotEmpty()) { "No image frames found in ${params.folder}" }

    val format = MediaFormat.createVideoFormat("video/avc", params.width, params.height)
    // API 30 and below get Baseline profile at level 3.1, and newer devices get High at level 4.
    val useOldPath = Build.VERSION.SDK_INT <= Build.VERSION_CODES.R

    format.setInteger(
        MediaFormat.KEY_COLOR_FORMAT,
        MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
    )
    format.setInteger(MediaFormat.KEY_BIT_RATE, params.bitrate)
    format.setInteger(MediaFormat.KEY_FRAME_RATE, params.fps)
    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
    format.setInteger(
        MediaFormat.KEY_PROFILE,
        if (useOldPath) {
          MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline
        } else {
          MediaCodecInfo.CodecProfileLevel.AVCProfileHigh
        }
    )
    format.setInteger(
        MediaFormat.KEY_LEVEL,
        if (useOldPath) {
          MediaCodecInfo.CodecProfileLevel.AVCLevel31
        } else {
          MediaCodecInfo.CodecProfileLevel.AVCLevel4
        }
    )

    val encoder = MediaCodec.createEncoderByType("video/avc")
    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    // Must be created between configure and start; frames reach the encoder only by rendering into
    // this surface.
    val inputSurface = encoder.createInputSurface()
    encoder.start()

    val muxer = try {
      MediaMuxer(params.output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    } catch (error: Exception) {
      // The started encoder and its input surface are released before the error goes on.
      inputSurface.release()
      encoder.stop()
      encoder.release()
      throw error
    }
    var trackIndex = -1
    var muxerStarted = false
    val bufferInfo = MediaCodec.BufferInfo()

    // Writes all pending encoder output to the muxer; at end of stream, waits until the final buffer arrives.
    fun drainEncoder(endOfStream: Boolean) {
      if (endOfStream) {
        encoder.signalEndOfInputStream()
      }

      var retries = 0
      while (true) {
        // The timeout is in microseconds: 0 polls once between frames, and 10,000 waits up to 10
        // ms per try at end of stream.
        val outputIndex = encoder.dequeueOutputBuffer(bufferInfo, if (endOfStream) 10_000L else 0L)
        when {
          outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
            if (!endOfStream) {
              break
            }
            // Up to 500 empty 10 ms waits, roughly five seconds without output, are allowed before
            // giving up; each delivered buffer resets the count.
            retries++
            check(retries < 500) { "Timed out while finishing video encoder" }
          }
          outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
            check(!muxerStarted) { "Video encoder format changed twice" }
            // A track can only be added once the format is known, so the muxer starts here rather
            // than at construction.
            trackIndex = muxer.addTrack(encoder.outputFormat)
            muxer.start()
            muxerStarted = true
          }
          outputIndex >= 0 -> {
            val buffer = encoder.getOutputBuffer(outputIndex)
              ?: throw RuntimeException("Video encoder returned an empty output buffer")
            if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
              // Codec config data is already carried by the track format given to addTrack, so it
              // is not written as a sample.
              bufferInfo.size = 0
            }
            if (bufferInfo.size > 0) {
              check(muxerStarted) { "Video muxer has not started" }
              buffer.position(bufferInfo.offset)
              buffer.limit(bufferInfo.offset + bufferInfo.size)
              muxer.writeSampleData(trackIndex, buffer, bufferInfo)
            }
            val end = (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0
            encoder.releaseOutputBuffer(outputIndex, false)
            if (end) {
              break
            }
            retries = 0
          }
        }
      }
    }

    val inputSurfaceWrapper = InputSurface(inputSurface, params.width, params.height)
    // Whole microseconds per frame, truncated: 30 fps gives 33,333.
    val frameDurationUs = 1_000_000L / params.fps.toLong()

    try {
      for ((index, frame) in frames.withIndex()) {
        val bitmap = BitmapFactory.decodeFile(frame.path)
          ?: throw RuntimeException("Failed to load frame: ${frame.path}")
        try {
          // Frame times advance by frameDurationUs in nanoseconds: at 30 fps, frame 3 is stamped 3
          // × 33,333 × 1,000 = 99,999,000 ns.
          inputSurfaceWrapper.drawBitmap(bitmap)
          // presentation time in nanoseconds
          inputSurfaceWrapper.setPresentationTime(index * frameDurationUs * 1_000L)
          check(inputSurfaceWrapper.swapBuffers()) { "Failed to submit frame ${frame.name}" }
        } finally {
          // Recycled even when drawing or submitting fails, so each decoded bitmap's memory is
          // freed before the next frame loads.
          bitmap.recycle()
        }
        // Polling after each frame keeps encoder output buffers from filling while input is still
        // being submitted.
        drainEncoder(false)
      }

      drainEncoder(true)
      check(muxerStarted) { "Video muxer did not receive an output format" }
    } finally {
      inputSurfaceWrapper.release()
      encoder.stop()
      encoder.release()
      // Stopping a muxer that never started throws, which would hide the original error.
      if (muxerStarted) {
        muxer.stop()
      }
      muxer.release()
    }
  }

  private data class Params(
      val folder: String,
      val fps: Int,
      val width: Int,
      val height: Int,
      val bitrate: Int,
      val output: String
  ) {
    /**
     * folder and output must be present; bitrate defaults to 3,000,000 and is raised to at least
     * 1,000,000, so 500,000 becomes 1,000,000.
     */
    constructor(map: ReadableMap) : this(
        map.getString("folder")!!,
        map.getInt("fps"),
        map.getInt("width"),
        map.getInt("height"),
        if (map.hasKey("bitrate")) maxOf(1_000_000, map.getInt("bitrate")) else 3_000_000,
        map.getString("output")!!
    )
  }
}
