package com.welberel.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Map;

/** EXIF metadata read by plain path, file:// URI and content:// URI. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifReaderModuleTest {
    @Test
    public void readsTheTagsByPathFileUriAndContentUri() throws Exception {
        ExifReaderModule module = TestSupport.module("ExifReader");
        File photo = TestSupport.image("photo.jpg", 40, 30, Color.GRAY, ExifInterface.ORIENTATION_ROTATE_90);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Acme");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Snap 3");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "200");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,12/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        // Latitude 31° 12′ 0″ N is 31 + 12/60 = 31.2. Longitude 121° 30′ W is −(121 + 30/60) =
        // −121.5, because the W reference makes it negative.
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.saveAttributes();
        Uri content = Uri.parse("content://media/external/images/media/7");
        // A single stream is registered and can be read only once, so the content URI must stay
        // the last identifier the loop reads.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(content, new FileInputStream(photo));

        for (String identifier : Arrays.asList(photo.getPath(), "file://" + photo.getPath(), content.toString())) {
            TestPromise promise = new TestPromise();
            module.readMetadata(identifier, promise);
            Map<String, Object> metadata = TestSupport.map(promise.value());

            // The identifier is used as the assertion message, so a failure names which of the
            // three forms broke.
            assertEquals(identifier, "Acme", metadata.get("Make"));
            assertEquals("Snap 3", metadata.get("Model"));
            assertEquals("200", metadata.get("ISO"));
            // The same ISO value is expected under two keys.
            assertEquals("200", metadata.get("ISOSpeedRatings"));
            // Orientation comes back as the raw EXIF tag number in a string, and rotate-90 is 6.
            assertEquals("6", metadata.get("Orientation"));
            assertEquals(31.2, (Double) metadata.get("GPSLatitude"), 1e-4);
            assertEquals(-121.5, (Double) metadata.get("GPSLongitude"), 1e-4);
        }
    }

    @Test
    public void rejectsAnEmptyIdentifierAndAMissingFile() throws Exception {
        ExifReaderModule module = TestSupport.module("ExifReader");

        TestPromise empty = new TestPromise();
        module.readMetadata("", empty);
        TestPromise missing = new TestPromise();
        module.readMetadata("/no/such/photo.jpg", missing);

        // Only the code before the first colon is checked; the rest of the rejection text can be
        // anything.
        assertEquals("invalid_identifier", empty.rejection().split(":")[0]);
        assertEquals("metadata_unavailable", missing.rejection().split(":")[0]);
    }
}
