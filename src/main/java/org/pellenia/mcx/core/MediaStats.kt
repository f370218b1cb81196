package org.pellenia.mcx.core

/** A snapshot of the live media pipeline's counters. */
data class MediaStats(
    val rtpSent: Long, val rtpReceived: Long,
    val framesPlayed: Long, val framesConcealed: Long,
    /** Packets the srtp layer could not authenticate. */
    val srtpRejected: Long = 0,
    /** Video frames sent on the transmit leg. */
    val videoFramesSent: Long = 0,
    /** Video frames shown. */
    val videoFramesShown: Long = 0,
    /** Keyframe requests this side sent. */
    val keyframesAsked: Long = 0,
)
