/*
 * Tests RoomService as JS reaches it, through the JilikRoom module's start and stop functions. The
 * first test starts the service and checks its foreground notification. It then fires the Leave
 * action and changes the call state, and checks the events that reach JS. After the service is
 * destroyed, no further events may arrive. The second test checks that start returns false when
 * the system refuses a foreground service start.
 */
package modules

import android.Manifest
import android.app.ForegroundServiceStartNotAllowedException
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Looper
import android.telephony.TelephonyManager
import expo.modules.jilikroom.RoomService
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomServiceTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startShowsTheRoomAndReportsLeaveAndCalls() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val host = Host()
        assertEquals(true, host.registry.call("JilikRoom", "start", "Room", "Live now", "Leave", false))
        // Builds the service from the exact intent that start issued, so onStartCommand reads the
        // same extras; the arguments are flags 0 and start id 1.
        val service = Robolectric.buildService(RoomService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Room", notification.extras.getString("android.title"))
        assertEquals("Live now", notification.extras.getString("android.text"))
        assertEquals("Leave", notification.actions[0].title)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, service.get().foregroundServiceType)

        // Replaying the intent saved in the first action's PendingIntent simulates a tap on Leave.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        // OFFHOOK followed by RINGING must produce only one onCall with on=true.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // Runs the callbacks posted to the main looper so the events exist before the assertion.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("JilikRoom.onLeave {}", "JilikRoom.onCall {on=true}", "JilikRoom.onCall {on=false}"), host.events)

        host.registry.call("JilikRoom", "stop")
        assertEquals(RoomService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        service.destroy()
        // A call state change after destroy must add no event, so the count stays at three.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(3, host.events.size)
    }

    @Test
    fun startIsFalseWhenTheSystemRefuses() {
        val refusing = object : ContextWrapper(app) {
            override fun startForegroundService(service: Intent) = throw ForegroundServiceStartNotAllowedException("in background")
        }
        assertEquals(false, Host(refusing).registry.call("JilikRoom", "start", "Room", "Live now", "Leave", true))
    }
}
