/*
 * The README's start: one run that does the host's part and no more. Inside a Robolectric
 * application and activity it loads the modules from expo-module.config.json through the stand-in
 * registry, calls their functions, plays the system's part (the started service, the leave button,
 * a phone call, LiveKit's mic frames, a PiP change, the user leaving, the video surface), and
 * prints the return values and the JS events that come back.
 */
package example

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.SurfaceTexture
import android.media.MediaFormat
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.TextureView
import androidx.activity.ComponentActivity
import com.livekit.reactnative.LiveKitReactNative
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import expo.modules.alvibeauty.BeautyLook
import expo.modules.jilikroom.RoomService
import expo.modules.kotlin.ModuleRegistry
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Each step prints what a host app would see: return values from host.call, and every JS event
 * through the registry's callback.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Shows a Bundle body as a map of its keys to values, so the printed event lists its contents;
     * any other body prints as it is.
     */
    private fun show(body: Any?): Any? = if (body is Bundle) body.keySet().associateWith { body.get(it) } else body

    /**
     * Sleeps in real time so work on other threads (the decoder, the render thread) can go on,
     * then runs the main-looper tasks due within the same span.
     */
    private fun idle(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        // With this permission RoomService registers its call listener; without it the
        // SecurityException is swallowed and the ringing below reports nothing.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        // Turns on the PiP feature, which setPip needs before it can return true.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Loads the modules named in the config file; the lambda receives every JS event a module
        // sends.
        val host = ModuleRegistry(app, File("expo-module.config.json")) { module, event, body ->
            println("  JS event $module.$event ${show(body)}")
        }
        // setPip reads the activity from here, so this must be set before the PiP calls.
        host.appContext.currentActivity = activity

        println("== JilikRoom: room service")
        println("start(\"Room\", \"Live now\", \"Leave\", true) -> ${host.call("JilikRoom", "start", "Room", "Live now", "Leave", true)}")
        // Robolectric only records the started service, so its intent is taken here and the
        // service is built and driven by hand.
        val started = shadowOf(app).nextStartedService
        // create registers the call listener; startCommand with the SHOW intent posts the
        // notification and moves the service to the foreground.
        val service = Robolectric.buildService(RoomService::class.java, started).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        println("notification: ${notification.extras.getString("android.title")} / ${notification.extras.getString("android.text")} / button ${notification.actions[0].title}")
        println("foreground service type: ${service.get().foregroundServiceType}")
        println("the user presses ${notification.actions[0].title}:")
        // The button's PendingIntent carries the LEAVE intent, and sending it to the service calls
        // the leave listener.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).savedIntent).startCommand(0, 2)
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        println("a call rings, then ends:")
        // Ringing then idle reports true then false to the call listener, each once, since only
        // changes are reported.
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        // The Android 12+ callback runs on the main executor, so the looper has to run before
        // those events arrive.
        shadowOf(Looper.getMainLooper()).idle()
        host.call("JilikRoom", "stop")
        println("stop(); service stopped: ${shadowOf(app).nextStoppedService?.component?.shortClassName}")
        // destroy unregisters the call listener.
        service.destroy()

        println("== JilikRoom: music mixed into the microphone")
        val song = File(app.cacheDir, "song.pcm")
        // 0.3 s of a 440 Hz tone, 16-bit mono at 48 kHz; the shadow extractor and decoder play the device.
        val pcm = ByteBuffer.allocate(28_800).order(ByteOrder.nativeOrder())
        // Sample i is 16,000 × sin(2π·440·i/48,000); 14,400 samples at 2 bytes each fill the
        // 28,800 bytes.
        for (i in 0 until 14_400) pcm.putShort((sin(i * 440.0 * 2 * Math.PI / 48_000) * 16_000).toInt().toShort())
        song.writeBytes(pcm.array())
        val format = MediaFormat.createAudioFormat("audio/raw", 48_000, 1)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(song), null), format, song.readBytes())
        // The decoder copies input to output, so the module gets the PCM exactly as written.
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })
        // Before LiveKitReactNative.setup, musicStart returns false.
        println("musicStart before LiveKit is set up -> ${host.call("JilikRoom", "musicStart", Uri.fromFile(song).toString())}")
        LiveKitReactNative.setup()
        println("musicStart(song) -> ${host.call("JilikRoom", "musicStart", Uri.fromFile(song).toString())}")
        idle(300)
        host.call("JilikRoom", "musicVolume", 0.5)
        // 480 floats of 1000 make 1,920 bytes, 10 ms of 48 kHz mono; rewind so processCapture
        // reads from the first sample.
        val frame = { ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder()).apply { repeat(480) { putFloat(1000f) }; rewind() } }
        // processCapture mixes in place, and asFloatBuffer reads the same bytes back.
        val mixed = frame().also { LiveKitReactNative.audioProcessingController.processCapture(48_000, 1, it) }.asFloatBuffer()
        println("mic frame of 1000.0 after mixing: ${(100 until 104).map { mixed[it] }}")
        host.call("JilikRoom", "musicPause", true)
        // While paused the mic frame passes through as 1000.
        val paused = frame().also { LiveKitReactNative.audioProcessingController.processCapture(48_000, 1, it) }.asFloatBuffer()
        println("while paused: ${(100 until 104).map { paused[it] }}")
        host.call("JilikRoom", "musicPause", false)
        // With voice off the mic is dropped and only the music remains.
        host.call("JilikRoom", "musicVoice", false)
        val voiceOff = frame().also { LiveKitReactNative.audioProcessingController.processCapture(48_000, 1, it) }.asFloatBuffer()
        println("voice off: ${(100 until 104).map { voiceOff[it] }}")
        // Three frames have used 1,440 samples; 40 more need 19,200, more than the song's 14,400,
        // so the song reaches its end.
        repeat(40) { LiveKitReactNative.audioProcessingController.processCapture(48_000, 1, frame()) }
        host.call("JilikRoom", "musicStop")

        println("== JilikRoom: picture-in-picture")
        println("setPip(true) -> ${host.call("JilikRoom", "setPip", true)}")
        // Runs what setPip left on the main looper before the activity's PiP change is delivered.
        shadowOf(Looper.getMainLooper()).idle()
        println("the activity enters PiP:")
        activity.onPictureInPictureModeChanged(true, Configuration())
        println("the activity leaves PiP:")
        activity.onPictureInPictureModeChanged(false, Configuration())
        // On Android 12 and later this is left to auto-enter, so the activity does not go into PiP
        // here.
        host.onUserLeavesActivity()
        println("user leaves on Android ${android.os.Build.VERSION.SDK_INT}: auto-enter covers it, in PiP by hand: ${activity.isInPictureInPictureMode}")

        println("== AlviBeauty")
        // The constant is the name under which WebRTC's ProcessorProvider knows the beauty
        // processor.
        println("processor -> ${host.constant("AlviBeauty", "processor")}")
        println("registry builds: ${ProcessorProvider.getProcessor("alvi-beauty")?.javaClass?.name}")
        // The five values fill the look's first five fields; the fair value is kept.
        host.call("AlviBeauty", "setLook", 0.6, 0.2, 0.1, 0.3, 1.1)
        println("after setLook(0.6, 0.2, 0.1, 0.3, 1.1): ${BeautyLook.current}")
        host.call("AlviBeauty", "setFair", 0.4)
        println("after setFair(0.4): ${BeautyLook.current}")

        println("== AlviAlphaVideo")
        val clip = Uri.parse("file:///sdcard/clip.mp4")
        // Registers a 400 ms clip with no preparation delay, so the shadow player can play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, clip), ShadowMediaPlayer.MediaInfo(400, 0))
        val view = host.createView("AlviAlphaVideo", activity)
        (activity.window.decorView as android.view.ViewGroup).addView(view)
        host.setProp("AlviAlphaVideo", view, "source", clip.toString())
        host.setProp("AlviAlphaVideo", view, "muted", true)
        println("source $clip, muted; the surface becomes available:")
        // The created view is a ViewGroup whose first child is the TextureView.
        val texture = (view as android.view.ViewGroup).getChildAt(0) as TextureView
        // Robolectric makes no real surface, so the listener is called by hand with a 320×240
        // texture.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 320, 240)
        // One second of steps is longer than the 400 ms clip, so onEnd arrives.
        repeat(10) { idle(100) }
        println("a source that cannot be played:")
        // No media info is registered for this URI, so the player fails and onError carries the
        // message.
        host.setProp("AlviAlphaVideo", view, "source", "file:///sdcard/missing.mp4")
        repeat(3) { idle(100) }
        host.destroyView("AlviAlphaVideo", view)
        host.destroy()
    }
}
