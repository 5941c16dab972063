/*
 * Runs each OES camera frame through three GL passes and returns a new RGB texture frame, or null
 * when the frame is skipped or the pass throws. process checks the buffer and the helper and calls
 * setUp when the SurfaceTextureHelper changes. draw then renders a horizontal blur with a skin
 * mask into halfA, a vertical blur into halfB, and the look at full size into an output buffer
 * taken from the pool. The programs, targets, fence flag and pool all belong to the current
 * helper's context, and output textures go back to the pool through each frame's release callback.
 */
package expo.modules.alvibeauty

import android.graphics.Matrix
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLES30
import android.util.Log
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.util.ArrayDeque
import kotlin.math.max
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import org.webrtc.GlTextureFrameBuffer
import org.webrtc.RendererCommon
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame
import org.webrtc.YuvConverter

/**
 * Beauty filter for camera frames: a two-pass blur at half size with a skin
 * mask, then a full-size pass that applies the current look. The result is
 * drawn into a texture of our own and handed on as a new frame.
 */
class BeautyProcessor private constructor() : VideoFrameProcessor {
  /**
   * The last helper whose setUp threw; process skips its frames. Only one is remembered, so a
   * second failing helper replaces the first.
   */
  private var broken: SurfaceTextureHelper? = null
  /**
   * The helper whose context owns the GL objects below. It is null while setUp runs, so a throw
   * partway through leaves no helper marked as ready.
   */
  private var helper: SurfaceTextureHelper? = null
  private var yuv: YuvConverter? = null
  private var down: Prog? = null
  private var blur: Prog? = null
  private var last: Prog? = null
  private var halfA: GlTextureFrameBuffer? = null
  private var halfB: GlTextureFrameBuffer? = null
  /**
   * Bumped by each setUp; release callbacks compare it with the value captured when their frame
   * was made.
   */
  private var generation = 0
  /**
   * Whether GL fences are used, cached after the first check in a context; setUp resets it because
   * a new context may report another version.
   */
  private var fences: Boolean? = null

  // Output buffers ready for reuse. Frames give theirs back from their release
  // callbacks, which may run on another thread, so it is used under its lock.
  private val free = ArrayDeque<GlTextureFrameBuffer>()

  override fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper): VideoFrame? {
    // Read once, so every uniform of this frame comes from the same look.
    val look = BeautyLook.current
    val buffer = frame.buffer
    if (buffer !is VideoFrame.TextureBuffer || buffer.type != VideoFrame.TextureBuffer.Type.OES) {
      // Only OES textures go through the shaders.
      return null
    }
    // Frames from a helper that failed setup skip the GL work entirely, so a bad context is not
    // rebuilt on every frame.
    if (textureHelper === broken) return null

    return try {
      // A new helper means a new GL context: set up again for it.
      if (textureHelper !== helper) setUp(textureHelper)
      draw(buffer, look, frame)
    } catch (e: Exception) {
      // A helper whose setup failed is not tried again.
      Log.e(TAG, "beauty pass failed, sending the frame as shot", e)
      // helper is still null after a failed setUp, so only setup failures get here; a throw from
      // draw leaves helper set, and the next frame tries again.
      if (textureHelper !== helper) broken = textureHelper
      null
    }
  }

  private fun draw(buffer: VideoFrame.TextureBuffer, look: BeautyLook, frame: VideoFrame): VideoFrame {
    val w = buffer.width
    val h = buffer.height
    // Half size, never below 2: a 3 pixel wide frame gives 3 / 2 = 1, raised to 2.
    val sw = max(2, w / 2)
    val sh = max(2, h / 2)
    val down = down!!
    val blur = blur!!
    val last = last!!
    val halfA = halfA!!
    val halfB = halfB!!
    halfA.setSize(sw, sh)
    halfB.setSize(sw, sh)

    // A pooled output buffer is reused when one is free; otherwise a new one is made, so the pool
    // grows to the number of frames still held downstream.
    val frameBuffer = synchronized(free) { free.pollFirst() } ?: GlTextureFrameBuffer(GLES20.GL_RGBA)
    frameBuffer.setSize(w, h)

    // The camera texture's transform, as a GL matrix.
    val texMat = RendererCommon.convertMatrixFromAndroidGraphicsMatrix(buffer.transformMatrix)

    // Blur step, scaled with the frame's larger side against 1280.
    val radius = max(w, h) * 1.5f / 1280.0f
    // The first two passes sample from unit 0 only.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)

    // Horizontal blur into the half-size copy, with the skin mask in alpha.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, halfA.frameBufferId)
    GLES20.glViewport(0, 0, sw, sh)
    GLES20.glUseProgram(down.id)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, buffer.textureId)
    GLES20.glUniform1i(down.u("tex"), 0)
    GLES20.glUniformMatrix4fv(down.u("tex_mat"), 1, false, texMat, 0)
    // Step as a texture-coordinate fraction: 2.25 / 960 ≈ 0.0023 for a 1920 wide frame. The vertex
    // shader turns it through tex_mat, so the step runs along the picture's horizontal.
    GLES20.glUniform2f(down.u("dir"), radius / sw, 0f)
    quad(down)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)

    // Vertical blur of the half-size copy.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, halfB.frameBufferId)
    // No glViewport here: halfB has the same size as halfA, so the viewport set for the first pass
    // still holds.
    GLES20.glUseProgram(blur.id)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, halfA.textureId)
    GLES20.glUniform1i(blur.u("src"), 0)
    // Vertical step in the half-size copy's own coordinates: 2.25 / 540 ≈ 0.0042 for a 1080 high
    // frame.
    GLES20.glUniform2f(blur.u("px"), 0f, radius / sh)
    quad(blur)

    // Full-size pass into the output texture, with the look applied.
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffer.frameBufferId)
    GLES20.glViewport(0, 0, w, h)
    GLES20.glUseProgram(last.id)
    // Clear the 2D binding the blur pass left on unit 0.
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, buffer.textureId)
    GLES20.glUniform1i(last.u("tex"), 0)
    // The blurred copy and its skin mask go on unit 1, so the camera texture stays on unit 0.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE1)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, halfB.textureId)
    GLES20.glUniform1i(last.u("base"), 1)
    GLES20.glUniformMatrix4fv(last.u("tex_mat"), 1, false, texMat, 0)
    GLES20.glUniform1f(last.u("smoothAmt"), look.smooth)
    GLES20.glUniform1f(last.u("bright"), look.bright)
    GLES20.glUniform1f(last.u("warm"), look.warm)
    GLES20.glUniform1f(last.u("glow"), look.glow)
    GLES20.glUniform1f(last.u("sat"), look.sat)
    GLES20.glUniform1f(last.u("fair"), look.fair)
    quad(last)
    GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0)
    // Unit 0 is made active again so the OES unbind below, and the next frame's binds, act on unit
    // 0.
    GLES20.glActiveTexture(GLES20.GL_TEXTURE0)

    GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0)
    GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0)

    // The output must be finished before the frame is handed on.
    waitForGpu()

    // The texture comes back to `free` when the frame is released, unless
    // setUp has started a new generation since.
    val generation = this.generation
    // The output is already upright through texMat, hence the identity transform. RGB type and the
    // helper's handler and yuv converter let users of the buffer convert it on the right thread.
    val out = TextureBufferImpl(
      w, h,
      VideoFrame.TextureBuffer.Type.RGB,
      frameBuffer.textureId,
      Matrix(),
      helper!!.handler,
      yuv!!,
      Runnable { synchronized(free) { if (generation == this.generation) free.addLast(frameBuffer) } }
    )
    // Rotation and timestamp carry over from the camera frame.
    return VideoFrame(out, frame.rotation, frame.timestampNs)
  }

  /** Draws the full-screen quad with the given program. */
  private fun quad(p: Prog) {
    // Each program uses VERTEX, so both attributes exist. They are disabled after the draw so no
    // attribute state is left behind for the next program.
    GLES20.glEnableVertexAttribArray(p.aPos)
    GLES20.glVertexAttribPointer(p.aPos, 2, GLES20.GL_FLOAT, false, 0, QUAD)
    GLES20.glEnableVertexAttribArray(p.aTc)
    GLES20.glVertexAttribPointer(p.aTc, 2, GLES20.GL_FLOAT, false, 0, TEX)
    // Four strip vertices from QUAD and TEX cover the viewport as two triangles.
    GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
    GLES20.glDisableVertexAttribArray(p.aPos)
    GLES20.glDisableVertexAttribArray(p.aTc)
  }

  /**
   * Waits for the GPU to finish what was drawn: a fence on OpenGL ES 3, with
   * a 33 ms cap on the wait, and glFinish otherwise.
   */
  private fun waitForGpu() {
    val useFences = fences ?: run {
      val gles = GLES20.glGetString(GLES20.GL_VERSION)
      (gles != null && gles.contains("OpenGL ES 3")).also { fences = it }
    }
    // glFenceSync returns 0 when it fails, and then the glFinish path is taken as on older
    // contexts.
    val sync = if (useFences) GLES30.glFenceSync(GLES30.GL_SYNC_GPU_COMMANDS_COMPLETE, 0) else 0L
    if (sync == 0L) {
      GLES20.glFinish()
      return
    }
    // 33 ms in nanoseconds; the flush bit submits the queued commands so the wait can complete.
    GLES30.glClientWaitSync(sync, GLES30.GL_SYNC_FLUSH_COMMANDS_BIT, 33_000_000L)
    GLES30.glDeleteSync(sync)
  }

  /** Builds the GL objects for a new helper's context and drops the reusable buffers. */
  private fun setUp(textureHelper: SurfaceTextureHelper) {
    // Buffers from the old context are dropped before anything new is made.
    synchronized(free) { free.clear(); generation++ }

    helper = null
    fences = null
    yuv = YuvConverter()
    down = Prog(VERTEX, DOWN)
    blur = Prog(VERTEX, BLUR)
    last = Prog(VERTEX, FINAL)
    halfA = GlTextureFrameBuffer(GLES20.GL_RGBA)
    halfB = GlTextureFrameBuffer(GLES20.GL_RGBA)
    // Set only once every object is built, so process sees the helper as ready only after a
    // complete setup.
    helper = textureHelper
  }

  /**
   * u queries the uniform location on every call; it is run in the helper's GL thread, like all
   * other GL calls here.
   */
  private class Prog(vertex: String, fragment: String) {
    val id: Int = link(vertex, fragment)
    val aPos: Int = GLES20.glGetAttribLocation(id, "in_pos")
    val aTc: Int = GLES20.glGetAttribLocation(id, "in_tc")
    fun u(name: String) = GLES20.glGetUniformLocation(id, name)
  }

  companion object {
    const val NAME = "alvi-beauty"
    private const val TAG = "AlviBeauty"

    // Highest float precision the fragment stage offers.
    private const val PRECISION = """
      #ifdef GL_FRAGMENT_PRECISION_HIGH
      precision highp float;
      #else
      precision mediump float;
      #endif
    """

    /**
     * Horizontal blur of the camera frame into the half-size copy, with a skin
     * mask in alpha, read from the chroma of the blurred colour.
     */
    private const val DOWN = """
      #extension GL_OES_EGL_image_external : require
      $PRECISION
      varying vec2 tc;
      varying vec2 off;
      uniform samplerExternalOES tex;
      const vec3 LUMA = vec3(0.299, 0.587, 0.114);
      void main() {
        vec3 s = texture2D(tex, tc).rgb * 0.227027;
        s += (texture2D(tex, tc + off * 1.3846).rgb + texture2D(tex, tc - off * 1.3846).rgb) * 0.316216;
        s += (texture2D(tex, tc + off * 3.2308).rgb + texture2D(tex, tc - off * 3.2308).rgb) * 0.070270;

        // Skin by chroma: Cb about 77-127 and Cr about 133-173 out of 255.
        // Read off the blurred colour, so one noisy pixel is not a skin pixel.
        float l = dot(s, LUMA);
        float cb = 0.5 - 0.168736 * s.r - 0.331264 * s.g + 0.5 * s.b;
        float cr = 0.5 + 0.5 * s.r - 0.418688 * s.g - 0.081312 * s.b;
        float skin = smoothstep(0.27, 0.31, cb) * (1.0 - smoothstep(0.50, 0.54, cb))
                   * smoothstep(0.51, 0.545, cr) * (1.0 - smoothstep(0.69, 0.73, cr))
                   * smoothstep(0.03, 0.08, l);
        gl_FragColor = vec4(s, skin);
      }
    """

    // tc samples the camera texture through its transform, tb the half-size
    // copies as they are; off turns the blur direction with the same transform.
    private const val VERTEX = """
      attribute vec4 in_pos;
      attribute vec4 in_tc;
      uniform mat4 tex_mat;
      uniform vec2 dir;
      varying vec2 tc;
      varying vec2 tb;
      varying vec2 off;
      void main() {
        gl_Position = in_pos;
        tc = (tex_mat * in_tc).xy;
        tb = in_tc.xy;
        off = (tex_mat * vec4(dir, 0.0, 0.0)).xy;
      }
    """

    // Second blur pass over the half-size copy, along px.
    private const val BLUR = """
      $PRECISION
      varying vec2 tb;
      uniform sampler2D src;
      uniform vec2 px;
      void main() {
        vec4 s = texture2D(src, tb) * 0.227027;
        s += (texture2D(src, tb + px * 1.3846) + texture2D(src, tb - px * 1.3846)) * 0.316216;
        s += (texture2D(src, tb + px * 3.2308) + texture2D(src, tb - px * 3.2308)) * 0.070270;
        gl_FragColor = s;
      }
    """

    // Full-size pass: smoothing, glow, fairness, light, warmth and saturation
    // from the look.
    private const val FINAL = """
      #extension GL_OES_EGL_image_external : require
      $PRECISION
      varying vec2 tc;
      varying vec2 tb;
      uniform samplerExternalOES tex;
      uniform sampler2D base;
      uniform float smoothAmt;
      uniform float bright;
      uniform float warm;
      uniform float glow;
      uniform float sat;
      uniform float fair;
      const vec3 LUMA = vec3(0.299, 0.587, 0.114);

      void main() {
        vec3 c = texture2D(tex, tc).rgb;
        vec4 b = texture2D(base, tb);
        float skin = b.a;
        vec3 detail = c - b.rgb;

        // A pixel far from the soft copy is an edge or a feature (an eye, a
        // lip, a hair): by colour, not brightness alone, so a lip keeps its line.
        float feature = smoothstep(0.12, 0.30, length(detail));

        // Skin towards the soft copy, with a quarter of its fine detail kept.
        float a = min(smoothAmt * 1.6, 1.0) * skin * (1.0 - feature);
        c = mix(c, b.rgb + detail * 0.25, a);

        // Off the skin, a little of the detail put back on top: the camera's
        // own softness, not the look's.
        c += detail * 0.15 * (1.0 - skin) * (1.0 - feature);

        // Glow: the bright parts of the soft copy screened over the picture,
        // so light spreads from a highlight and the shadows stay where they are.
        vec3 hl = max(b.rgb - 0.6, 0.0) * 2.5;
        c = 1.0 - (1.0 - c) * (1.0 - hl * glow);

        // Fair: skin lifted, the darker the more, up to a ceiling; its colour
        // goes up with it and only a little is eased out.
        float sl = max(dot(c, LUMA), 0.001);
        float lift = min(pow(sl, -0.45 * fair), 1.0 + 0.6 * fair);
        vec3 f = c * lift;
        f = mix(vec3(dot(f, LUMA)), f, 1.0 - 0.12 * fair);
        c = mix(c, f, skin);

        // Light on the whole picture: a curve on brightness, every channel scaled alike.
        float l = max(dot(c, LUMA), 0.001);
        c *= pow(l, -0.35 * bright);

        // Warmth as a white balance (a gain), so the shadows are not tinted.
        c *= vec3(1.0 + 0.08 * warm, 1.0 + 0.01 * warm, 1.0 - 0.08 * warm);
        c = mix(vec3(dot(c, LUMA)), c, sat);

        // Above 0.8 a channel rolls off towards 1 instead of being cut at it.
        vec3 over = max(c - 0.8, 0.0);
        c = min(c, 0.8) + over / (1.0 + over * 5.0);
        gl_FragColor = vec4(clamp(c, 0.0, 1.0), 1.0);
      }
    """

    /**
     * Clip-space corners in strip order: bottom left, bottom right, top left, top right.
     */
    private val QUAD = floats(-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f)
    /**
     * Texture corners in the same order as QUAD, so the output maps 0..1 over the whole target.
     */
    private val TEX = floats(0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f)

    private fun floats(vararg v: Float): FloatBuffer =
      ByteBuffer.allocateDirect(v.size * Float.SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer().apply { put(v); position(0) }

    /**
     * A link or compile failure throws, which process catches and, during setup, records in
     * broken.
     */
    private fun link(vertex: String, fragment: String): Int {
      val v = compile(GLES20.GL_VERTEX_SHADER, vertex)
      val f = compile(GLES20.GL_FRAGMENT_SHADER, fragment)
      val program = GLES20.glCreateProgram()
      GLES20.glAttachShader(program, v)
      GLES20.glAttachShader(program, f)
      GLES20.glLinkProgram(program)
      val status = IntArray(1)
      GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
      // The shaders are flagged for deletion and are freed with the program, so only the program
      // id needs to be kept.
      GLES20.glDeleteShader(v)
      GLES20.glDeleteShader(f)
      if (status[0] != GLES20.GL_TRUE) throw RuntimeException("link: ${GLES20.glGetProgramInfoLog(program)}")
      return program
    }

    private fun compile(type: Int, source: String): Int {
      val shader = GLES20.glCreateShader(type)
      // Trims every line, removing the raw strings' indentation, including that of PRECISION where
      // it is spliced into DOWN, BLUR and FINAL.
      GLES20.glShaderSource(shader, source.lines().joinToString("\n") { it.trim() }.trim())
      GLES20.glCompileShader(shader)
      val ok = IntArray(1)
      GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, ok, 0)
      if (ok[0] != GLES20.GL_TRUE) throw RuntimeException("compile: ${GLES20.glGetShaderInfoLog(shader)}")
      return shader
    }

    /**
     * The only instance, as the constructor is private; its GL state follows whichever helper sent
     * the last frame.
     */
    val shared = BeautyProcessor()
  }
}
