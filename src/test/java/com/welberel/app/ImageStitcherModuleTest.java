/*
 * Drives ImageStitcherModule through its promise API on a Robolectric app with native graphics, so
 * bitmaps are really decoded, drawn and compressed. saveToAlbum is checked against the insert that
 * the shadow ContentResolver records and against the bytes read back from the returned row.
 * stitchHorizontal and stitchVertical are checked through the helper stitch, which compares the
 * reported size with the decoded saved JPEG, and then by sampling pixels at known positions of the
 * layout. Colours are compared with a tolerance because JPEG compression shifts them.
 */
package com.welberel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Saving to the gallery and stitching in a row and in a column. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageStitcherModuleTest {
    /** The half-transparent magenta divider over the yellow background. */
    private static final int DIVIDER = Color.rgb(255, 128, 128);
    /**
     * Matches the "#FFFF00" backgroundColor that options passes.
     */
    private static final int BACKGROUND = Color.YELLOW;

    @Test
    public void saveToAlbumCopiesTheFileIntoAMediaStoreRow() throws Exception {
        ImageStitcherModule module = TestSupport.module("ImageStitcherModule");
        File photo = TestSupport.image("album.jpg", 20, 20, Color.RED, 0);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

        TestPromise promise = new TestPromise();
        // The promise resolves with a map that holds "success" and the "uri" of the new gallery
        // row.
        module.saveToAlbum(photo.getPath(), promise);
        Map<String, Object> result = TestSupport.map(promise.value());

        assertEquals(true, result.get("success"));
        Uri row = Uri.parse((String) result.get("uri"));
        // The row must be a child of the external images collection, not a file path.
        assertTrue(row.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/"));
        try (InputStream gallery = resolver.openInputStream(row)) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), gallery.readAllBytes());
        }
        // The first insert the resolver saw must name the row after the source file.
        ContentValues values = shadowOf(resolver).getInsertStatements().get(0).getContentValues();
        assertEquals("album.jpg", values.getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        TestPromise missing = new TestPromise();
        // A path that does not exist is rejected with the code "error".
        module.saveToAlbum("/no/such/album.jpg", missing);
        assertEquals("error: File not found", missing.rejection());
    }

    @Test
    public void stitchHorizontalLaysTheImagesRightToLeftWithGapsAndFrames() throws Exception {
        ImageStitcherModule module = TestSupport.module("ImageStitcherModule");
        // 40x20, 40x20 once turned, and 20x40: all scaled to height 40, so 80 + 80 + 20 wide.
        List<Object> images = Arrays.asList(
                image(TestSupport.image("a.jpg", 40, 20, Color.RED, 0)),
                image(TestSupport.image("b.jpg", 20, 40, Color.GREEN, ExifInterface.ORIENTATION_ROTATE_90)),
                image(TestSupport.image("c.jpg", 20, 40, Color.BLUE, 0)));

        JavaOnlyMap options = options(images);
        options.putString("order", "right-to-left");
        // Expected 260×80: 180 of images, plus two 16-pixel gaps, plus frames of 16 on the left
        // and 32 on the right; the height is 40 plus frames of 16 on top and 24 at the bottom.
        Bitmap stitched = stitch(module, true, options, 180 + 2 * 16 + 16 + 32, 40 + 16 + 24);

        // Right to left: c at x 16..36, a gap to 52, b to 132, a gap to 148, a to 228, then the frame.
        assertColor(BACKGROUND, stitched.getPixel(8, 36));
        // x 26 lies inside c's span of 16..36, and y 36 lies inside the image band of rows 16..56.
        assertColor(Color.BLUE, stitched.getPixel(26, 36));
        // Divider #80FF00FF is magenta at alpha 128/255 over yellow: red stays 255, green becomes
        // 255 × (1 − 128/255) ≈ 127, and blue becomes 255 × 128/255 = 128, which DIVIDER matches
        // within the tolerance.
        assertColor(DIVIDER, stitched.getPixel(44, 36));
        // x 92 lies inside b's span of 52..132.
        assertColor(Color.GREEN, stitched.getPixel(92, 36));
        // x 188 lies inside a's span of 148..228.
        assertColor(Color.RED, stitched.getPixel(188, 36));
        // y 70 lies below the image band of rows 16..56, inside the 24-pixel bottom frame.
        assertColor(BACKGROUND, stitched.getPixel(188, 70));
    }

    @Test
    public void stitchHorizontalScalesALayoutWiderThanTheLimitDownToIt() throws Exception {
        ImageStitcherModule module = TestSupport.module("ImageStitcherModule");
        Object wide = image(TestSupport.image("wide.png", 10_000, 10, Color.RED, 0));

        // Two 10,000×10 images with no gap or frame make 20,000×10; scaled by 16,384 / 20,000 =
        // 0.8192, the height of 8.19 comes out as 8, so the width is brought down to 16,384.
        stitch(module, true, JavaOnlyMap.of("images", Arrays.asList(wide, wide), "gap", 0, "frameTop", 0,
                "frameBottom", 0, "frameLeft", 0, "frameRight", 0), 16_384, 8);
    }

    @Test
    public void stitchVerticalStacksTheImagesWithGapsAndFrames() throws Exception {
        ImageStitcherModule module = TestSupport.module("ImageStitcherModule");
        // 20x40, 40x20 once turned, and 40x20: all scaled to width 40, so 80 + 20 + 20 tall.
        List<Object> images = Arrays.asList(
                image(TestSupport.image("d.jpg", 20, 40, Color.RED, 0)),
                image(TestSupport.image("e.jpg", 20, 40, Color.GREEN, ExifInterface.ORIENTATION_ROTATE_270)),
                image(TestSupport.image("f.jpg", 40, 20, Color.BLUE, 0)));

        // Expected 88×192: the width is 40 plus frames of 16 and 32; the height is 120 of images,
        // plus two 16-pixel gaps, plus frames of 16 and 24.
        Bitmap stitched = stitch(module, false, options(images), 40 + 16 + 32, 120 + 2 * 16 + 16 + 24);

        // Top to bottom: d at y 16..96, a gap to 112, e to 132, a gap to 148, f to 168, then the frame.
        assertColor(BACKGROUND, stitched.getPixel(36, 8));
        // y 56 lies inside d's span of 16..96, and x 36 lies inside the image column of 16..56.
        assertColor(Color.RED, stitched.getPixel(36, 56));
        // y 104 falls in the gap of 96..112, where the divider is drawn.
        assertColor(DIVIDER, stitched.getPixel(36, 104));
        // y 122 lies inside e's span of 112..132.
        assertColor(Color.GREEN, stitched.getPixel(36, 122));
        // y 158 lies inside f's span of 148..168.
        assertColor(Color.BLUE, stitched.getPixel(36, 158));
        // x 72 lies past the image column, inside the 32-pixel right frame of 56..88.
        assertColor(BACKGROUND, stitched.getPixel(72, 158));

        TestPromise none = new TestPromise();
        // When no image file can be read, nothing is left to stitch and the call is rejected.
        module.stitchVertical(options(Arrays.asList(image(new File("/no/such.jpg")))), none);
        assertEquals("error: No images loaded", none.rejection());
    }

    private static Object image(File file) {
        return JavaOnlyMap.of("uri", "file://" + file.getPath());
    }

    private static JavaOnlyMap options(List<Object> images) {
        // The frame sizes all differ, so a swapped side would change the expected size; the
        // divider colour is #AARRGGBB with alpha 0x80.
        return JavaOnlyMap.of("images", images, "gap", 16, "frameTop", 16, "frameBottom", 24,
                "frameLeft", 16, "frameRight", 32, "backgroundColor", "#FFFF00", "dividerColor", "#80FF00FF");
    }

    /** Stitches, checks the resolved and the saved size, and returns the saved JPEG. */
    private static Bitmap stitch(ImageStitcherModule module, boolean horizontal, JavaOnlyMap options,
            int width, int height) throws Exception {
        TestPromise promise = new TestPromise();
        if (horizontal) {
            module.stitchHorizontal(options, promise);
        } else {
            module.stitchVertical(options, promise);
        }
        Map<String, Object> result = TestSupport.map(promise.value());
        // decodeFile is given the returned "uri" as it stands, so the module reports a plain file
        // path here.
        Bitmap saved = BitmapFactory.decodeFile((String) result.get("uri"));
        // The size in the result and the size of the saved file must both match.
        assertEquals(Arrays.asList(width, height), Arrays.asList(result.get("width"), result.get("height")));
        assertEquals(Arrays.asList(width, height), Arrays.asList(saved.getWidth(), saved.getHeight()));
        return saved;
    }

    private static void assertColor(int expected, int actual) {
        // Only red, green and blue are compared, each within 39 levels, because JPEG compression
        // changes colours slightly.
        assertTrue(String.format("expected #%08X, was #%08X", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
