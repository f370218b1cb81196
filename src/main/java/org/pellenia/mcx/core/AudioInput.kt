package org.pellenia.mcx.core

/**
 * Source of 16-bit PCM speech frames while we hold the floor.
 */
interface AudioInput {
    /** Begin capture and stream frames until [stop]. */
    fun start()
    /** Stop capture and release the microphone. */
    fun stop()
    /**
     * Read up to [frame].size samples.
     * @return samples read, or a negative value on stream end/error.
     */
    fun read(frame: ShortArray): Int
}
