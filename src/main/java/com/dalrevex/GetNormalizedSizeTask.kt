/*
 * Reports an image's size before and after the module's orientation correction, without writing
 * any file. It decodes the whole image, passes it to normalizeImageOrientation and compares the
 * dimensions; both bitmaps are freed in nested finally blocks after the promise settles, and any
 * error rejects with GET_NORMALIZED_SIZE_ERROR.
 */
package com.dalrevex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReadableMap
import java.io.File

internal class GetNormalizedSizeTask(
    private val params: ReadableMap,
    private val module: DalreVexModule,
    private val promise: Promise,
) {
    fun run() {
        try {
            var imagePath = params.getString("imagePath") ?: throw RuntimeException("Missing imagePath")
            if (imagePath.startsWith("file://")) imagePath = imagePath.substring(7)

            if (!File(imagePath).exists()) throw RuntimeException("Image file not found: $imagePath")

            // Decodes at full resolution, with no sampling.
            val originalBitmap = BitmapFactory.decodeFile(imagePath)
                ?: throw RuntimeException("Failed to decode image: $imagePath")

            try {
                val originalWidth = originalBitmap.width
                val originalHeight = originalBitmap.height
                val normalizedBitmap = module.normalizeImageOrientation(imagePath, originalBitmap)
                try {
                    val normalizedWidth = normalizedBitmap.width
                    val normalizedHeight = normalizedBitmap.height
                    // Any difference counts; a 4000x3000 image returned as 3000x4000 yields true.
                    val isRotated = normalizedWidth != originalWidth || normalizedHeight != originalHeight

                    val result = Arguments.createMap().apply {
                        putInt("width", normalizedWidth)
                        putInt("height", normalizedHeight)
                        putInt("originalWidth", originalWidth)
                        putInt("originalHeight", originalHeight)
                        putInt("orientation", 0)
                        putBoolean("isRotated", isRotated)
                    }

                    promise.resolve(result)
                } finally {
                    // Recycle the corrected bitmap only when it is a separate object; the outer
                    // finally frees the original.
                    if (normalizedBitmap !== originalBitmap) normalizedBitmap.recycle()
                }
            } finally {
                originalBitmap.recycle()
            }
        } catch (e: Throwable) {
            promise.reject("GET_NORMALIZED_SIZE_ERROR", e.message ?: "Unknown error", e)
        }
    }
}
