/*
 * Exposes a React Native native module that reads camera EXIF metadata for an image identifier and
 * resolves a JavaScript promise with a flat map. readMetadata checks the identifier and gets an
 * ExifInterface from createExifInterface. It then copies selected tags through copyAttribute,
 * picks ISO with firstNonEmpty, falls back between dimension tags and adds coordinates from
 * getLatLong. Absent or empty tags are left out of the map, so every key is optional to callers.
 * Every path ends in exactly one resolve or reject.
 */
package com.welberel.app;

import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.exifinterface.media.ExifInterface;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ExifReaderModule extends ReactContextBaseJavaModule {

    /**
     * Kept so createExifInterface can reach the content resolver for content and file URIs.
     */
    private final ReactApplicationContext reactContext;

    public ExifReaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "ExifReader";
    }

    @ReactMethod
    public void readMetadata(String assetId, Promise promise) {
        // Null and empty identifiers are both rejected here, before any URI parsing.
        if (TextUtils.isEmpty(assetId)) {
            promise.reject("invalid_identifier", "A valid local identifier is required to read EXIF metadata.");
            return;
        }

        ExifInterface exif;
        try {
            exif = createExifInterface(assetId);
        } catch (IOException e) {
            // An IOException from opening the stream or parsing the image becomes a metadata_error
            // rejection.
            promise.reject("metadata_error", e);
            return;
        }

        // Null means the identifier was neither a readable content or file URI nor an existing
        // path.
        if (exif == null) {
            promise.reject("metadata_unavailable", "Failed to read EXIF metadata from the provided identifier.");
            return;
        }

        WritableMap result = Arguments.createMap();
        copyAttribute(exif, result, ExifInterface.TAG_MAKE, "Make");
        copyAttribute(exif, result, ExifInterface.TAG_MODEL, "Model");
        copyAttribute(exif, result, ExifInterface.TAG_LENS_MODEL, "LensModel");
        copyAttribute(exif, result, ExifInterface.TAG_F_NUMBER, "FNumber");
        copyAttribute(exif, result, ExifInterface.TAG_EXPOSURE_TIME, "ExposureTime");

        // The ISO speed ratings tag wins over photographic sensitivity, and the chosen value is
        // stored under two keys.
        String iso = firstNonEmpty(
            exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS),
            exif.getAttribute(ExifInterface.TAG_PHOTOGRAPHIC_SENSITIVITY)
        );
        if (iso != null && !iso.isEmpty()) {
            result.putString("ISO", iso);
            result.putString("ISOSpeedRatings", iso);
        }

        copyAttribute(exif, result, ExifInterface.TAG_FOCAL_LENGTH, "FocalLength");
        copyAttribute(exif, result, ExifInterface.TAG_DATETIME_ORIGINAL, "DateTimeOriginal");
        copyAttribute(exif, result, ExifInterface.TAG_DATETIME, "DateTime");
        copyAttribute(exif, result, ExifInterface.TAG_ORIENTATION, "Orientation");
        copyAttribute(exif, result, ExifInterface.TAG_WHITE_BALANCE, "WhiteBalance");

        // The -1 default makes a missing or zero width fall back to the pixel X dimension; for
        // example, width 0 with pixel X 4032 yields 4032, and if both are missing no width key is
        // written.
        int width = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH, -1);
        if (width <= 0) {
            width = exif.getAttributeInt(ExifInterface.TAG_PIXEL_X_DIMENSION, -1);
        }
        if (width > 0) {
            result.putInt("width", width);
        }

        int height = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH, -1);
        if (height <= 0) {
            height = exif.getAttributeInt(ExifInterface.TAG_PIXEL_Y_DIMENSION, -1);
        }
        if (height > 0) {
            result.putInt("height", height);
        }

        // Coordinates are added only when getLatLong succeeds, so latitude and longitude appear
        // together or not at all.
        double[] latLong = getLatLong(exif);
        if (latLong != null) {
            result.putDouble("GPSLatitude", latLong[0]);
            result.putDouble("GPSLongitude", latLong[1]);
        }

        // Altitude is passed on as the tag's string form, not converted to a number.
        String altitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
        if (altitude != null && !altitude.isEmpty()) {
            result.putString("GPSAltitude", altitude);
        }

        promise.resolve(result);
    }

    @Nullable
    private ExifInterface createExifInterface(String identifier) throws IOException {
        Uri uri = Uri.parse(identifier);
        if (uri != null) {
            String scheme = uri.getScheme();
            // Only content and file schemes use the content resolver, and try-with-resources
            // closes the stream once the constructor has read it.
            if ("content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)) {
                try (InputStream stream = reactContext.getContentResolver().openInputStream(uri)) {
                    // A null stream falls through to the plain-path attempt below.
                    if (stream != null) {
                        return new ExifInterface(stream);
                    }
                }
            }
        }

        // Otherwise treat the identifier as a plain file path.
        File file = new File(identifier);
        // Identifiers without a scheme end up here as well.
        if (file.exists()) {
            return new ExifInterface(file.getAbsolutePath());
        }

        return null;
    }

    private void copyAttribute(ExifInterface exif, WritableMap map, String exifTag, String key) {
        String value = exif.getAttribute(exifTag);
        if (value != null && !value.isEmpty()) {
            map.putString(key, value);
        }
    }

    /**
     * Empty strings are skipped like null, and null is returned when no value qualifies.
     */
    private String firstNonEmpty(String... values) {
        for (String value : values) {
            if (value != null && !value.isEmpty()) {
                return value;
            }
        }
        return null;
    }

    @Nullable
    private double[] getLatLong(ExifInterface exif) {
        // getLatLong fills latitude then longitude and returns false when the GPS tags are
        // missing; the floats are widened to doubles for the map.
        float[] values = new float[2];
        if (exif.getLatLong(values)) {
            return new double[] { values[0], values[1] };
        }
        return null;
    }
}
