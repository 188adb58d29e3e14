/*
 * Stand-in for two devices, the hardware video encoder's surface input and the GPU, as Robolectric
 * shadows registered for the tests. The encoder hands out an input surface; each frame swapped on
 * the EGL surface becomes one encoded sample, stamped with the presentation time set for it and
 * carrying that stamp as its 8 bytes; signalEndOfInputStream ends the stream. Robolectric's own
 * MediaCodec shadow carries the samples to the caller and its MediaMuxer shadow writes them out.
 */
package shadows;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;

public final class SurfaceEncoderShadows {
    /** The encoder whose input surface frames are drawn into. */
    private static volatile ShadowSurfaceInputCodec inputEncoder;
    private static volatile long presentationTimeNs;

    private SurfaceEncoderShadows() {
    }

    @Implements(MediaCodec.class)
    public static class ShadowSurfaceInputCodec extends ShadowMediaCodec {
        @Implementation
        protected Surface createInputSurface() {
            inputEncoder = this;
            return new Surface(new SurfaceTexture(false));
        }

        @Implementation
        protected void signalEndOfInputStream() {
            queueSample(new byte[0], 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }

        private void queueSample(byte[] data, long presentationTimeUs, int flags) {
            int index = native_dequeueInputBuffer(-1);
            getBuffer(true, index).put(data);
            native_queueInputBuffer(index, 0, data.length, presentationTimeUs, flags);
        }
    }

    @Implements(EGLExt.class)
    public static class ShadowEGLExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            presentationTimeNs = nsecs;
            return true;
        }
    }

    @Implements(EGL14.class)
    public static class ShadowSwappingEGL14 extends ShadowEGL14 {
        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            long presentationTimeUs = presentationTimeNs / 1_000L;
            byte[] stamp = java.nio.ByteBuffer.allocate(8).putLong(presentationTimeUs).array();
            inputEncoder.queueSample(stamp, presentationTimeUs, 0);
            return true;
        }
    }
}
