/*
 * Exposes a React Native module that saves a JPEG to the device gallery and stitches several
 * images into one JPEG, in a row or in a column. Each stitch call runs on a new thread. It loads
 * every image with loadImage, which applies the EXIF orientation through rotateImageIfRequired. It
 * then scales all images to a common edge length, shrinks the whole layout if the canvas would be
 * too large, and draws the images with gap strips onto a background. The result is written to the
 * cache directory. Every failure rejects the promise with code "error".
 */
package com.welberel.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class ImageStitcherModule extends ReactContextBaseJavaModule {
    private static final String TAG = "ImageStitcher";
    /**
     * Kept so that the content resolver and the cache directory can be reached from the background
     * threads the stitch methods start.
     */
    private final ReactApplicationContext reactContext;

    public ImageStitcherModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        // JavaScript looks up the module under this exact string, so renaming it breaks every JS
        // caller.
        return "ImageStitcherModule";
    }

    /**
     * Runs on the thread that invokes the bridge method, not on a new thread. It copies the file's
     * raw bytes into a new MediaStore image row and resolves {success: true, uri} with the content
     * URI of that row. The MIME type is always recorded as image/jpeg, whatever the file holds.
     */
    @ReactMethod
    public void saveToAlbum(String imagePath, Promise promise) {
        try {
            File imageFile = new File(imagePath);
            if (!imageFile.exists()) {
                promise.reject("error", "File not found");
                return;
            }

            // 使用 MediaStore 保存到相册
            android.content.ContentValues values = new android.content.ContentValues();
            values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
            values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // RELATIVE_PATH only exists from API 29 (Q). On older releases the entry gets the
            // default image location.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH,
                        android.os.Environment.DIRECTORY_PICTURES);
            }

            // insert returns null when the row cannot be created; that case is rejected below
            // instead of opening a stream.
            Uri uri = reactContext.getContentResolver().insert(
                    android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                // Copies the file in 8 KB chunks until read returns -1. An exception here goes to
                // the catch below, which rejects the promise.
                java.io.OutputStream os = reactContext.getContentResolver().openOutputStream(uri);
                java.io.FileInputStream fis = new java.io.FileInputStream(imageFile);
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    os.write(buffer, 0, len);
                }
                fis.close();
                os.close();

                WritableMap result = Arguments.createMap();
                result.putBoolean("success", true);
                result.putString("uri", uri.toString());
                promise.resolve(result);
            } else {
                promise.reject("error", "Failed to create media entry");
            }
        } catch (Exception e) {
            Log.e(TAG, "Save to album failed", e);
            promise.reject("error", e.getMessage());
        }
    }

    /**
     * 横向拼接图片
     */
    @ReactMethod
    public void stitchHorizontal(ReadableMap options, Promise promise) {
        // Stitches left to right. Every image is scaled to the height of the tallest loaded image,
        // and the canvas is surrounded by the four frame margins. It resolves {uri, width,
        // height}, where width and height are the final canvas size after any downscaling. The
        // work runs on a new thread so that decoding and encoding large bitmaps stay off the
        // bridge thread.
        new Thread(() -> {
            try {
                // images, gap and the four frame values are read without hasKey checks. Only
                // backgroundColor, dividerColor, quality and order have defaults. A failure while
                // reading them ends in the catch and rejects the promise.
                ReadableArray images = options.getArray("images");
                float gap = (float) options.getDouble("gap");
                float frameTop = (float) options.getDouble("frameTop");
                float frameBottom = (float) options.getDouble("frameBottom");
                float frameLeft = (float) options.getDouble("frameLeft");
                float frameRight = (float) options.getDouble("frameRight");
                String backgroundColor = options.hasKey("backgroundColor")
                        ? options.getString("backgroundColor")
                        : "#FFFFFF";
                String dividerColor = options.hasKey("dividerColor")
                        ? options.getString("dividerColor")
                        : null;
                // quality is a fraction from 0 to 1. It is later multiplied by 100 to get the JPEG
                // quality (0.95 gives 95).
                float quality = options.hasKey("quality")
                        ? (float) options.getDouble("quality")
                        : 0.95f;
                // Only "right-to-left" changes anything. Any other value, or no value, keeps the
                // input order.
                String order = options.hasKey("order")
                        ? options.getString("order")
                        : null;

                int bgColor = parseColor(backgroundColor);
                // 如果 dividerColor 未设置，使用 backgroundColor
                int lineColor = dividerColor != null ? parseColor(dividerColor) : bgColor;

                Log.d(TAG, "[横向] 间距: gap=" + gap + ", 颜色: backgroundColor=" + backgroundColor + ", dividerColor=" + dividerColor);

                java.util.List<Bitmap> bitmaps = new java.util.ArrayList<>();
                // Tracks the tallest successfully loaded bitmap. Every image is stretched or
                // shrunk to this height.
                float maxHeight = 0;

                // 加载所有图片
                for (int i = 0; i < images.size(); i++) {
                    ReadableMap img = images.getMap(i);
                    String uri = img.getString("uri");
                    Bitmap bitmap = loadImage(uri);
                    // Images that fail to load are skipped silently, so the output can contain
                    // fewer images than were requested.
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                        if (bitmap.getHeight() > maxHeight) {
                            maxHeight = bitmap.getHeight();
                        }
                    }
                }

                // Reached only when no image could be decoded at all.
                if (bitmaps.isEmpty()) {
                    promise.reject("error", "No images loaded");
                    return;
                }

                // 计算总宽度（各图按统一高度等比缩放后的宽度之和）
                float totalWidth = 0;
                java.util.List<Float> scaledWidths = new java.util.ArrayList<>();
                for (Bitmap b : bitmaps) {
                    // This keeps the aspect ratio. With maxHeight 1000, an 800x400 image gets
                    // scaled width 800 * (1000 / 400) = 2000.
                    float scaledWidth = b.getWidth() * (maxHeight / b.getHeight());
                    scaledWidths.add(scaledWidth);
                    totalWidth += scaledWidth;
                }

                // 计算实际画布尺寸
                float actualWidth = totalWidth + (bitmaps.size() - 1) * gap
                        + frameLeft + frameRight;
                // The width uses n - 1 gaps because gaps sit only between images. For example,
                // three images of scaled width 2000, gap 10 and frames 20 each give 6000 + 20 + 40
                // = 6060.
                float actualHeight = maxHeight + frameTop + frameBottom;

                // 检查并自动缩放超大尺寸
                float resultWidth = Math.round(actualWidth);
                float resultHeight = Math.round(actualHeight);
                float scale = 1.0f;

                // 尺寸限制（软限制）
                final float maxDimension = 16384f;  // 最大边长限制
                final float maxArea = 150_000_000f; // 最大面积限制

                // 如果尺寸超过限制，自动缩放
                if (resultWidth > maxDimension || resultHeight > maxDimension) {
                    // The longer side decides the scale. For a 40000 x 2000 canvas the scale is
                    // 16384 / 40000 = 0.4096, which gives 16384 x 819.
                    float scaleByDimension = Math.min(
                            maxDimension / resultWidth,
                            maxDimension / resultHeight
                    );
                    scale = Math.min(scale, scaleByDimension);
                }

                // The square root is used because area grows with the square of the scale. For
                // 12000 x 15000 (180M px) the scale is sqrt(150M / 180M) ≈ 0.9129, which gives
                // about 10954 x 13693. Taking the smaller of the two scales satisfies both limits.
                if (resultWidth * resultHeight > maxArea) {
                    float scaleByArea = (float) Math.sqrt(maxArea / (resultWidth * resultHeight));
                    scale = Math.min(scale, scaleByArea);
                }

                // 如果需要缩放
                if (scale < 1.0f) {
                    Log.d(TAG, "[ImageStitcher] 尺寸过大，自动缩放: " + scale);
                    resultWidth = Math.round(resultWidth * scale);
                    resultHeight = Math.round(resultHeight * scale);

                    // 等比缩放所有尺寸
                    maxHeight = Math.round(maxHeight * scale);
                    frameTop = Math.round(frameTop * scale);
                    frameBottom = Math.round(frameBottom * scale);
                    frameLeft = Math.round(frameLeft * scale);
                    frameRight = Math.round(frameRight * scale);
                    gap = Math.round(gap * scale);

                    // 重新计算各图片的缩放宽度
                    scaledWidths.clear();
                    for (Bitmap b : bitmaps) {
                        // Widths are recomputed from the rounded maxHeight rather than multiplied
                        // by the scale, so each image keeps its aspect ratio at the new height.
                        float imgScale = maxHeight / b.getHeight();
                        float scaledWidth = Math.round(b.getWidth() * imgScale);
                        scaledWidths.add(scaledWidth);
                    }
                }

                // 处理图片顺序
                if ("right-to-left".equals(order)) {
                    // Both lists are reversed together, and only after scaling, so that index i in
                    // scaledWidths still belongs to bitmap i.
                    java.util.Collections.reverse(bitmaps);
                    java.util.Collections.reverse(scaledWidths);
                }

                int width = Math.round(resultWidth);
                int height = Math.round(resultHeight);

                Log.d(TAG, "[横向] 画布: " + width + " x " + height + ", 间距: " + gap);

                // ARGB_8888 uses 4 bytes per pixel, so a canvas at the 150M pixel limit needs
                // about 600 MB.
                Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);

                // 背景
                canvas.drawColor(bgColor);

                // Drawing starts inside the left frame. The top frame is the fixed y offset for
                // every image.
                float currentX = frameLeft;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                // 绘制图片
                for (int i = 0; i < bitmaps.size(); i++) {
                    Bitmap b = bitmaps.get(i);
                    float scaledWidth = scaledWidths.get(i);

                    Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
                    // Each image is drawn whole (srcRect) into a slot maxHeight tall and
                    // scaledWidth wide. Float positions are rounded only here, so rounding errors
                    // do not add up across images.
                    Rect destRect = new Rect(
                            Math.round(currentX),
                            Math.round(frameTop),
                            Math.round(currentX + scaledWidth),
                            Math.round(frameTop + maxHeight)
                    );

                    canvas.drawBitmap(b, srcRect, destRect, paint);
                    currentX += scaledWidth;

                    // 绘制分隔线（除了最后一张图）
                    if (i < bitmaps.size() - 1 && gap > 0) {
                        // The strip between two images is filled with dividerColor, or with the
                        // background color when no divider color was given. It is drawn only when
                        // gap > 0 and never after the last image.
                        paint.setColor(lineColor);
                        canvas.drawRect(
                                currentX, frameTop,
                                currentX + gap, frameTop + maxHeight,
                                paint
                        );
                        paint.setStyle(Paint.Style.FILL);
                        // drawBitmap takes the paint's alpha, so the next image is drawn opaque.
                        paint.setAlpha(255);
                        currentX += gap;
                    }

                    // Each source bitmap is freed as soon as it has been drawn, which limits how
                    // much memory is held at its peak. The list entries must not be used after
                    // this loop.
                    b.recycle();
                }

                // 保存到临时文件
                File outputFile = new File(reactContext.getCacheDir(),
                        "stitch_" + java.util.UUID.randomUUID() + ".jpg");
                // The file goes into the app cache with a random UUID name, so concurrent stitches
                // never write to the same file.
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    result.compress(Bitmap.CompressFormat.JPEG, Math.round(quality * 100), fos);
                    fos.flush();
                } finally {
                    fos.close();
                    result.recycle();
                }

                WritableMap map = Arguments.createMap();
                map.putString("uri", outputFile.getAbsolutePath());
                map.putInt("width", width);
                map.putInt("height", height);
                promise.resolve(map);

            } catch (Exception | OutOfMemoryError e) {
                // Any exception, such as a decode failure or an I/O failure, and running out of
                // memory are logged and turned into a rejection.
                Log.e(TAG, "Stitch failed", e);
                promise.reject("error", e.getMessage());
            }
        }).start();
    }

    /**
     * 纵向拼接图片
     */
    @ReactMethod
    public void stitchVertical(ReadableMap options, Promise promise) {
        // Mirrors stitchHorizontal along the other axis. Every image is scaled to the widest
        // loaded width, stacked top to bottom, and separated by gap strips. This method has no
        // order option, so images are always stacked in input order.
        new Thread(() -> {
            try {
                ReadableArray images = options.getArray("images");
                float gap = (float) options.getDouble("gap");
                float frameTop = (float) options.getDouble("frameTop");
                float frameBottom = (float) options.getDouble("frameBottom");
                float frameLeft = (float) options.getDouble("frameLeft");
                float frameRight = (float) options.getDouble("frameRight");
                String backgroundColor = options.hasKey("backgroundColor")
                        ? options.getString("backgroundColor")
                        : "#FFFFFF";
                String dividerColor = options.hasKey("dividerColor")
                        ? options.getString("dividerColor")
                        : null;
                float quality = options.hasKey("quality")
                        ? (float) options.getDouble("quality")
                        : 0.95f;

                int bgColor = parseColor(backgroundColor);
                // 如果 dividerColor 未设置，使用 backgroundColor
                int lineColor = dividerColor != null ? parseColor(dividerColor) : bgColor;

                Log.d(TAG, "[纵向] 间距: gap=" + gap + ", 颜色: backgroundColor=" + backgroundColor + ", dividerColor=" + dividerColor);

                java.util.List<Bitmap> bitmaps = new java.util.ArrayList<>();
                // Tracks the widest loaded bitmap. Every image is scaled to this width.
                float maxWidth = 0;

                // 加载所有图片
                for (int i = 0; i < images.size(); i++) {
                    ReadableMap img = images.getMap(i);
                    String uri = img.getString("uri");
                    Bitmap bitmap = loadImage(uri);
                    if (bitmap != null) {
                        bitmaps.add(bitmap);
                        if (bitmap.getWidth() > maxWidth) {
                            maxWidth = bitmap.getWidth();
                        }
                    }
                }

                if (bitmaps.isEmpty()) {
                    promise.reject("error", "No images loaded");
                    return;
                }

                // 计算总高度（各图按统一宽度等比缩放后的高度之和）
                float totalHeight = 0;
                java.util.List<Float> scaledHeights = new java.util.ArrayList<>();
                for (Bitmap b : bitmaps) {
                    // For example, with maxWidth 1000, a 500x800 image gets scaled height 800 *
                    // (1000 / 500) = 1600.
                    float scaledHeight = b.getHeight() * (maxWidth / b.getWidth());
                    scaledHeights.add(scaledHeight);
                    totalHeight += scaledHeight;
                }

                // 计算实际画布尺寸
                float actualWidth = maxWidth + frameLeft + frameRight;
                // The gap is counted n - 1 times, between images only, just as the widths are
                // counted in the horizontal case.
                float actualHeight = totalHeight + (bitmaps.size() - 1) * gap
                        + frameTop + frameBottom;

                // 检查并自动缩放超大尺寸
                float resultWidth = Math.round(actualWidth);
                float resultHeight = Math.round(actualHeight);
                float scale = 1.0f;

                // 尺寸限制（软限制）
                final float maxDimension = 16384f;  // 最大边长限制
                final float maxArea = 150_000_000f; // 最大面积限制

                // 如果尺寸超过限制，自动缩放
                if (resultWidth > maxDimension || resultHeight > maxDimension) {
                    float scaleByDimension = Math.min(
                            maxDimension / resultWidth,
                            maxDimension / resultHeight
                    );
                    scale = Math.min(scale, scaleByDimension);
                }

                if (resultWidth * resultHeight > maxArea) {
                    float scaleByArea = (float) Math.sqrt(maxArea / (resultWidth * resultHeight));
                    scale = Math.min(scale, scaleByArea);
                }

                // 如果需要缩放
                if (scale < 1.0f) {
                    Log.d(TAG, "[ImageStitcher] 尺寸过大，自动缩放: " + scale);
                    resultWidth = Math.round(resultWidth * scale);
                    resultHeight = Math.round(resultHeight * scale);

                    // 等比缩放所有尺寸
                    maxWidth = Math.round(maxWidth * scale);
                    frameTop = Math.round(frameTop * scale);
                    frameBottom = Math.round(frameBottom * scale);
                    frameLeft = Math.round(frameLeft * scale);
                    frameRight = Math.round(frameRight * scale);
                    gap = Math.round(gap * scale);

                    // 重新计算各图片的缩放高度
                    scaledHeights.clear();
                    for (Bitmap b : bitmaps) {
                        float imgScale = maxWidth / b.getWidth();
                        float scaledHeight = Math.round(b.getHeight() * imgScale);
                        scaledHeights.add(scaledHeight);
                    }
                }

                int width = Math.round(resultWidth);
                int height = Math.round(resultHeight);

                Log.d(TAG, "[纵向] 画布: " + width + " x " + height + ", 间距: " + gap);

                Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);

                // 背景
                canvas.drawColor(bgColor);

                // Drawing starts below the top frame. The left frame is the fixed x offset for
                // every image.
                float currentY = frameTop;
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

                // 绘制图片
                for (int i = 0; i < bitmaps.size(); i++) {
                    Bitmap b = bitmaps.get(i);
                    float scaledHeight = scaledHeights.get(i);

                    Rect srcRect = new Rect(0, 0, b.getWidth(), b.getHeight());
                    // Each image fills a slot maxWidth wide and scaledHeight tall, inset by
                    // frameLeft.
                    Rect destRect = new Rect(
                            Math.round(frameLeft),
                            Math.round(currentY),
                            Math.round(frameLeft + maxWidth),
                            Math.round(currentY + scaledHeight)
                    );

                    canvas.drawBitmap(b, srcRect, destRect, paint);
                    currentY += scaledHeight;

                    // 绘制分隔线（除了最后一张图）
                    if (i < bitmaps.size() - 1 && gap > 0) {
                        // The horizontal strip under each image, except the last, spans only the
                        // image column and not the side frames.
                        paint.setColor(lineColor);
                        canvas.drawRect(
                                frameLeft, currentY,
                                frameLeft + maxWidth, currentY + gap,
                                paint
                        );
                        paint.setStyle(Paint.Style.FILL);
                        // drawBitmap takes the paint's alpha, so the next image is drawn opaque.
                        paint.setAlpha(255);
                        currentY += gap;
                    }

                    // The source bitmap is freed right after it is drawn, just as in the
                    // horizontal stitch.
                    b.recycle();
                }

                // 保存到临时文件
                File outputFile = new File(reactContext.getCacheDir(),
                        "stitch_" + java.util.UUID.randomUUID() + ".jpg");
                FileOutputStream fos = new FileOutputStream(outputFile);
                try {
                    result.compress(Bitmap.CompressFormat.JPEG, Math.round(quality * 100), fos);
                    fos.flush();
                } finally {
                    fos.close();
                    result.recycle();
                }

                WritableMap map = Arguments.createMap();
                map.putString("uri", outputFile.getAbsolutePath());
                map.putInt("width", width);
                map.putInt("height", height);
                promise.resolve(map);

            } catch (Exception | OutOfMemoryError e) {
                Log.e(TAG, "Stitch failed", e);
                promise.reject("error", e.getMessage());
            }
        }).start();
    }

    /**
     * 加载图片，支持图库图片
     */
    private Bitmap loadImage(String uri) {
        InputStream input = null;
        String path = uri;
        try {
            // 移除 file:// 前缀
            if (path.startsWith("file://")) {
                path = path.substring(7);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap bitmap = null;

            if (path.startsWith("content://")) {
                // 图库图片
                Uri imageUri = Uri.parse(path);
                // Content URIs have to go through the content resolver because they have no file
                // system path.
                input = reactContext.getContentResolver().openInputStream(imageUri);
                bitmap = BitmapFactory.decodeStream(input, null, options);
            } else {
                // 本地文件图片
                File file = new File(path);
                if (file.exists()) {
                    // decodeFile is only attempted when the file exists, so a missing file returns
                    // null without an exception.
                    bitmap = BitmapFactory.decodeFile(path, options);
                }
            }

            // 根据 EXIF 信息旋转图片
            if (bitmap != null) {
                bitmap = rotateImageIfRequired(bitmap, uri);
            }

            return bitmap;
        } catch (Exception e) {
            Log.e(TAG, "Failed to load image: " + path, e);
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to close input stream", e);
                }
            }
        }
    }

    /**
     * 根据 EXIF 信息旋转图片
     */
    private Bitmap rotateImageIfRequired(Bitmap bitmap, String uri) {
        // Reads the EXIF orientation tag and returns a rotated or mirrored copy. When the tag is
        // absent or unhandled, or the EXIF data cannot be read, the input bitmap is returned
        // unchanged. Rotating by 90 or 270 swaps width and height, and the stitch layout is
        // computed from these corrected sizes.
        try {
            androidx.exifinterface.media.ExifInterface exif;
            if (uri.startsWith("content://")) {
                // 图库图片
                Uri imageUri = Uri.parse(uri);
                // A second stream is opened because the one used for decoding has already been
                // read to the end.
                InputStream input = reactContext.getContentResolver().openInputStream(imageUri);
                exif = new androidx.exifinterface.media.ExifInterface(input);
                input.close();
            } else {
                // 本地文件
                if (uri.startsWith("file://")) {
                    uri = uri.substring(7);
                }
                exif = new androidx.exifinterface.media.ExifInterface(uri);
            }

            // A missing tag reads as ORIENTATION_NORMAL, which falls through to the default case.
            int orientation = exif.getAttributeInt(
                    androidx.exifinterface.media.ExifInterface.TAG_ORIENTATION,
                    androidx.exifinterface.media.ExifInterface.ORIENTATION_NORMAL
            );

            switch (orientation) {
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_90:
                    return rotateImage(bitmap, 90);
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_180:
                    return rotateImage(bitmap, 180);
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_ROTATE_270:
                    return rotateImage(bitmap, 270);
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    return flipImage(bitmap, true, false);
                case androidx.exifinterface.media.ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    return flipImage(bitmap, false, true);
                default:
                    // Orientation values not listed above, such as transpose and transverse, leave
                    // the bitmap as decoded.
                    return bitmap;
            }
        } catch (Exception e) {
            // The failure is only logged, because a bitmap without orientation data is still
            // usable.
            Log.w(TAG, "Could not get EXIF orientation: " + uri, e);
        }

        return bitmap;
    }

    /**
     * Builds a rotated copy with filtering turned on. The source is recycled only when
     * createBitmap returned a new object, because it can return the source itself, and recycling
     * that would destroy the result.
     */
    private Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Bitmap rotated = Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), matrix, true);
        if (rotated != source) {
            source.recycle();
        }
        return rotated;
    }

    private Bitmap flipImage(Bitmap source, boolean horizontal, boolean vertical) {
        Matrix matrix = new Matrix();
        // A scale of -1 on an axis mirrors it. Only one axis is mirrored per call here.
        matrix.preScale(horizontal ? -1 : 1, vertical ? -1 : 1);
        Bitmap flipped = Bitmap.createBitmap(source, 0, 0,
                source.getWidth(), source.getHeight(), matrix, true);
        if (flipped != source) {
            source.recycle();
        }
        return flipped;
    }

    /**
     * Returns white for null, empty or unparsable input, so a bad color never fails a stitch.
     * Valid inputs follow Color.parseColor, for example "#RRGGBB", "#AARRGGBB" or a named color.
     */
    private int parseColor(String colorString) {
        if (colorString == null || colorString.isEmpty()) {
            return Color.WHITE;
        }
        try {
            return Color.parseColor(colorString);
        } catch (Exception e) {
            return Color.WHITE;
        }
    }
}
