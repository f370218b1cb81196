package org.pellenia.mcx.core

/**
 * Sink for decoded 16-bit PCM speech frames.
 */
interface AudioOutput {
    /** Prepare playback; called before [write]. */
    fun start()
    /** Write [count] samples from the start of [frame]. */
    fun write(frame: ShortArray, count: Int)
    /** Stop playback and release the device. */
    fun stop()
}
