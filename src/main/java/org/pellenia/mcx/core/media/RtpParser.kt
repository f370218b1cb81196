/*
 * Reads an RTP header in place and reports where the payload lies inside the caller's buffer,
 * without copying. The returned RtpPacket holds offsets into b, so b must stay unchanged while the
 * packet is used.
 */
package org.pellenia.mcx.core.media

/**
 * RFC 3550 packet parsing. Steps over the CSRC list, any header extension and
 * any padding to locate the payload without copying the packet.
 */
object RtpParser {

    /** Parse [b][0,length) as RTP; null if it is not an RTP packet we accept. */
    fun parse(b: ByteArray, length: Int): RtpPacket? {
        fun u(i: Int): Long = b[i].toLong() and 0xFF
        if (length < RTP_HEADER) return null
        if ((b[0].toInt() and 0xFF) shr 6 != 2) return null   // not RTP version 2
        val pt = b[1].toInt() and 0x7F
        // Once the marker bit is masked off, RTCP types 200 to 204 read as 72 to 76, so RTCP
        // multiplexed on the same port is refused here.
        if (pt in 72..76) return null                  // RTCP SR/RR/SDES/BYE/APP
        val cc = b[0].toInt() and 0x0F
        // Each CSRC takes 4 bytes, and cc is at most 15, so this fixed part spans 12 to 72 bytes.
        var payloadOff = RTP_HEADER + 4 * cc
        if (b[0].toInt() and 0x10 != 0) {              // header extension
            if (payloadOff + 4 > length) return null
            // The extension's 16-bit length counts 32-bit words after its own 4-byte header; for
            // example, 2 words moves the payload 12 bytes further.
            val extWords = (b[payloadOff + 2].toInt() and 0xFF) shl 8 or (b[payloadOff + 3].toInt() and 0xFF)
            payloadOff += 4 + 4 * extWords
        }
        var end = length
        // The last byte holds the padding count, so end can fall below payloadOff; the next check
        // catches that case.
        if (b[0].toInt() and 0x20 != 0) end -= b[length - 1].toInt() and 0xFF // padding length byte
        if (payloadOff > end) return null
        return RtpPacket(
            payloadType = pt,
            marker = b[1].toInt() and 0x80 != 0,
            seq = (u(2).toInt() shl 8) or u(3).toInt(),
            timestamp = (u(4) shl 24) or (u(5) shl 16) or (u(6) shl 8) or u(7),
            ssrc = (u(8) shl 24) or (u(9) shl 16) or (u(10) shl 8) or u(11),
            payloadOffset = payloadOff,
            payloadLength = end - payloadOff,
        )
    }
}
