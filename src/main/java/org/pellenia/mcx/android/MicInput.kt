/*
 * Records 8 kHz mono 16-bit PCM from the voice-communication source, with echo cancelling and
 * noise suppression where available. start builds the recorder once, read fills a caller's frame
 * with blocking reads, and stop tears it down. lock guards setup and the hand-off of the recorder,
 * while readLock keeps release from running under an active read.
 */
package org.pellenia.mcx.android

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import kotlin.math.max
import org.pellenia.mcx.core.AudioInput

/** Minimal microphone source: raw 8 kHz mono 16-bit PCM. */
class MicInput(private val context: Context) : AudioInput {

    /**
     * Volatile because read checks it under readLock rather than lock and must see stop clearing
     * it.
     */
    @Volatile private var record: AudioRecord? = null
    private var echo: AcousticEchoCanceler? = null
    private var noise: NoiseSuppressor? = null
    private val lock = Any()
    // Held while reading, so the recorder is not released under a running read().
    private val readLock = Any()

    override fun start() {
        synchronized(lock) {
            // A second start while already recording does nothing.
            if (record != null) return
            if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) throw SecurityException("microphone permission not granted")
            val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer holds at least eight 20 ms frames (8 × 320 = 2560 bytes), or the platform
            // minimum if that is larger.
            val bufferBytes = max(minBuffer, FRAME_BYTES * BUFFER_FRAMES)
            val rec = AudioRecord.Builder()
                .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
                .setAudioFormat(AudioFormat.Builder()
                    .setSampleRate(SAMPLE_RATE)
                    .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .build())
                .setBufferSizeInBytes(bufferBytes)
                .build()
            // A recorder that failed to initialise is released before throwing, so record stays
            // null and start can be tried again.
            if (rec.state != AudioRecord.STATE_INITIALIZED) {
                rec.release()
                throw IllegalStateException("microphone unavailable")
            }
            if (AcousticEchoCanceler.isAvailable()) {
                echo = AcousticEchoCanceler.create(rec.audioSessionId)?.apply { setEnabled(true) }
            }
            if (NoiseSuppressor.isAvailable()) {
                noise = NoiseSuppressor.create(rec.audioSessionId)?.apply { setEnabled(true) }
            }
            rec.startRecording()
            record = rec
        }
    }

    override fun read(frame: ShortArray): Int {
        synchronized(readLock) {
            val rec = record ?: return -1
            var filled = 0
            while (filled < frame.size) {
                val got = rec.read(frame, filled, frame.size - filled, AudioRecord.READ_BLOCKING)
                // A zero or negative result ends the frame early: a partial frame returns its
                // sample count and an empty one returns -1.
                if (got <= 0) return if (filled > 0) filled else -1
                filled += got
            }
            return filled
        }
    }

    override fun stop() {
        // The recorder is detached under lock, then stopped before readLock is taken, because a
        // read blocked inside readLock would otherwise hold off the release.
        val (rec, effects) = synchronized(lock) {
            val rec = record ?: return
            record = null
            val effects = listOf<AudioEffect?>(echo, noise)
            echo = null
            noise = null
            rec to effects
        }
        // An IllegalStateException from stop is ignored so that the effects and the recorder are
        // still released.
        try { rec.stop() } catch (e: IllegalStateException) {}
        synchronized(readLock) {
            effects.forEach { it?.release() }
            rec.release()
        }
    }

    companion object {
        const val SAMPLE_RATE = 8000
        const val FRAME_SAMPLES = 160   // 20 ms at 8 kHz
        const val FRAME_BYTES = FRAME_SAMPLES * 2
        private const val BUFFER_FRAMES = 8
    }
}
