/*
 * Builds a downscaled, orientation-corrected copy of an image file, writes it to the app cache and
 * resolves the promise with its file URI and size. It first reads only the image bounds, picks a
 * power-of-two sample size, decodes, lets the module correct orientation, then scales the longer
 * edge down to the limit exactly. The local bitmap variable always follows whichever bitmap is
 * current, so the finally block can recycle it; every failure rejects the promise with
 * CREATE_IMAGE_PREVIEW_ERROR.
 */
package com.dalrevex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max

internal class CreateImagePreviewTask(
    private val params: ReadableMap,
    private val module: DalreVexModule,
    private val promise: Promise,
) {
    fun run() {
        // Holds the latest live bitmap so it is recycled on both success and failure.
        var bitmap: Bitmap? = null
        try {
            val inputPath = params.getString("imagePath") ?: throw RuntimeException("Missing imagePath")
            val normalizedPath = module.normalizeFilePath(inputPath)
            if (!File(normalizedPath).exists()) throw RuntimeException("Image file not found: $normalizedPath")

            val maxPixelSize = if (params.hasKey("maxPixelSize") && !params.isNull("maxPixelSize")) {
                // Caller values below 256 are raised to 256, and a fractional value is truncated.
                params.getDouble("maxPixelSize").toInt().coerceAtLeast(256)
            } else {
                2048
            }

            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // A bounds-only decode returns no pixels but fills outWidth and outHeight; a
            // non-positive size means the file could not be read as an image.
            BitmapFactory.decodeFile(normalizedPath, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                throw RuntimeException("Failed to read image dimensions")
            }

            // Largest power-of-two sample size that keeps the longer edge at or above maxPixelSize
            var sampleSize = 1
            // Example: an 8000x6000 image with a limit of 2048 stops at sample size 2, since
            // 8000/4 = 2000 is below the limit, so about 4000x3000 is decoded.
            while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxPixelSize) {
                sampleSize *= 2
            }

            val options = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
                inPreferredConfig = Bitmap.Config.ARGB_8888
            }
            var decoded = BitmapFactory.decodeFile(normalizedPath, options)
                ?: throw RuntimeException("Failed to decode image preview")
            bitmap = decoded

            val normalized = module.normalizeImageOrientation(normalizedPath, decoded)
            // Recycle the decoded bitmap only when the module returned a new one, never the bitmap
            // still in use.
            if (normalized !== decoded) {
                decoded.recycle()
                decoded = normalized
                bitmap = decoded
            }

            val prepared = decoded
            val largestEdge = max(prepared.width, prepared.height)
            if (largestEdge > maxPixelSize) {
                // Continuing the example, scale = 2048/4000 = 0.512 gives 2048x1536; max(1, ...)
                // keeps very thin images from reaching zero width or height.
                val scale = maxPixelSize.toFloat() / largestEdge.toFloat()
                val targetWidth = max(1, (prepared.width * scale).toInt())
                val targetHeight = max(1, (prepared.height * scale).toInt())
                val scaled = Bitmap.createScaledBitmap(prepared, targetWidth, targetHeight, true)
                // createScaledBitmap can return the source itself when the size is unchanged, so
                // the source is freed only for a distinct result.
                if (scaled !== prepared) {
                    prepared.recycle()
                    decoded = scaled
                    bitmap = decoded
                }
            }
            val output = decoded

            val previewDir = File(module.reactContext.cacheDir, "calligraphy-motion")
            if (!previewDir.exists() && !previewDir.mkdirs()) {
                throw RuntimeException("Failed to create image preview directory")
            }

            val hasAlpha = output.hasAlpha()
            // Images with alpha stay PNG so transparency survives; others use JPEG at quality 92,
            // a value PNG ignores.
            val extension = if (hasAlpha) "png" else "jpg"
            // Timestamp plus a random UUID keeps names unique across repeated calls.
            val previewFile = File(previewDir, "preview-${System.currentTimeMillis()}-${UUID.randomUUID()}.$extension")
            FileOutputStream(previewFile).use { outputStream ->
                val success = output.compress(
                    if (hasAlpha) Bitmap.CompressFormat.PNG else Bitmap.CompressFormat.JPEG,
                    92,
                    outputStream
                )
                if (!success) throw RuntimeException("Failed to encode image preview")
            }

            val result = Arguments.createMap().apply {
                putString("uri", "file://${previewFile.absolutePath}")
                putInt("width", output.width)
                putInt("height", output.height)
            }
            promise.resolve(result)
        } catch (e: Throwable) {
            Log.e("VideoEncoder", "[图片预览] 生成失败: ${e.message}", e)
            promise.reject("CREATE_IMAGE_PREVIEW_ERROR", e.message ?: "Unknown error", e)
        } finally {
            bitmap?.let { if (!it.isRecycled) it.recycle() }
        }
    }
}
