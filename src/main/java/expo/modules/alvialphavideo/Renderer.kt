/*
 * Plays a video into an AlphaVideoView's SurfaceTexture on a thread of its own. start sets up EGL
 * on the view's SurfaceTexture and a MediaPlayer that decodes the URI into an OES texture. Each new
 * video frame is drawn at the view size with a shader that takes the colour from the left half of
 * the frame and the alpha from the right half (its red channel, a grey mask). Completion calls
 * onEnd; a player, EGL or GL error releases everything and calls onError with a message. stop
 * releases the player and EGL and ends the thread.
 */
package expo.modules.alvialphavideo

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

class Renderer(
  private val context: Context,
  private val window: SurfaceTexture,
  private var width: Int,
  private var height: Int,
  private val uri: String,
  private var muted: Boolean,
  private val onEnd: () -> Unit,
  private val onError: (String) -> Unit,
) {
  private val thread = HandlerThread("alpha-video").apply { start() }
  private val handler = Handler(thread.looper)
  private var display = EGL14.EGL_NO_DISPLAY
  private var eglContext = EGL14.EGL_NO_CONTEXT
  private var eglSurface = EGL14.EGL_NO_SURFACE
  private var program = 0
  private var video: SurfaceTexture? = null
  private var surface: Surface? = null
  private var player: MediaPlayer? = null
  private val texMatrix = FloatArray(16)
  // Set by stop, so steps still queued on the thread do nothing.
  @Volatile private var stopped = false

  fun start() {
    handler.post { step { setUpGl(); play() } }
  }

  fun stop() {
    stopped = true
    handler.post {
      release()
      thread.quitSafely()
    }
  }

  // The next frame is drawn at the new size.
  fun resize(w: Int, h: Int) {
    handler.post { width = w; height = h }
  }

  fun setMuted(value: Boolean) {
    handler.post { muted = value; applyVolume() }
  }

  // Runs on the render thread; a throw releases everything and reaches onError.
  private fun step(body: () -> Unit) {
    if (stopped) return
    try {
      body()
    } catch (e: Exception) {
      fail(e.message ?: e.toString())
    }
  }

  private fun fail(message: String) {
    release()
    onError(message)
  }

  private fun setUpGl() {
    display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
    val version = IntArray(2)
    if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw RuntimeException("EGL init failed: ${EGL14.eglGetError()}")
    val configs = arrayOfNulls<EGLConfig>(1)
    val count = IntArray(1)
    val attributes = intArrayOf(
      EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
      EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE
    )
    if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) throw RuntimeException("no EGL config")
    eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
    eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], window, intArrayOf(EGL14.EGL_NONE), 0)
    if (eglSurface == EGL14.EGL_NO_SURFACE || !EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
      throw RuntimeException("EGL surface failed: ${EGL14.eglGetError()}")
    }
    program = link()
    val ids = IntArray(1)
    GLES20.glGenTextures(1, ids, 0)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, ids[0])
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
    GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
    video = SurfaceTexture(ids[0]).also { it.setOnFrameAvailableListener({ step(::draw) }, handler) }
  }

  private fun play() {
    val out = Surface(video).also { surface = it }
    // Made on the render thread, so the player's callbacks come back on it.
    player = MediaPlayer().apply {
      setSurface(out)
      setOnPreparedListener { step { it.start() } }
      setOnCompletionListener { if (!stopped) onEnd() }
      setOnErrorListener { _, what, extra ->
        if (!stopped) fail("player error $what ($extra)")
        true
      }
      setDataSource(context, Uri.parse(uri))
      prepareAsync()
    }
    applyVolume()
  }

  private fun applyVolume() {
    val volume = if (muted) 0f else 1f
    player?.setVolume(volume, volume)
  }

  private fun draw() {
    val video = video ?: return
    video.updateTexImage()
    video.getTransformMatrix(texMatrix)
    GLES20.glViewport(0, 0, width, height)
    // Transparent where nothing is drawn.
    GLES20.glClearColor(0f, 0f, 0f, 0f)
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
    GLES20.glUseProgram(program)
    GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0)
    GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "tex_mat"), 1, false, texMatrix, 0)
    val pos = GLES20.glGetAttribLocation(program, "in_pos")
    val tc = GLES20.glGetAttribLocation(program, "in_tc")
    GLES20.glEnableVertexAttribArray(pos)
    GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 0, QUAD)
    GLES20.glEnableVertexAttribArray(tc)
    GLES20.glVertexAttribPointer(tc, 2, GLES20.GL_FLOAT, false, 0, TEX)
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    GLES20.glDisableVertexAttribArray(pos)
    GLES20.glDisableVertexAttribArray(tc)
    val error = GLES20.glGetError()
    if (error != GLES20.GL_NO_ERROR) throw RuntimeException("GL error $error")
    EGL14.eglSwapBuffers(display, eglSurface)
  }

  private fun release() {
    player?.release()
    player = null
    surface?.release()
    surface = null
    video?.release()
    video = null
    if (display != EGL14.EGL_NO_DISPLAY) {
      EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
      EGL14.eglDestroySurface(display, eglSurface)
      // The program and texture go with the context.
      EGL14.eglDestroyContext(display, eglContext)
      EGL14.eglReleaseThread()
      display = EGL14.EGL_NO_DISPLAY
    }
  }

  companion object {
    // Colour from the left half, alpha from the right half, both through the video's transform.
    private const val VERTEX = """
      attribute vec4 in_pos;
      attribute vec4 in_tc;
      uniform mat4 tex_mat;
      varying vec2 colour_tc;
      varying vec2 alpha_tc;
      void main() {
        gl_Position = in_pos;
        colour_tc = (tex_mat * vec4(in_tc.x * 0.5, in_tc.y, 0.0, 1.0)).xy;
        alpha_tc = (tex_mat * vec4(in_tc.x * 0.5 + 0.5, in_tc.y, 0.0, 1.0)).xy;
      }
    """

    // The TextureView composes premultiplied colour.
    private const val FRAGMENT = """
      #extension GL_OES_EGL_image_external : require
      precision mediump float;
      varying vec2 colour_tc;
      varying vec2 alpha_tc;
      uniform samplerExternalOES tex;
      void main() {
        float alpha = texture2D(tex, alpha_tc).r;
        gl_FragColor = vec4(texture2D(tex, colour_tc).rgb * alpha, alpha);
      }
    """

    // Strip corners: bottom left, bottom right, top left, top right.
    private val QUAD = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    private val TEX = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    private fun floats(vararg v: Float): FloatBuffer =
      ByteBuffer.allocateDirect(v.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(v); position(0) }

    private fun link(): Int {
      val program = GLES20.glCreateProgram()
      GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX))
      GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT))
      GLES20.glLinkProgram(program)
      val status = IntArray(1)
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
      if (status[0] != GLES20.GL_TRUE) throw RuntimeException("link: ${GLES20.glGetProgramInfoLog(program)}")
      return program
    }

    private fun compile(type: Int, source: String): Int {
      val shader = GLES20.glCreateShader(type)
      GLES20.glShaderSource(shader, source.trimIndent())
      GLES20.glCompileShader(shader)
      val status = IntArray(1)
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
      if (status[0] != GLES20.GL_TRUE) throw RuntimeException("compile: ${GLES20.glGetShaderInfoLog(shader)}")
      return shader
    }
  }
}
