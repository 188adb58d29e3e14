/*
 * Tests the DalreVexModule registered as "VideoEncoder": previews scaled with their EXIF rotation
 * applied, the normalized size, and merging audio into a video. The merge runs against
 * Robolectric's ShadowMediaExtractor, fed with registered tracks of marker bytes, while
 * ShadowTimedExtractor supplies the sample times. The written file holds the copied sample bytes
 * back to back, so its text shows which samples were kept and in what order.
 */
package com.welberel.app;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dalrevex.DalreVexModule;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The "VideoEncoder" module. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoEncoderModuleTest {
    @Test
    public void createImagePreviewScalesAndTurnsTheImage() throws Exception {
        DalreVexModule module = TestSupport.module("VideoEncoder");
        File image = TestSupport.image("wide.jpg", 1200, 600, Color.RED, ExifInterface.ORIENTATION_ROTATE_90);

        TestPromise promise = new TestPromise();
        module.createImagePreview(JavaOnlyMap.of("imagePath", "file://" + image.getPath(), "maxPixelSize", 300), promise);
        Map<String, Object> preview = TestSupport.map(promise.value());

        // Sampled by 2 to 600x300, turned to 300x600, then scaled so the longer edge is 300.
        assertEquals(150, preview.get("width"));
        assertEquals(300, preview.get("height"));
        Bitmap written = BitmapFactory.decodeFile(((String) preview.get("uri")).substring("file://".length()));
        assertEquals(150, written.getWidth());
        assertEquals(300, written.getHeight());

        TestPromise missing = new TestPromise();
        module.createImagePreview(new JavaOnlyMap(), missing);
        // A map without imagePath is rejected before any file is read.
        assertEquals("CREATE_IMAGE_PREVIEW_ERROR: Missing imagePath", missing.rejection());
    }

    @Test
    public void getNormalizedSizeReportsTheTurnedSize() throws Exception {
        DalreVexModule module = TestSupport.module("VideoEncoder");
        File image = TestSupport.image("turned.jpg", 80, 40, Color.BLUE, ExifInterface.ORIENTATION_ROTATE_90);

        TestPromise promise = new TestPromise();
        // Unlike the preview, this call is given a plain path with no scheme.
        module.getNormalizedSize(JavaOnlyMap.of("imagePath", image.getPath()), promise);
        Map<String, Object> size = TestSupport.map(promise.value());

        // With ROTATE_90 the reported width and height are swapped, while the original fields keep
        // the stored 80×40.
        assertEquals(40, size.get("width"));
        assertEquals(80, size.get("height"));
        assertEquals(80, size.get("originalWidth"));
        assertEquals(40, size.get("originalHeight"));
        assertEquals(true, size.get("isRotated"));
    }

    @Test
    @Config(shadows = ShadowTimedExtractor.class)
    public void mergeAudioLaysTheAudioFromItsOffsetUpToTheVideosEnd() throws Exception {
        DalreVexModule module = TestSupport.module("VideoEncoder");
        // Three 4-byte video samples, 30 ms of video, and five 4-byte audio samples 10 ms apart.
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 16, 16);
        // 30,000 µs is the 30 ms the audio is cut to.
        video.setLong(MediaFormat.KEY_DURATION, 30_000L);
        // Each sample is 4 bytes long, and ShadowTimedExtractor divides by this size to count
        // samples.
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/video.mp4"), video, bytes(3, 'V'));
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44_100, 1);
        audio.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/audio.m4a"), audio, bytes(5, 'a'));
        File output = new File(RuntimeEnvironment.getApplication().getCacheDir(), "merged.mp4");

        TestPromise promise = new TestPromise();
        // The audio is placed from 10 ms into the video.
        module.mergeAudio(JavaOnlyMap.of("videoPath", "file:///video.mp4", "audioPath", "/audio.m4a",
                "output", output.getPath(), "audioStartMs", 10), promise);

        assertEquals(output.getPath(), promise.value());
        // From 10 ms on the audio samples b, c and d fit in the 30 ms of video; e would start at 30 ms.
        assertEquals("VVVVVVVVVVVVbbbbccccdddd", new String(Files.readAllBytes(output.toPath())));
    }

    /** Robolectric's extractor, with samples KEY_MAX_INPUT_SIZE bytes long stamped 10 ms apart. */
    @Implements(MediaExtractor.class)
    public static class ShadowTimedExtractor extends ShadowMediaExtractor {
        @Implementation
        protected long getSampleTime() {
            int track = getSampleTrackIndex();
            // The shadow's private read offset of the track, in bytes, is read by reflection.
            int position = ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
            // A byte offset divided by the sample size gives the sample index; for example, offset
            // 8 is sample 2, stamped 20,000 µs.
            return position / getTrackFormat(track).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) * 10_000L;
        }
    }

    /** count samples of 4 bytes each, the first all first, the next all first + 1, and so on. */
    private static byte[] bytes(int count, char first) {
        byte[] data = new byte[count * 4];
        for (int index = 0; index < data.length; index++) {
            // 'V' gives the same byte for every video sample; any other start counts up per
            // sample, so 5 samples from 'a' read "aaaabbbbccccddddeeee".
            data[index] = (byte) (first == 'V' ? 'V' : first + index / 4);
        }
        return data;
    }
}
