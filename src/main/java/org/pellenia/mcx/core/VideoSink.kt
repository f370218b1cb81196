/*
 * Consumer of received video frames, with start and stop around writes.
 */
package org.pellenia.mcx.core

import org.pellenia.mcx.core.media.VideoFrame

/** A sink the client writes received video frames into. */
interface VideoSink {
    fun start()

    fun write(frame: VideoFrame)

    fun stop()
}
