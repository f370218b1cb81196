/*
 * Pull-based video capture: the consumer blocks in read for at most a timeout and may be
 * interrupted while waiting.
 */
package org.pellenia.mcx.core

import java.io.IOException
import org.pellenia.mcx.core.media.VideoFrame

/** A capture source the transmit leg pulls video frames from. */
interface VideoSource {
    @Throws(IOException::class)
    fun start()

    /** The next frame, or null if none arrives within [timeoutMs]. */
    @Throws(InterruptedException::class)
    fun read(timeoutMs: Long): VideoFrame?

    /** Ask the source for a keyframe. */
    fun requestKeyframe()

    fun stop()
}
