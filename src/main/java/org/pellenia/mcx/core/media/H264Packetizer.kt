/*
 * Splits each VideoFrame into RTP packets for one SSRC, advancing a 16-bit sequence number shared
 * by every packet it writes. packetize walks the non-empty NAL units in order, sending each whole
 * or as FU-A fragments, and packet builds every datagram behind the fixed header; the marker bit
 * is set only on the packet that ends the frame's last NAL.
 */
package org.pellenia.mcx.core.media

/**
 * Packetises access units into RTP (RFC 6184): a Single NAL Unit packet for
 * NALs that fit, FU-A for those that do not, and one timeline across
 * SPS/PPS/IDR/P, so a single [H264Depacketizer] reassembles them.
 *
 * Timestamps are VideoFrame.timestampUs rescaled to the 90 kHz clock
 * (RFC 6184 §5.1).
 */
class H264Packetizer(
    val ssrc: Long,
    private var seq: Int,
    private val payloadType: Int,
    private val maxPayload: Int = 1100
) {
    init {
        require(maxPayload in 100..1400) { "an RTP payload of 100 to 1400 octets" }
    }

    fun packetize(frame: VideoFrame): List<ByteArray> {
        // Microseconds to 90 kHz ticks, kept to 32 bits: 1 000 000 µs becomes 90 000.
        val ts = (frame.timestampUs * 9L / 100) and 0xFFFF_FFFFL
        val out = mutableListOf<ByteArray>()
        // A zero-length NAL would become an empty RTP packet no depacketiser
        // can use: skip it.
        val nals = frame.nals.filter { it.isNotEmpty() }
        for ((idx, nal) in nals.withIndex()) {
            val last = idx == nals.lastIndex
            if (nal.size <= maxPayload) {
                out.add(packet(nal, 0, nal.size, prefix = null, ts, marker = last))
                continue
            }
            // FU-A: the NAL header moves into the two indicator octets.
            val indicator = (nal[0].toInt() and 0xE0) or Nal.FU_A
            val nalType = nal[0].toInt() and 0x1F
            // Starts at 1 because the original header byte is not sent; its bits travel in the
            // indicator and the FU header.
            var offset = 1
            val chunkMax = maxPayload - 2
            // For a 2500-byte NAL and maxPayload 1100, the 2499 remaining bytes go out as 1098,
            // 1098 and 303, with the start bit on the first and the end bit on the last.
            while (offset < nal.size) {
                val take = minOf(chunkMax, nal.size - offset)
                val head = offset == 1
                offset += take
                val tail = offset == nal.size
                val header = byteArrayOf(
                    indicator.toByte(),
                    ((if (head) 0x80 else 0) or (if (tail) 0x40 else 0) or nalType).toByte()
                )
                out.add(packet(nal, offset - take, take, prefix = header, ts, marker = last && tail))
            }
        }
        return out
    }

    private fun packet(
        src: ByteArray,
        off: Int,
        n: Int,
        prefix: ByteArray?,
        ts: Long,
        marker: Boolean
    ): ByteArray {
        val pkt = ByteArray(RTP_HEADER + (prefix?.size ?: 0) + n)
        // Version 2, no padding, no extension, no CSRCs.
        pkt[0] = 0x80.toByte()
        pkt[1] = ((if (marker) 0x80 else 0) or (payloadType and 0x7F)).toByte()
        pkt[2] = (seq ushr 8).toByte()
        pkt[3] = seq.toByte()
        pkt[4] = (ts ushr 24).toByte()
        pkt[5] = (ts ushr 16).toByte()
        pkt[6] = (ts ushr 8).toByte()
        pkt[7] = ts.toByte()
        pkt[8] = (ssrc ushr 24).toByte()
        pkt[9] = (ssrc ushr 16).toByte()
        pkt[10] = (ssrc ushr 8).toByte()
        pkt[11] = ssrc.toByte() // CSRC count 0, no extension, no padding
        prefix?.copyInto(pkt, RTP_HEADER)
        System.arraycopy(src, off, pkt, RTP_HEADER + (prefix?.size ?: 0), n)
        // Sequence numbers wrap from 65535 to 0.
        seq = (seq + 1) and 0xFFFF
        return pkt
    }
}
