package com.welberel.app;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.facebook.react.bridge.ReadableMap;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;

/** Launches the app as JS reaches it, and makes the images the tests read. */
final class TestSupport {
    private TestSupport() {
    }

    static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The native module JS reaches under this name. */
    @SuppressWarnings("unchecked")
    static <T> T module(String name) {
        return (T) launch().getNativeModules().get(name);
    }

    /** An image of one colour in the cache, PNG or JPEG by its name, with an EXIF orientation when not 0. */
    static File image(String name, int width, int height, int color, int orientation) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(name.endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, output);
        }
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    static Map<String, Object> map(Object value) {
        return ((ReadableMap) value).toHashMap();
    }
}
