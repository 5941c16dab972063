/*
 * Checks setPip and the onPip event: the PiP listener follows the registry's current activity,
 * leaving the app is left to auto-enter, a destroyed registry sends no more events, and setPip
 * returns false with no activity or without the PiP feature.
 */
package modules

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Looper
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PipTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun activity() = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun setPipFollowsTheCurrentActivityAndSendsOnPip() {
        // The feature must be on before setPip can return true.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val host = Host()
        val first = activity()
        host.registry.appContext.currentActivity = first
        assertEquals(true, host.registry.call("JilikRoom", "setPip", true))
        // Runs what setPip left on the main looper before the PiP change arrives.
        shadowOf(Looper.getMainLooper()).idle()
        first.onPictureInPictureModeChanged(true, Configuration())
        assertEquals(listOf("JilikRoom.onPip {on=true}"), host.events)

        // The listener moves to the activity that took over.
        val second = activity()
        host.registry.appContext.currentActivity = second
        assertEquals(true, host.registry.call("JilikRoom", "setPip", false))
        shadowOf(Looper.getMainLooper()).idle()
        // The first activity's change is ignored now; only the second one sends onPip.
        first.onPictureInPictureModeChanged(false, Configuration())
        second.onPictureInPictureModeChanged(false, Configuration())
        assertEquals(listOf("JilikRoom.onPip {on=true}", "JilikRoom.onPip {on=false}"), host.events)

        // On Android 12 and later leaving the app is left to auto-enter.
        host.registry.call("JilikRoom", "setPip", true)
        host.registry.onUserLeavesActivity()
        assertFalse(second.isInPictureInPictureMode)

        // A destroyed module, as on a reload, leaves the activity without its listener.
        host.registry.destroy()
        second.onPictureInPictureModeChanged(true, Configuration())
        // Still the two earlier events; nothing arrived after destroy.
        assertEquals(2, host.events.size)
    }

    @Test
    fun setPipIsFalseWithoutActivityOrFeature() {
        val host = Host()
        // No current activity, so setPip returns false.
        assertEquals(false, host.registry.call("JilikRoom", "setPip", true))
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false)
        host.registry.appContext.currentActivity = activity()
        // With an activity but the feature off, it is still false, and neither case sends an
        // event.
        assertEquals(false, host.registry.call("JilikRoom", "setPip", true))
        assertTrue(host.events.isEmpty())
    }
}
