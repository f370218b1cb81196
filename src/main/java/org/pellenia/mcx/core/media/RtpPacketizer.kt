/*
 * Builds fixed 12-byte RTP headers (version 2, no CSRCs, no extension) in front of caller
 * payloads. The sequence number and timestamp are running state across calls. startBurst only arms
 * the marker flag, and packetize uses it on the next packet and then clears it.
 */
package org.pellenia.mcx.core.media

/**
 * Wraps raw payloads in RTP headers for one SSRC. Timestamps advance by the
 * samples each packet carries; the marker bit starts a new talk burst.
 */
class RtpPacketizer(
    val ssrc: Long,
    private var seq: Int,
    private var timestamp: Long,
    private val payloadType: Int = Pcmu.PAYLOAD_TYPE,
) {
    /**
     * Starts true, so the first packet after construction is marked even if startBurst is never
     * called.
     */
    private var first = true

    /** Start a new talk burst: the next packet carries the marker bit. */
    fun startBurst() {
        first = true
    }

    /**
     * Serialise [length] payload bytes into [out], then advance the timestamp
     * by [samples]. Returns the total packet length.
     */
    fun packetize(payload: ByteArray, length: Int, samples: Int, out: ByteArray): Int {
        out[0] = (2 shl 6).toByte() // V=2, no padding/extension/CSRC
        // Only the low 7 bits of the payload type are kept, and 0x80 sets the marker; for example,
        // type 96 at a burst start gives 0xE0.
        out[1] = (payloadType and 0x7F or if (first) 0x80 else 0).toByte()
        out[2] = (seq shr 8).toByte()
        out[3] = seq.toByte()
        out[4] = (timestamp shr 24).toByte()
        out[5] = (timestamp shr 16).toByte()
        out[6] = (timestamp shr 8).toByte()
        out[7] = timestamp.toByte()
        out[8] = (ssrc shr 24).toByte()
        out[9] = (ssrc shr 16).toByte()
        out[10] = (ssrc shr 8).toByte()
        out[11] = ssrc.toByte()
        // out must hold 12 + length bytes, because the payload is copied in right after the
        // header.
        System.arraycopy(payload, 0, out, RTP_HEADER, length)
        first = false
        // Both counters wrap at their field widths: seq 65535 becomes 0, and a timestamp of
        // 0xFFFFFFF0 plus 160 samples becomes 0x90.
        seq = (seq + 1) and 0xFFFF
        timestamp = (timestamp + samples) and 0xFFFF_FFFFL
        return RTP_HEADER + length
    }
}
