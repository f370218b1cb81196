package org.pellenia.mcx.core.media

/** RTP fixed header size (RFC 3550 §5.1, no CSRC list), in octets. */
const val RTP_HEADER = 12

/** An empty RTCP receiver report (RFC 3550 §6.4.2): header and sender SSRC, no report blocks. */
fun rtcpEmptyReceiverReport(ssrc: Long): ByteArray = byteArrayOf(
    (0x80).toByte(), 201.toByte(), 0, 1, // RR, 0 reports
    (ssrc ushr 24).toByte(), (ssrc ushr 16).toByte(), (ssrc ushr 8).toByte(), ssrc.toByte()
)
