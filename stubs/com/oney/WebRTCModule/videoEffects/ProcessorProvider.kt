/*
 * Stand-in for react-native-webrtc's videoEffects registry, which npm ships only as sources: named
 * processor factories, from which the camera path builds the processor that each frame goes
 * through.
 */
package com.oney.WebRTCModule.videoEffects

import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame

interface VideoFrameProcessor {
    fun process(frame: VideoFrame, textureHelper: SurfaceTextureHelper): VideoFrame?
}

interface VideoFrameProcessorFactoryInterface {
    fun build(): VideoFrameProcessor
}

object ProcessorProvider {
    private val factories = HashMap<String, VideoFrameProcessorFactoryInterface>()

    fun addProcessor(name: String, factory: VideoFrameProcessorFactoryInterface) {
        synchronized(factories) { factories[name] = factory }
    }

    fun getProcessor(name: String): VideoFrameProcessor? = synchronized(factories) { factories[name] }?.build()
}
