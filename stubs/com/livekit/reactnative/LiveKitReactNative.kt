/*
 * Stand-in for @livekit/react-native's LiveKitReactNative, which npm ships only as sources. The
 * audio processing controller exists once the host has set LiveKit up; before that, reading it
 * throws IllegalStateException. The controller holds the capture post-processor and runs each
 * 10 ms mic frame that the host captures through it.
 */
package com.livekit.reactnative

import com.livekit.reactnative.audio.processing.AudioProcessorInterface
import java.nio.ByteBuffer

object LiveKitReactNative {
    private var controller: AudioProcessingController? = null

    val audioProcessingController: AudioProcessingController
        get() = controller ?: throw IllegalStateException("LiveKitReactNative.setup has not been called")

    /** The host's part: called once when the app starts LiveKit. */
    fun setup() {
        if (controller == null) controller = AudioProcessingController()
    }
}

class AudioProcessingController {
    private var capturePostProcessor: AudioProcessorInterface? = null
    private var rate = 0

    fun setCapturePostProcessor(processor: AudioProcessorInterface?) {
        capturePostProcessor = processor
        rate = 0
    }

    /** Runs one captured mic frame through the post-processor, as the capture path does. */
    fun processCapture(sampleRateHz: Int, channels: Int, frame: ByteBuffer) {
        val processor = capturePostProcessor ?: return
        if (!processor.isEnabled()) return
        if (rate == 0) processor.initializeAudioProcessing(sampleRateHz, channels)
        else if (rate != sampleRateHz) processor.resetAudioProcessing(sampleRateHz)
        rate = sampleRateHz
        processor.processAudio(sampleRateHz, channels, frame)
    }
}
