/*
 * Checks the AlviBeauty module: its processor constant and the instance ProcessorProvider returns
 * for it, how setLook and setFair combine in BeautyLook.current, and how the shared
 * BeautyProcessor handles frames when shader compilation fails. FailingGles replaces GLES20 for
 * the second test only and counts the shaders created.
 */
package modules

import android.graphics.Matrix
import android.opengl.GLES20
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import expo.modules.alvibeauty.BeautyLook
import expo.modules.alvibeauty.BeautyProcessor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.webrtc.SurfaceTextureHelper
import org.webrtc.TextureBufferImpl
import org.webrtc.VideoFrame

@RunWith(RobolectricTestRunner::class)
class BeautyTest {
    /**
     * A 64×48 texture frame of the given type, texture id 1, identity matrix.
     */
    private fun frame(type: VideoFrame.TextureBuffer.Type) =
        VideoFrame(TextureBufferImpl(64, 48, type, 1, Matrix(), null, null, null), 0, 0)

    @Test
    fun moduleRegistersTheProcessorAndSetsTheLook() {
        val host = Host()
        assertEquals("alvi-beauty", host.registry.constant("AlviBeauty", "processor"))
        // The provider returns the module's shared instance itself, not a copy.
        assertSame(BeautyProcessor.shared, ProcessorProvider.getProcessor("alvi-beauty"))
        host.registry.call("AlviBeauty", "setFair", 0.4)
        host.registry.call("AlviBeauty", "setLook", 0.6, 0.2, 0.1, 0.3, 1.1)
        // The sixth field is fair; setLook left the 0.4 from the earlier setFair in place.
        assertEquals(BeautyLook(0.6f, 0.2f, 0.1f, 0.3f, 1.1f, 0.4f), BeautyLook.current)
        host.registry.call("AlviBeauty", "setFair", 0.7)
        assertEquals(BeautyLook(0.6f, 0.2f, 0.1f, 0.3f, 1.1f, 0.7f), BeautyLook.current)
    }

    /** GLES20 whose shaders never compile, and which counts the shaders made. */
    @Implements(GLES20::class)
    class FailingGles {
        companion object {
            /**
             * Kept in the companion, so the test can read the count the shadow has built up.
             */
            var shaders = 0

            @JvmStatic @Implementation
            fun glCreateShader(type: Int): Int = ++shaders
        }
    }

    @Test
    @Config(shadows = [FailingGles::class])
    fun framesThatCannotBeProcessedAreSkipped() {
        val helper = SurfaceTextureHelper.create("camera", null)
        // An RGB frame gives null.
        assertNull(BeautyProcessor.shared.process(frame(VideoFrame.TextureBuffer.Type.RGB), helper))
        // The setup fails once; later frames of that helper are skipped without a new setup.
        assertNull(BeautyProcessor.shared.process(frame(VideoFrame.TextureBuffer.Type.OES), helper))
        val made = FailingGles.shaders
        assertNull(BeautyProcessor.shared.process(frame(VideoFrame.TextureBuffer.Type.OES), helper))
        // An unchanged count shows that no shaders were created for this frame.
        assertEquals(made, FailingGles.shaders)
        helper.dispose()
    }
}
