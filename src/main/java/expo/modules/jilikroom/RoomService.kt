/*
 * Foreground service that keeps the live room running while the app is in the background. The
 * SHOW action posts an ongoing notification with the room's title, text and a leave button, and
 * moves the service to the foreground as a microphone or media playback service. The leave button
 * comes back to the service as the LEAVE action, which calls the leave listener. While the service
 * runs, phone call state is watched, and each change between a call and no call reaches the call
 * listener.
 */
package expo.modules.jilikroom

import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.telephony.PhoneStateListener
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

class RoomService : Service() {

    /**
     * Whether a call rang or was active at the last state change, so only changes are reported.
     */
    private var inCall = false
    /** Registered on Android 12 and later; phoneListener before that. */
    private var telephonyCallback: TelephonyCallback? = null
    private var phoneListener: PhoneStateListener? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        listenForCalls()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_SHOW -> show(intent)
            ACTION_LEAVE -> leaveListener?.invoke()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        val telephony = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        telephonyCallback?.let { telephony.unregisterTelephonyCallback(it) }
        @Suppress("DEPRECATION")
        phoneListener?.let { telephony.listen(it, PhoneStateListener.LISTEN_NONE) }
        telephonyCallback = null
        phoneListener = null
        super.onDestroy()
    }

    private fun show(intent: Intent) {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName(getString(R.string.room_channel))
                .build()
        )
        val leave = PendingIntent.getService(
            this, 0, Intent(this, RoomService::class.java).setAction(ACTION_LEAVE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.room_notification)
            .setContentTitle(intent.getStringExtra("title"))
            .setContentText(intent.getStringExtra("text"))
            .setOngoing(true)
            .addAction(0, intent.getStringExtra("leave"), leave)
            .build()
        // ServiceCompat drops the type on Android versions that have none.
        val type = if (intent.getBooleanExtra("mic", false)) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        } else {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
        }
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, type)
    }

    private fun listenForCalls() {
        val telephony = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // Without the phone state permission no call state is reported, and the room goes on.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val callback = object : TelephonyCallback(), TelephonyCallback.CallStateListener {
                    override fun onCallStateChanged(state: Int) = onCallState(state)
                }
                telephony.registerTelephonyCallback(mainExecutor, callback)
                telephonyCallback = callback
            } else {
                @Suppress("DEPRECATION")
                val listener = object : PhoneStateListener() {
                    @Deprecated("Deprecated in Java")
                    override fun onCallStateChanged(state: Int, phoneNumber: String?) = onCallState(state)
                }
                @Suppress("DEPRECATION")
                telephony.listen(listener, PhoneStateListener.LISTEN_CALL_STATE)
                phoneListener = listener
            }
        } catch (_: SecurityException) {}
    }

    /** Ringing and off-hook both count as a call; idle ends it. */
    private fun onCallState(state: Int) {
        val now = state != TelephonyManager.CALL_STATE_IDLE
        if (now == inCall) return
        inCall = now
        callListener?.invoke(now)
    }

    companion object {
        const val ACTION_SHOW = "expo.modules.jilikroom.SHOW"
        private const val ACTION_LEAVE = "expo.modules.jilikroom.LEAVE"
        private const val CHANNEL_ID = "jilik_room"
        private const val NOTIFICATION_ID = 1

        private var leaveListener: (() -> Unit)? = null
        private var callListener: ((Boolean) -> Unit)? = null

        fun setLeaveListener(listener: (() -> Unit)?) {
            leaveListener = listener
        }

        fun setCallListener(listener: ((Boolean) -> Unit)?) {
            callListener = listener
        }
    }
}
