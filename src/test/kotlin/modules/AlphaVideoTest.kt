/*
 * Drives the AlviAlphaVideo view through the module registry in Robolectric: each test gets a
 * fresh Host and activity, attaches the created view to the window, registers clips with
 * ShadowMediaPlayer and calls the TextureView's surface listener by hand. Results are read from
 * Host.events, whose entries start with "AlviAlphaVideo.".
 */
package modules

import android.app.Activity
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.TextureView
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class AlphaVideoTest {
    private val host = Host()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val view = host.registry.createView("AlviAlphaVideo", activity).also {
        (activity.window.decorView as ViewGroup).addView(it)
    }

    /**
     * Registers the URI with a duration of ms and no preparation delay, and returns it as the
     * source prop string.
     */
    private fun clip(name: String, ms: Int) = Uri.parse("file:///sdcard/$name").also {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), it), ShadowMediaPlayer.MediaInfo(ms, 0))
    }.toString()

    private fun surfaceAvailable() =
        ((view as ViewGroup).getChildAt(0) as TextureView).surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 32, 24)

    @Test
    fun clipPlaysToTheEndAndReleaseStopsIt() {
        host.registry.setProp("AlviAlphaVideo", view, "muted", null)
        host.registry.setProp("AlviAlphaVideo", view, "source", clip("short.mp4", 100))
        surfaceAvailable()
        // The 100 ms clip plays out and onEnd arrives with an empty body.
        assertTrue(host.waitFor("AlviAlphaVideo.onEnd {}"))

        host.registry.setProp("AlviAlphaVideo", view, "source", clip("long.mp4", 500))
        // The view is destroyed right after a new source is set, so waitFor spends its full two
        // seconds and finds nothing.
        host.registry.destroyView("AlviAlphaVideo", view)
        // The released renderer sends nothing more.
        assertFalse(host.waitFor("AlviAlphaVideo.onError"))
        assertEquals(listOf("AlviAlphaVideo.onEnd {}"), host.events)
    }

    @Test
    fun unplayableSourceReachesOnError() {
        surfaceAvailable()
        host.registry.setProp("AlviAlphaVideo", view, "source", "file:///sdcard/missing.mp4")
        assertTrue(host.waitFor("AlviAlphaVideo.onError {message="))
        // Only the error event arrives, with no onEnd.
        assertEquals(1, host.events.size)
    }
}
