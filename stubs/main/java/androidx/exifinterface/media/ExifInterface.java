/*
 * Stand-in for AndroidX ExifInterface, which no registry here serves: it hands on to the
 * platform's android.media.ExifInterface, which reads the tags.
 */
package androidx.exifinterface.media;

import java.io.IOException;
import java.io.InputStream;

public class ExifInterface extends android.media.ExifInterface {
    /** Exif 2.3 tag names that the platform's tag table lacks; it reads them as absent. */
    public static final String TAG_LENS_MODEL = "LensModel";
    public static final String TAG_PHOTOGRAPHIC_SENSITIVITY = "PhotographicSensitivity";

    public ExifInterface(String filename) throws IOException {
        super(filename);
    }

    public ExifInterface(InputStream inputStream) throws IOException {
        super(inputStream);
    }
}
