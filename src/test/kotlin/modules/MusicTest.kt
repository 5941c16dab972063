/*
 * Checks music mixed into the LiveKit microphone: musicStart fails until LiveKit is set up, and
 * after that volume, pause and voice off each change a mic frame as expected. The song ends and
 * sends "ended"; a file that cannot be decoded sends "error". Tests share LiveKit's setup, so they
 * run in name order.
 */
package modules

import android.media.MediaFormat
import android.net.Uri
import com.livekit.reactnative.LiveKitReactNative
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

// LiveKit stays set up once a test has set it up, so the test that first finds it missing runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner::class)
class MusicTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sends 480 samples of 1000 (10 ms at 48 kHz mono) through processCapture and returns the
     * processed samples.
     */
    private fun micFrame(): FloatArray {
        val frame = ByteBuffer.allocateDirect(1920).order(ByteOrder.nativeOrder())
        repeat(480) { frame.putFloat(1000f) }
        frame.rewind()
        LiveKitReactNative.audioProcessingController.processCapture(48_000, 1, frame)
        return FloatArray(480) { frame.asFloatBuffer()[it] }
    }

    @Test
    fun songIsMixedIntoTheMicUntilItEnds() {
        val host = Host()
        // 9,600 bytes give 4,800 16-bit samples of 0x2000 in little-endian order: 0.1 s, or ten
        // 480-sample frames.
        val song = File(app.cacheDir, "song.pcm").apply { writeBytes(ByteArray(9_600) { if (it % 2 == 1) 0x20 else 0 }) }
        val uri = Uri.fromFile(song).toString()
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.fromFile(song), null),
            MediaFormat.createAudioFormat("audio/raw", 48_000, 1), song.readBytes())
        ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { input, output -> output.put(input) })

        assertEquals(false, host.registry.call("JilikRoom", "musicStart", uri))
        LiveKitReactNative.setup()
        assertEquals(true, host.registry.call("JilikRoom", "musicStart", uri))
        // Real time for the decoder to run ahead of the mic frames.
        Thread.sleep(300)
        // Each sample is 0x2000 / 32768 = 0.25 of full scale, at volume 0.5.
        host.registry.call("JilikRoom", "musicVolume", 0.5)
        // 0.25 × 0.5 × 32,768 = 4,096 added to the mic's 1000, giving 5,096.
        assertEquals(1000f + 0.125f * 32768f, micFrame()[0])
        host.registry.call("JilikRoom", "musicPause", true)
        assertEquals(1000f, micFrame()[0])
        host.registry.call("JilikRoom", "musicPause", false)
        host.registry.call("JilikRoom", "musicVoice", false)
        assertEquals(0.125f * 32768f, micFrame()[0])
        // Three frames plus 20 more use 11,040 samples, past the song's 4,800, so it ends.
        repeat(20) { micFrame() }
        assertEquals(listOf("playing", "paused", "playing", "ended").map { "JilikRoom.onMusic {state=$it}" }, host.events)
        // After the end the mic passes unchanged.
        assertEquals(1000f, micFrame()[0])
    }

    @Test
    fun undecodableFileGivesError() {
        val host = Host()
        LiveKitReactNative.setup()
        // The call still returns true; the failure comes later as an event.
        assertEquals(true, host.registry.call("JilikRoom", "musicStart", "file:///sdcard/missing.mp3"))
        assertTrue(host.waitFor("JilikRoom.onMusic {state=error}"))
    }
}
