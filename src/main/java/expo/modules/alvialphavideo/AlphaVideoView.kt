/*
 * Plays a video into an internal TextureView by handing its SurfaceTexture, size, source URI and
 * mute flag to a Renderer. The texture listener records the surface and keeps it current. Each new
 * surface or new URI stops any running Renderer before building another. A destroyed surface or
 * release() only stops it. Renderer callbacks reach onEnd and onError through post.
 */
package expo.modules.alvialphavideo

import android.content.Context
import android.graphics.SurfaceTexture
import android.view.TextureView
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.EventDispatcher
import expo.modules.kotlin.views.ExpoView

/// Hosts a TextureView and renders the video source into it through Renderer.
/// Rendering restarts whenever both the surface and the source URI exist.
class AlphaVideoView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onEnd by EventDispatcher()
  private val onError by EventDispatcher()
  private val texture = TextureView(context)
  private var source: String? = null
  private var muted = false
  private var renderer: Renderer? = null

  private var window: SurfaceTexture? = null
  private var windowW = 0
  private var windowH = 0

  init {
    // Transparent surface so the view below can compose.
    texture.isOpaque = false
    // The surface fills the whole view.
    addView(texture, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    texture.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
      override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        window = st
        windowW = w
        windowH = h
        restart()
      }

      override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {
        windowW = w
        windowH = h
        // Only a live renderer is resized here; the stored size is what restart passes to the next
        // one.
        renderer?.resize(w, h)
      }

      override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
        stop()
        window = null
        // Returning true lets the TextureView release the SurfaceTexture, since the renderer was
        // stopped first.
        return true
      }

      override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
    }
  }

  // (Re)starts rendering once a surface and a source URI are both present.
  private fun restart() {
    stop()
    val st = window ?: return
    val uri = source ?: return
    // Both callbacks go through post, so the events fire on the UI thread; an error becomes
    // {"message": it}.
    renderer = Renderer(context.applicationContext, st, windowW, windowH, uri, muted, { post { onEnd(mapOf()) } }) { post { onError(mapOf("message" to it)) } }.also { it.start() }
  }

  private fun stop() {
    renderer?.stop()
    renderer = null
  }

  // Called when the view is destroyed, so rendering stops.
  fun release() = stop()

  fun setMuted(value: Boolean) {
    muted = value
    // A running renderer is updated in place; otherwise the flag is kept for the next restart.
    renderer?.setMuted(value)
  }

  fun setSource(uri: String?) {
    // Only reload when the URI actually changes.
    if (uri == source) return
    // A null URI still differs from a set one, so restart stops playback and then returns without
    // building a renderer.
    source = uri
    restart()
  }
}
