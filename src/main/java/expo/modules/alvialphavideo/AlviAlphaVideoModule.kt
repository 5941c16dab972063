/*
 * Declares the AlviAlphaVideo module with AlphaVideoView as its view, the onEnd and onError
 * events, and the source and muted props, and registers a callback that releases each view. The
 * definition is built between a_2.c and a_2.f. Because a_2.f sits in finally, it runs even when
 * building throws.
 */
package expo.modules.alvialphavideo

import Fb.P_2
import Lb.b_2
import android.view.View
import expo.modules.kotlin.views.p_2
import g3.a_2
import kotlin.reflect.typeOf
import zb.c_2
import zb.d_2
import zb.e_2

class AlviAlphaVideoModule : c_2() {
  override fun definition(): e_2 {
    a_2.c("[ExpoModulesCore] " + "${javaClass}.ModuleDefinition")
    try {
      val builder = d_2(this)
      builder.p("AlviAlphaVideo")
      val viewBuilder = p_2(AlphaVideoView::class, P_2(AlphaVideoView::class, false, { typeOf<AlphaVideoView>() }), builder.k())
      b_2.g(viewBuilder)
      viewBuilder.b("onEnd", "onError")
      // Reuse the cached converter for the prop type, or build a new one.
      val sourceConverter = Fb.d_2.a()[Pair(String::class, true)] as Fb.b_2?
        ?: Fb.b_2(P_2(String::class, true, { typeOf<String?>() }), null)
      // A null source is passed straight to setSource, which stops any playback.
      viewBuilder.g()["source"] = expo.modules.kotlin.views.c_2("source", sourceConverter) { view: AlphaVideoView, uri: String? ->
        view.setSource(uri)
      }
      // Same cached-converter lookup as for source, keyed by nullable Boolean.
      val mutedConverter = Fb.d_2.a()[Pair(Boolean::class, true)] as Fb.b_2?
        ?: Fb.b_2(P_2(Boolean::class, true, { typeOf<Boolean?>() }), null)
      // A null muted value falls back to false, so clearing the prop unmutes the video.
      viewBuilder.g()["muted"] = expo.modules.kotlin.views.c_2("muted", mutedConverter) { view: AlphaVideoView, muted: Boolean? ->
        view.setMuted(muted ?: false)
      }
      viewBuilder.i { view: View -> (view as AlphaVideoView).release() }
      builder.v(viewBuilder.c())
      return builder.r()
    } finally {
      a_2.f()
    }
  }
}
