/*
 * Renders bitmaps into a video encoder's input surface. The constructor sets up an EGL14 display,
 * a GLES 2 context with a recordable config and a window surface on the encoder's surface, and
 * makes them current. drawBitmap uploads a bitmap as a texture and draws it over the whole
 * viewport; setPresentationTime stamps the frame and swapBuffers submits it to the encoder.
 */
package rendering

import android.graphics.Bitmap
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLExt
import android.opengl.GLES20
import android.opengl.GLUtils
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The constructor makes the EGL context current on the calling thread, so every later call has to
 * run on that same thread. The class owns surface: release releases it along with the EGL objects.
 */
class InputSurface(
  private var surface: Surface?,
  private val width: Int,
  private val height: Int
) {
  private val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
  private val context: android.opengl.EGLContext
  private val eglSurface: android.opengl.EGLSurface
  private val program: Int
  private val texture: Int

  // Two triangles over the whole viewport: x, y, then the texture's s, t, with the bitmap's top
  // row at the top of the frame.
  private val quad =
    ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
      // Each vertex takes four floats, giving a 16-byte stride. Vertex (-1, 1) gets texture (0,
      // 0), which is the bitmap's first row and first column, so the bitmap's top-left pixel lands
      // at the frame's top-left. After put, the buffer's position is at its end, which is why
      // drawBitmap sets it before each pointer call.
      put(floatArrayOf(-1f, -1f, 0f, 1f, 1f, -1f, 1f, 1f, -1f, 1f, 0f, 0f, 1f, 1f, 1f, 0f))
    }

  init {
    check(display != EGL14.EGL_NO_DISPLAY) { "Unable to get EGL display" }
    val version = IntArray(2)
    // version receives the major version at index 0 and the minor at index 1; nothing reads them
    // afterwards.
    check(EGL14.eglInitialize(display, version, 0, version, 1)) { "Unable to initialize EGL" }
    val configAttributes = intArrayOf(
      EGL14.EGL_RED_SIZE, 8,
      EGL14.EGL_GREEN_SIZE, 8,
      EGL14.EGL_BLUE_SIZE, 8,
      EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
      EGL_RECORDABLE_ANDROID, 1,
      EGL14.EGL_NONE
    )
    val configs = arrayOfNulls<EGLConfig>(1)
    val configCount = IntArray(1)
    // Asks for at most one config. A configCount[0] of 0 means nothing matched, and configs[0]
    // would then still be null.
    check(EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, configCount, 0) && configCount[0] > 0) {
      "No recordable EGL config"
    }
    // Client version 2 matches EGL_OPENGL_ES2_BIT in the config and the GLSL ES 1.00 shaders
    // below.
    context = EGL14.eglCreateContext(
      display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
    )
    check(context != EGL14.EGL_NO_CONTEXT) { "Unable to create EGL context" }
    // The window surface is made on the encoder's input Surface, so each swapBuffers queues one
    // frame to the encoder.
    eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], surface, intArrayOf(EGL14.EGL_NONE), 0)
    check(eglSurface != EGL14.EGL_NO_SURFACE) { "Unable to create EGL window surface" }
    // Every GL call below, from program creation to texture parameters, needs this context
    // current.
    check(EGL14.eglMakeCurrent(display, eglSurface, eglSurface, context)) { "Unable to make EGL context current" }

    program = GLES20.glCreateProgram()
    GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER))
    GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER))
    GLES20.glLinkProgram(program)
    val textures = IntArray(1)
    GLES20.glGenTextures(1, textures, 0)
    texture = textures[0]
    // The parameters apply to the texture bound here. Linear filtering without mipmaps, together
    // with clamp-to-edge, keeps a non-power-of-two texture complete under GLES 2, so bitmaps of
    // any size sample correctly.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
  }

  fun drawBitmap(bitmap: Bitmap) {
    // The bitmap is stretched to width × height whatever its own size. For example, a 40×30 bitmap
    // fills a 1280×720 frame without keeping its aspect.
    GLES20.glViewport(0, 0, width, height)
    GLES20.glUseProgram(program)
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture)
    // The whole bitmap is uploaded again into the one texture on each call, sized to that bitmap,
    // so frames of different sizes can follow one another.
    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
    val position = GLES20.glGetAttribLocation(program, "aPosition")
    val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
    // One buffer feeds both attributes: position 0 starts at x, position 2 starts at s, and both
    // use the 16-byte stride.
    quad.position(0)
    GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad)
    GLES20.glEnableVertexAttribArray(position)
    quad.position(2)
    GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad)
    GLES20.glEnableVertexAttribArray(texCoord)
    // Four vertices drawn as a strip make triangles (0, 1, 2) and (2, 1, 3), which together cover
    // the viewport.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
  }

  fun setPresentationTime(nsecs: Long) {
    // The time is in nanoseconds and stamps the frame the next swapBuffers submits, so it has to
    // be set before that call. For example, frame 30 at 30 fps is 1_000_000_000.
    EGLExt.eglPresentationTimeANDROID(display, eglSurface, nsecs)
  }

  /**
   * Returns false when EGL fails to post the frame; the caller has to check it.
   */
  fun swapBuffers(): Boolean = EGL14.eglSwapBuffers(display, eglSurface)

  fun release() {
    // Detaches the context before the surface and context are destroyed. After that,
    // eglReleaseThread and eglTerminate free this thread's EGL state and the display's.
    EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
    EGL14.eglDestroySurface(display, eglSurface)
    EGL14.eglDestroyContext(display, context)
    EGL14.eglReleaseThread()
    EGL14.eglTerminate(display)
    surface?.release()
    // Clearing surface means a second release does not release the Surface again.
    surface = null
  }

  private fun compileShader(type: Int, source: String): Int {
    val shader = GLES20.glCreateShader(type)
    GLES20.glShaderSource(shader, source)
    GLES20.glCompileShader(shader)
    val status = IntArray(1)
    GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
    // On failure, the exception message carries the driver's info log.
    check(status[0] == GLES20.GL_TRUE) { "Shader compile failed: ${GLES20.glGetShaderInfoLog(shader)}" }
    return shader
  }

  private companion object {
    /** From EGL_ANDROID_recordable: the config can render into a video encoder's surface. */
    const val EGL_RECORDABLE_ANDROID = 0x3142

    /**
     * Positions pass through untransformed, so the quad's clip-space coordinates fill the
     * viewport.
     */
    const val VERTEX_SHADER = """
      attribute vec4 aPosition;
      attribute vec2 aTexCoord;
      varying vec2 vTexCoord;
      void main() {
        gl_Position = aPosition;
        vTexCoord = aTexCoord;
      }
    """

    /**
     * A GLES 2 fragment shader has to declare a float precision. The sampled color is written as
     * it is, alpha included.
     */
    const val FRAGMENT_SHADER = """
      precision mediump float;
      varying vec2 vTexCoord;
      uniform sampler2D uTexture;
      void main() {
        gl_FragColor = texture2D(uTexture, vTexCoord);
      }
    """
  }
}
