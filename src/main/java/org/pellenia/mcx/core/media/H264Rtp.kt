/*
 * Builds an RTCP PLI and inspects incoming RTCP: wantsKeyframe scans a compound packet for a
 * keyframe request, and isRtcp tells RTCP from RTP by the payload-type byte.
 */
package org.pellenia.mcx.core.media

/** A bare PLI (RFC 4585 payload-specific feedback, FMT 1) from [sender] for the media SSRC [media]. */
fun rtcpPli(sender: Long, media: Long): ByteArray = byteArrayOf(
    (0x81).toByte(), 206.toByte(), 0, 2,
    (sender ushr 24).toByte(), (sender ushr 16).toByte(), (sender ushr 8).toByte(), sender.toByte(),
    (media ushr 24).toByte(), (media ushr 16).toByte(), (media ushr 8).toByte(), media.toByte()
)

/**
 * Whether a compound RTCP packet carries a PLI or FIR (RFC 4585 FMT 1 /
 * RFC 5104 FMT 4). Walks the sub-packets and gives up on the first one with a
 * bad version or a length past [n].
 */
fun wantsKeyframe(b: ByteArray, n: Int): Boolean {
    var i = 0
    while (i + 4 <= n) {
        val first = b[i].toInt() and 0xFF
        if (first ushr 6 != 2) return false
        // The length field counts 32-bit words minus one, so a PLI with length 2 spans 12 octets.
        val len = (((b[i + 2].toInt() and 0xFF) shl 8) or (b[i + 3].toInt() and 0xFF)) + 1
        if (len * 4 + i > n) return false
        val fmt = first and 0x1F
        // Payload type 206 is payload-specific feedback; FMT is the low five bits of the first
        // octet.
        if ((b[i + 1].toInt() and 0xFF) == 206 && (fmt == 1 || fmt == 4)) return true
        i += len * 4
    }
    return false
}

/** True for RTCP (PT 192–223 by the RFC 5761 muxing rule), never for media. */
fun isRtcp(b: ByteArray, n: Int): Boolean {
    if (n < 2) return false
    val pt = b[1].toInt() and 0xFF
    return pt in 192..223
}
