package org.pellenia.mcx.core.media

/** A parsed RTP header (RFC 3550 §5.1), plus where the payload lives in the source buffer. */
data class RtpPacket(
    val payloadType: Int,
    val marker: Boolean,
    val seq: Int,
    val timestamp: Long,
    val ssrc: Long,
    val payloadOffset: Int,
    val payloadLength: Int
)
