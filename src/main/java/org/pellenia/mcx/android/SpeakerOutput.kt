/*
 * Streams 16-bit mono PCM at 8 kHz to the voice-communication output. start builds and starts one
 * AudioTrack, write hands it samples without blocking, and stop tears it down. All three hold the
 * same lock, so a write never reaches a track that stop is releasing. A second start, or a stop
 * without a start, does nothing.
 */
package org.pellenia.mcx.android

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.max
import org.pellenia.mcx.core.AudioOutput

/** Plays 8 kHz mono 16-bit PCM through a voice-communication AudioTrack. */
class SpeakerOutput : AudioOutput {
    /**
     * Null while stopped, and non-null from a successful start until the next stop.
     */
    private var track: AudioTrack? = null
    private val lock = Any()

    override fun start() {
        synchronized(lock) {
            if (track != null) return
            // With FRAME_BYTES 320 and six frames the floor is 1920 bytes, which is 960 samples or
            // 120 ms. A larger platform minimum wins.
            val minBuffer = AudioTrack.getMinBufferSize(
                SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT,
            )
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build(),

                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setSampleRate(SAMPLE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .build(),

                )
                // Streamed, low-latency playback with a small fixed buffer
                // so audio does not pile up and lag behind.
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                .setBufferSizeInBytes(max(minBuffer, FRAME_BYTES * BUFFER_FRAMES))
                .build()
                .also {
                    // The builder result is released before the error, and track is never
                    // assigned, so a later start can try again.
                    if (it.state != AudioTrack.STATE_INITIALIZED) {
                        it.release()
                        error("speaker unavailable")
                    }
                    // Playback starts at once, so samples from write go straight to output.
                    it.play()
                }
        }
    }

    override fun write(frame: ShortArray, count: Int) {
        synchronized(lock) {
            // The returned count is ignored, so when the buffer is full the rest of the frame is
            // dropped instead of delaying the caller. Clamping means a negative count writes
            // nothing, and a count past the array writes the whole frame.
            track?.write(
                frame,
                0,
                count.coerceIn(0, frame.size),
                AudioTrack.WRITE_NON_BLOCKING,
            )
        }
    }

    override fun stop() {
        synchronized(lock) {
            track?.let {
                // Cleared before teardown, so a failing teardown still leaves the object stopped
                // and ready for a new start.
                track = null
                try {
                    // Pausing then flushing throws away queued audio instead of letting it play
                    // out.
                    it.pause()
                    it.flush()
                    it.stop()
                } catch (e: IllegalStateException) {
                    // Track was not playing; it is released below regardless.
                }
                it.release()
            }
        }
    }

    companion object {
        const val SAMPLE_RATE = 8_000
        /**
         * One 20 ms frame: 160 two-byte samples at 8 kHz.
         */
        const val FRAME_BYTES = 320
        /** Six frames (120 ms at 8 kHz) of buffer headroom. */
        private const val BUFFER_FRAMES = 6
    }
}
