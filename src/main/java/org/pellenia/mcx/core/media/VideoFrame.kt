package org.pellenia.mcx.core.media

/**
 * One video frame as its NAL units, presentation timestamp and keyframe flag.
 */
class VideoFrame(
    val nals: List<ByteArray>, val timestampUs: Long, val keyframe: Boolean
) {
    /** Total bytes over all NAL units. */
    val size get() = nals.sumOf { it.size }
}
