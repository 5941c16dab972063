/*
 * Declares the AlviAlphaVideo module with AlphaVideoView as its view, the onEnd and onError
 * events, and the source and muted props, and registers a callback that releases each view.
 */
package expo.modules.alvialphavideo

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AlviAlphaVideoModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("AlviAlphaVideo")
    View(AlphaVideoView::class) {
      Events("onEnd", "onError")
      // A null source is passed straight to setSource, which stops any playback.
      Prop("source") { view: AlphaVideoView, uri: String? ->
        view.setSource(uri)
      }
      // A null muted value falls back to false, so clearing the prop unmutes the video.
      Prop("muted") { view: AlphaVideoView, muted: Boolean? ->
        view.setMuted(muted ?: false)
      }
      OnViewDestroys { view: AlphaVideoView -> view.release() }
    }
  }
}
