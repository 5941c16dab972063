/*
 * Connects the JavaScript app to a foreground room service, a music player and picture-in-picture.
 * OnCreate routes the service and player callbacks to JS events, and OnDestroy clears those
 * callbacks and stops playback. setPip stores the flag and attaches a PiP-change listener to the
 * current activity, moving it when the activity changes. On Android 12 and later, setPip also sets
 * auto-enter params. On 8 to 11, the user-leave hook enters PiP by hand.
 */
package expo.modules.jilikroom

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Rational

import androidx.activity.ComponentActivity
import androidx.core.app.PictureInPictureModeChangedInfo
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.core.util.Consumer

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import app.music.MusicPlayer

class JilikRoomModule : Module() {

    /**
     * Read by the user-leave hook. It is set before setPip's checks, so the flag is kept even when
     * setPip returns false.
     */
    private var pipEnabled: Boolean = false
    /**
     * The activity that holds pipInfoListener, kept so the listener can be removed from it when
     * another activity takes over.
     */
    private var activity: ComponentActivity? = null

    private val pipInfoListener =
        Consumer<PictureInPictureModeChangedInfo> { info -> sendPipInfo(info) }

    /**
     * Throws if the React context is no longer available.
     */
    private val context: Context
        get() = requireNotNull(appContext.reactContext)

    override fun definition() = ModuleDefinition {
        Name("JilikRoom")
        Events("onLeave", "onCall", "onPip", "onMusic")

        OnCreate {
            RoomService.setLeaveListener { sendEvent("onLeave", bundleOf()) }
            RoomService.setCallListener { sendEvent("onCall", bundleOf("on" to it)) }
            MusicPlayer.setListener { sendEvent("onMusic", bundleOf("state" to it)) }
        }

        // Clears every listener set in OnCreate, and the PiP listener set by setPip, so no further
        // events are sent after the module is destroyed.
        OnDestroy {
            activity?.removeOnPictureInPictureModeChangedListener(pipInfoListener)
            activity = null
            RoomService.setLeaveListener(null)
            RoomService.setCallListener(null)
            MusicPlayer.setListener(null)
            MusicPlayer.stop()
        }

        Function("start") { title: String, text: String, leave: String, mic: Boolean ->
            val intent = Intent(context, RoomService::class.java)
                .setAction(RoomService.ACTION_SHOW)
                .putExtra("title", title)
                .putExtra("text", text)
                .putExtra("leave", leave)
                .putExtra("mic", mic)
            // Reports false to JS instead of throwing when the system refuses to start the
            // foreground service.
            return@Function try { ContextCompat.startForegroundService(context, intent); true } catch (_: RuntimeException) { false }
        }

        Function("stop") {
            context.stopService(Intent(context, RoomService::class.java))
            Unit
        }

        Function("musicStart") { url: String ->
            MusicPlayer.play(context, url)
        }

        Function("musicPause") { paused: Boolean ->
            MusicPlayer.setPaused(paused)
        }

        Function("musicStop") {
            MusicPlayer.stop()
        }

        Function("musicVolume") { volume: Double ->
            MusicPlayer.setVolume(volume.toFloat())
        }

        Function("musicVoice") { enabled: Boolean ->
            MusicPlayer.setGainEnabled(enabled)
        }

        Function("setPip") { enabled: Boolean ->
            pipEnabled = enabled
            val act = appContext.currentActivity as? ComponentActivity ?: return@Function false

            if (!act.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return@Function false
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@Function false

            // Listener setup and params run later on the UI thread, so true is returned before
            // this block has run.
            act.runOnUiThread {
                if (activity !== act) {
                    activity?.removeOnPictureInPictureModeChangedListener(pipInfoListener)
                    act.addOnPictureInPictureModeChangedListener(pipInfoListener)
                    activity = act
                }
                // Auto-enter follows enabled, so setPip(false) turns auto-enter off on Android 12
                // and later.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    act.setPictureInPictureParams(buildPipParams(enabled))
                }
            }
            return@Function true
        }

        // Before Android 12 there is no auto-enter, so PiP is entered manually when the user leaves
        OnUserLeavesActivity {
            if (!pipEnabled) return@OnUserLeavesActivity
            // On Android 12 and later the auto-enter params from setPip already cover leaving the
            // app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return@OnUserLeavesActivity
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return@OnUserLeavesActivity
            val act = appContext.currentActivity as? Activity ?: return@OnUserLeavesActivity

            try {
                // An IllegalStateException from a refused PiP entry is ignored, so leaving the app
                // goes on normally.
                act.enterPictureInPictureMode(buildPipParams(true))
            } catch (_: IllegalStateException) {}
        }
    }

    private fun buildPipParams(auto: Boolean): PictureInPictureParams {
        // A portrait window, 9 wide by 16 tall.
        val b = PictureInPictureParams.Builder()
            .setAspectRatio(Rational(9, 16))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(auto)
        }
        return b.build()
    }

    /**
     * Sends on as true while the activity is in PiP and false after it leaves.
     */
    private fun sendPipInfo(info: PictureInPictureModeChangedInfo) {
        sendEvent("onPip", bundleOf("on" to info.isInPictureInPictureMode))
    }
}
