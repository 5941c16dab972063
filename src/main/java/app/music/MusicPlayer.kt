/*
 * Mixes a decoded song into each microphone capture frame on the LiveKit capture path, and plays a
 * mono copy of the song through a local AudioTrack. play() resets the shared ring buffer and
 * starts a decoder thread. That thread resamples the song to mono at the mic rate and writes it in
 * through pushSample. processAudio reads the buffer on the audio thread and mixes it into the
 * frame. All ring-buffer indices and counts are guarded by lock: the decoder waits on it while the
 * buffer is full, and the consumer notifies it after each frame.
 */
package app.music

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import com.livekit.reactnative.LiveKitReactNative
import com.livekit.reactnative.audio.processing.AudioProcessorInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import kotlin.math.abs
import kotlin.math.max

/**
 * Capture post-processor that mixes a decoded song into the local microphone frames.
 *
 * The song is decoded on a background thread into a ring buffer, mixed into every microphone
 * frame, and a mono copy is also played through a local AudioTrack.
 */
object MusicPlayer : AudioProcessorInterface {
    /**
     * Holds 192,000 mono floats, which is four seconds of song at 48 kHz.
     */
    private const val BUFFER_SIZE = 192_000

    private val ringBuffer = FloatArray(BUFFER_SIZE)
    private val lock = Object()
    private var readIndex = 0
    private var writeIndex = 0
    /**
     * Number of unread samples between readIndex and writeIndex. With this count, the buffer can
     * tell full from empty even when the two indices are equal.
     */
    private var bufferedCount = 0

    @Volatile private var playing = false
    @Volatile private var paused = false
    /**
     * Set by the decoder once the file is fully decoded. processAudio reports "ended" only after
     * this is set and bufferedCount has also drained to zero.
     */
    @Volatile private var finished = false
    private var playbackThread: Thread? = null
    /** Mic sample rate the decoder resamples to. */
    @Volatile private var sampleRate = 48_000
    /** Song volume in [0,1]. */
    @Volatile private var volume = 0.7f
    /** Mic gain: 0 mutes the voice while the song keeps playing. */
    @Volatile private var gain = 1f
    private var listener: ((String) -> Unit)? = null

    // Scale of the mic floats, learned in updatePeak
    private var sampleLimit = 32768f
    /**
     * Once locked, sampleLimit is fixed and updatePeak stops scanning frames.
     */
    private var levelLocked = false
    private var peakLevel = 0f
    private var frameCount = 0

    private var audioTrack: AudioTrack? = null
    /**
     * Rate the current AudioTrack was built for. Zero means there is no track, so the next write
     * builds one.
     */
    private var trackSampleRate = 0

    /**
     * Reused per frame for the monitor copy. It is reallocated only when the frame length changes.
     */
    private var scratchBuffer = ShortArray(0)

    /** Called with "playing" / "paused" / "ended" / "error". */
    fun setListener(callback: ((String) -> Unit)?) {
        listener = callback
    }

    /** Register on the mic path. Returns false if the processing controller is not available. */
    private fun attachProcessor(): Boolean = try {
        // Any IllegalStateException thrown while registering is reported as false, so play() gives
        // up before touching the buffer or starting a thread.
        LiveKitReactNative.audioProcessingController.setCapturePostProcessor(this)
        true
    } catch (e: IllegalStateException) {
        false
    }

    /** Start playing [uri], cancelling any previous track. Returns false if not ready. */
    fun play(context: Context, uri: String): Boolean {
        // stop() runs first so any earlier decoder thread sees playing == false and exits before
        // the buffer indices are reset.
        stop()
        if (!attachProcessor()) return false
        synchronized(lock) {
            readIndex = 0
            writeIndex = 0
            bufferedCount = 0
        }
        finished = false
        paused = false
        playing = true
        // The thread runs until the song ends, an error occurs, or stop() clears playing or
        // interrupts it.
        val thread = Thread({ decodeInBackground(context, uri) }, "jilik-music")
        thread.start()
        playbackThread = thread
        listener?.invoke("playing")
        return true
    }

    fun stop() {
        playing = false
        playbackThread?.interrupt()
        playbackThread?.join()
        playbackThread = null
        synchronized(lock) { lock.notifyAll() } // unblock a decoder waiting on a full buffer
        releaseTrack()
        // Restores the mic, so a voice muted with setGainEnabled(false) is not left silent after
        // the song.
        gain = 1f
    }

    fun setPaused(value: Boolean) {
        // Calls made while nothing is playing are ignored and no event is fired.
        if (!playing) return
        paused = value
        listener?.invoke(if (value) "paused" else "playing")
    }

    fun setGainEnabled(enabled: Boolean) {
        gain = if (enabled) 1f else 0f
    }

    /** Clamped to [0,1]. */
    fun setVolume(value: Float) {
        volume = value.coerceIn(0f, 1f)
    }

    /** Mixes the song into the mic frame and feeds the local monitor. */
    override fun processAudio(sampleRateHz: Int, channels: Int, buffer: ByteBuffer) {
        // if not playing or there is no frame, we do nothing
        if (!playing || channels <= 0) return
        buffer.order(ByteOrder.nativeOrder())
        // The sample count comes from the buffer capacity. For example, a 1,920-byte frame gives
        // 480 floats.
        val numFrames = buffer.capacity() / Float.SIZE_BYTES
        if (numFrames <= 0) return
        // Frames arrive in 10 ms chunks, so the mic rate follows from the chunk size.
        val frameRate = numFrames * 100
        // For example, 480 samples per 10 ms chunk gives 48,000 Hz. The decoder reads this value
        // to choose its resampling step.
        if (frameRate != sampleRate) {
            sampleRate = frameRate
        }

        val floats = buffer.asFloatBuffer()
        // Runs before mixing, so the peak is learned from the raw mic signal and not from the
        // added song.
        updatePeak(floats, numFrames)
        if (scratchBuffer.size != numFrames) scratchBuffer = ShortArray(numFrames)

        val finishedNow: Boolean
        synchronized(lock) {
            for (i in 0 until numFrames) {
                // Paused is same as empty buffer; zero is the correct "no song" sample.
                val sample = if (paused || bufferedCount <= 0) {
                    0f
                } else {
                    // Wraps to 0 after the last slot. The count drops by one for each sample
                    // consumed.
                    ringBuffer[readIndex].also { readIndex = (readIndex + 1) % ringBuffer.size
                        bufferedCount -= 1
                    }
                }
                val mic = floats[i] * gain
                val song = volume * sample
                // The song is in [-1,1], so multiplying by sampleLimit brings it to the mic's
                // scale. The sum is clamped to that same range. For example, with raw 16-bit mic
                // values, a song sample of 0.5 at volume 0.7 adds 11,468.8.
                floats.put(i, (mic + song * sampleLimit).coerceIn(-sampleLimit, sampleLimit))
                // mono copy for the local monitor
                scratchBuffer[i] = (sample * volume * Short.MAX_VALUE).toInt().toShort()
            }
            // Read under the lock, so the decoder cannot add samples between the finished check
            // and the count check.
            finishedNow = finished && bufferedCount == 0
            // Wakes a decoder blocked in pushSample, because this frame has freed slots.
            lock.notifyAll()
        }
        writeToTrack(scratchBuffer, frameRate)
        // Fires "ended" once: playing is now false, so later frames return at the top of this
        // method.
        if (finishedNow) {
            playing = false
            releaseTrack()
            listener?.invoke("ended")
        }
    }

    override fun getName(): String = "jilik-music"

    override fun isEnabled(): Boolean = true

    override fun initializeAudioProcessing(sampleRateHz: Int, channels: Int) {
        sampleRate = sampleRateHz
    }

    override fun resetAudioProcessing(newRate: Int) {
        sampleRate = newRate
    }

    /** Learn the float scale (0..1 vs raw 16-bit). A peak above 2.0 means raw 16-bit values. */
    private fun updatePeak(buffer: FloatBuffer, numFrames: Int) {
        if (levelLocked) return
        // Keeps the largest absolute value seen across all frames since start.
        for (i in 0 until numFrames) peakLevel = maxOf(peakLevel, abs(buffer[i]))
        frameCount++
        when {
            // Normalized floats stay near [-1,1], so any peak above 2 can only come from raw
            // 16-bit samples.
            peakLevel > 2f -> {
                sampleLimit = 32768f
                levelLocked = true
            }
            frameCount > 300 && peakLevel > 0.0005f -> { // ~3s of mic
                sampleLimit = 1f
                levelLocked = true
            }
        }
    }

    /** Local monitor, so the singer hears the backing track over their own voice. */
    @Synchronized private fun writeToTrack(samples: ShortArray, sampleRateHz: Int) {
        // A stop() that has already released the track is not followed by a new one.
        if (!playing) return
        // A change of mic rate tears down the old track and builds a new one, because an
        // AudioTrack's sample rate is fixed when it is built.
        if (trackSampleRate != sampleRateHz) {
            releaseTrack()
            val track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(sampleRateHz)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                )
                // half a second of 16-bit mono frames
                .setBufferSizeInBytes(sampleRateHz)
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setSessionId(AudioManager.AUDIO_SESSION_ID_GENERATE)
                .build()
            track.play()
            audioTrack = track
            trackSampleRate = sampleRateHz
        }
        // Non-blocking: whatever does not fit is dropped so the audio worker never stalls.
        audioTrack?.write(samples, 0, samples.size, AudioTrack.WRITE_NON_BLOCKING)
    }

    @Synchronized private fun releaseTrack() {
        audioTrack?.let {
            // stop() can throw on a track that is not in a playable state. Wrapping it in
            // runCatching keeps that from escaping, and the fields below are cleared either way.
            runCatching {
                it.stop()
                it.release()
            }
        }
        audioTrack = null
        trackSampleRate = 0
    }

    /** Thread entry: decodes with the application context. */
    private fun decodeInBackground(context: Context, uri: String) {
        decodeFile(context.applicationContext, uri)
    }

    /**
     * Decode an audio file to mono float PCM and feed the shared buffer.
     */
    private fun decodeFile(context: Context, uri: String) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(context, Uri.parse(uri), null)
            // Picks the first track whose MIME type starts with "audio/". If there is none, it
            // throws, and the catch below reports "error".
            val trackIndex = (0 until extractor.trackCount).firstOrNull {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("audio/") == true
            } ?: throw IllegalArgumentException("no audio")
            extractor.selectTrack(trackIndex)

            val format = extractor.getTrackFormat(trackIndex)
            val mime = format.getString(MediaFormat.KEY_MIME)!!
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            val info = MediaCodec.BufferInfo()
            // These come from the container. An INFO_OUTPUT_FORMAT_CHANGED result later replaces
            // them with the decoder's actual output format.
            var srcRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
            var srcChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
            // Fractional read position, in source frames, within the current output block.
            var cursor = 0.0
            var sawInputEos = false
            var sawOutputEos = false

            // Stops early when stop() clears playing; otherwise it runs until the decoder signals
            // end of stream.
            while (playing && !sawOutputEos) {
                if (!sawInputEos) {
                    // Waits at most 5 ms for an input slot. If none is free, the loop goes on to
                    // drain output.
                    val inIndex = codec.dequeueInputBuffer(5_000)
                    if (inIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inIndex)!!
                        val sampleSize = extractor.readSampleData(inputBuffer, 0)
                        if (sampleSize < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            sawInputEos = true

                        } else {
                            codec.queueInputBuffer(inIndex, 0, sampleSize, extractor.sampleTime, 0)
                            extractor.advance()
                        }
                    }
                }

                val outIndex = codec.dequeueOutputBuffer(info, 5_000)
                // Only the rate and channel count change here. The loop then asks for the next
                // output buffer.
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    srcRate = codec.outputFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                    srcChannels = codec.outputFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    continue
                }
                if (outIndex < 0) continue

                val out = codec.getOutputBuffer(outIndex)!!.order(ByteOrder.nativeOrder())
                val shorts = out.asShortBuffer()
                // Output is read as 16-bit PCM shorts. For example, 4,096 shorts of stereo give
                // 2,048 frames.
                val srcFrames = shorts.remaining() / maxOf(1, srcChannels)

                // Linear resample to the mic rate, downmixed to mono.
                val step = srcRate.toDouble() / sampleRate
                // Interpolation between frame i and frame i+1 needs i+1 to exist, so the loop
                // stops one frame before the block's end. With 44,100 Hz in and 48,000 Hz out, the
                // step is 0.91875.
                while (playing && cursor < srcFrames - 1) {
                    val i = cursor.toInt()
                    val frac = (cursor - i).toFloat()
                    var aMono = 0f
                    var bMono = 0f
                    for (c in 0 until srcChannels) {
                        aMono += shorts[i * srcChannels + c]
                        bMono += shorts[(i + 1) * srcChannels + c]
                    }
                    // Sums the channels at both neighbour frames, interpolates by frac, then
                    // divides by the channel count and by 32768 to give mono in [-1,1].
                    pushSample((aMono + (bMono - aMono) * frac) / srcChannels / 32768f)
                    cursor += step
                }
                cursor = max(0.0, cursor - srcFrames) // carry the fraction into the next block

                codec.releaseOutputBuffer(outIndex, false)
                // The output buffer is released before the end-of-stream flag is checked. After
                // the final block, the while loop ends.
                if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutputEos = true
            }
            finished = true // consumer drains what is buffered, then the song ends
        } catch (e: InterruptedException) {
            // stop() interrupted the decoder; it already reset the state
        } catch (e: Exception) {
            // Clearing playing stops processAudio from mixing, so no "ended" follows the "error"
            // event.
            playing = false
            releaseTrack()
            listener?.invoke("error")
        } finally {
            // Releases the codec and extractor on every exit path, including errors and
            // interrupts.
            codec?.let { runCatching { it.stop(); it.release() } }
            extractor.release()
        }
    }

    /** Block while the ring buffer is full, then enqueue a resampled mono sample. */
    private fun pushSample(value: Float) {
        synchronized(lock) {
            // The 50 ms timeout makes the loop re-check playing even if no notify arrives. An
            // interrupt from stop() makes wait throw InterruptedException, which ends decoding.
            while (playing && bufferedCount >= ringBuffer.size) {
                lock.wait(50)
            }
            // After stop(), the sample is dropped instead of being written into a buffer that
            // play() may reset.
            if (!playing) return
            ringBuffer[writeIndex] = value
            writeIndex = (writeIndex + 1) % ringBuffer.size
            bufferedCount += 1
        }
    }
}
