/*
 * Stand-in for the audio processor interface of @livekit/react-native (see LiveKitReactNative.kt),
 * written from app.music.MusicPlayer, which implements it.
 */
package com.livekit.reactnative.audio.processing

import java.nio.ByteBuffer

interface AudioProcessorInterface {
    fun isEnabled(): Boolean
    fun getName(): String
    fun initializeAudioProcessing(sampleRateHz: Int, channels: Int)
    fun resetAudioProcessing(newRate: Int)
    fun processAudio(sampleRateHz: Int, channels: Int, buffer: ByteBuffer)
}
