/*
 * Runs the ImageSequenceEncoder module under Robolectric with shadows for the surface-input codec
 * and EGL, so the output file holds what those shadows write for each encoded sample. The first
 * test mixes three image files, with extensions in upper and lower case, and a text file in one
 * folder, then reads the output back as one 8-byte stamp per sample. The second test checks the
 * rejection for a folder that holds no images.
 */
package com.welberel.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Color;

import com.facebook.react.bridge.JavaOnlyMap;
import com.peldaza.ImageSequenceEncoderModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import shadows.SurfaceEncoderShadows;

/** An image sequence encoded to MP4 through the encoder's input surface. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {SurfaceEncoderShadows.ShadowSurfaceInputCodec.class,
        SurfaceEncoderShadows.ShadowEGLExt.class, SurfaceEncoderShadows.ShadowSwappingEGL14.class})
public class ImageSequenceEncoderModuleTest {
    @Test
    public void encodesOneStampedSamplePerFrame() throws Exception {
        ImageSequenceEncoderModule module = TestSupport.module("ImageSequenceEncoder");
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        File frames = new File(cache, "frames");
        frames.mkdirs();
        TestSupport.image("frames/frame_1.jpg", 32, 32, Color.RED, 0);
        TestSupport.image("frames/frame_0.png", 32, 32, Color.GREEN, 0);
        TestSupport.image("frames/frame_2.JPEG", 32, 32, Color.BLUE, 0);
        // A file that is not an image; the 24-byte length checked below shows it yields no sample.
        Files.write(new File(frames, "notes.txt").toPath(), new byte[] {1});
        File output = new File(cache, "sequence.mp4");

        TestPromise promise = new TestPromise();
        module.encode(JavaOnlyMap.of("folder", frames.getPath(), "fps", 20, "width", 32, "height", 32,
                "output", output.getPath()), promise);

        assertEquals(output.getPath(), promise.value());
        long[] stamps = new long[3];
        // ByteBuffer reads big-endian by default, so each 8 bytes of the output is read as one
        // sample's stamp in microseconds.
        ByteBuffer.wrap(Files.readAllBytes(output.toPath())).asLongBuffer().get(stamps);
        // At 20 fps a frame lasts 1,000,000 / 20 = 50,000 µs, so frames 0, 1 and 2 are stamped 0,
        // 50,000 and 100,000.
        assertArrayEquals(new long[] {0L, 50_000L, 100_000L}, stamps);
        // 3 stamps × 8 bytes = 24, so there is exactly one sample per image and none for
        // notes.txt.
        assertEquals(24, output.length());
    }

    @Test
    public void rejectsAFolderWithoutFrames() throws Exception {
        ImageSequenceEncoderModule module = TestSupport.module("ImageSequenceEncoder");
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "empty");
        empty.mkdirs();

        TestPromise promise = new TestPromise();
        module.encode(JavaOnlyMap.of("folder", empty.getPath(), "fps", 20, "width", 32, "height", 32,
                "output", new File(empty, "out.mp4").getPath()), promise);

        // TestPromise.rejection joins the code and the message as "code: message".
        assertEquals("ENCODER_ERROR: No image frames found in " + empty.getPath(), promise.rejection());
    }
}
