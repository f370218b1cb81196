/*
 * Holds two SessionKeys sets, one for RTP and one for RTCP, plus per-SSRC stream state in two
 * maps. With these it protects outgoing packets and checks incoming ones in place in the caller's
 * buffer. Each call computes the packet index, refuses reuse or replay, runs the cipher and the
 * tag, and records the index only on success. The synchronized methods guard both the maps and the
 * shared scratch buffers inside SessionKeys.
 */
package org.pellenia.mcx.core.media

/**
 * An SRTP cryptographic context for one side of a call: encrypts the RTP and
 * RTCP this device sends and verifies what the remote sends, with independent
 * sequence tracking per SSRC per direction.
 *
 * Thread-safe.
 */
class SrtpContext(master: SrtpKey) {

    /**
     * The label triples 0,1,2 and 3,4,5 select the encryption, auth and salt derivations for SRTP
     * and for SRTCP.
     */
    private val rtpKeys = SessionKeys(master, LABEL_RTP_ENCRYPTION, LABEL_RTP_AUTH, LABEL_RTP_SALT)
    private val rtcpKeys = SessionKeys(master, LABEL_RTCP_ENCRYPTION, LABEL_RTCP_AUTH, LABEL_RTCP_SALT)
    private val rtpStreams = streams()
    private val rtcpStreams = streams()

    // ---- RTP, protected in place ----

    /**
     * Encrypt the payload of [pkt][0, length) and append the auth tag; returns
     * the new length, or -1. The caller must hand the buffer a RTP_OVERHEAD
     * larger than [length].
     */
    @Synchronized
    fun protectRtp(pkt: ByteArray, length: Int): Int {
        val payloadOff = rtpHeaderLength(pkt, length)
        if (payloadOff < 0 || pkt.size < length + RTP_OVERHEAD) return -1
        val ssrc = be32(pkt, 8)
        val state = rtpStreams[ssrc]
        val seq = be16(pkt, 2)
        // The first packet from a new SSRC uses its bare sequence number as its index, so its
        // rollover counter starts at 0.
        val index = if (state == null) seq.toLong() else estimateIndex(state.highest, seq)
        if (state != null && index <= state.highest) return -1 // would reuse a packet index
        if (index >= MAX_RTP_INDEX) return -1                  // the 48-bit index would overflow
        rtpKeys.xor(pkt, payloadOff, length, ssrc, index)
        // The tag covers the header, the encrypted payload and the rollover counter, index ushr
        // 16; for example, index 0x10005 signs with ROC 1.
        rtpKeys.sign(pkt, length, index ushr 16)
        (state ?: Stream().also { rtpStreams[ssrc] = it }).accept(index)
        return length + RTP_OVERHEAD
    }

    /** Strip the tag and decrypt; -1 if it fails auth or is a replay. */
    @Synchronized
    fun unprotectRtp(pkt: ByteArray, length: Int): Int {
        // The tag is the last 10 bytes, so header parsing and decryption only look at [0, end).
        val end = length - RTP_OVERHEAD
        val payloadOff = rtpHeaderLength(pkt, end)
        if (payloadOff < 0) return -1
        val ssrc = be32(pkt, 8)
        val state = rtpStreams[ssrc]
        val index = if (state == null) be16(pkt, 2).toLong() else estimateIndex(state.highest, be16(pkt, 2))
        // Replays are refused before the HMAC, so a repeated packet costs no crypto work.
        if (state != null && !state.isNew(index)) return -1
        if (!rtpKeys.verify(pkt, end, index ushr 16)) return -1 // before keystream work
        rtpKeys.xor(pkt, payloadOff, end, ssrc, index)
        (state ?: Stream().also { rtpStreams[ssrc] = it }).accept(index)
        return end
    }

    // ---- RTCP, protected in place ----

    /**
     * Encrypt [8, length), append the encrypted-flag index word and the auth
     * tag; returns the new length, or -1. The caller must hand the buffer a
     * RTCP_OVERHEAD larger than [length].
     */
    @Synchronized
    fun protectRtcp(pkt: ByteArray, length: Int): Int {
        if (length < 8 || (pkt[0].toInt() and 0xFF) ushr 6 != 2 || pkt.size < length + RTCP_OVERHEAD) return -1
        val ssrc = be32(pkt, 4)
        val state = rtcpStreams.getOrPut(ssrc) { Stream() }
        // RTCP indexes count up per SSRC from the highest one sent; maxOf makes the first index 1
        // while highest is zero or negative.
        val index = maxOf(state.highest, 0L) + 1
        if (index > MAX_RTCP_INDEX) return -1 // the index field would overflow
        // The first 8 bytes, the header word and the sender SSRC, stay in clear; everything after
        // them is encrypted.
        rtcpKeys.xor(pkt, 8, length, ssrc, index)
        // This word is appended after the ciphertext, so the tag computed next covers the header,
        // the ciphertext and this word: length + 4 bytes.
        putBe32(pkt, length, E_FLAG or index) // E bit: payload is encrypted
        rtcpKeys.sign(pkt, length + 4, -1)
        state.accept(index)
        return length + RTCP_OVERHEAD
    }

    /** Strip the tag, verify, and decrypt an SRTCP packet; -1 if invalid. */
    @Synchronized
    fun unprotectRtcp(pkt: ByteArray, length: Int): Int {
        val end = length - RTCP_OVERHEAD
        if (end < 8 || (pkt[0].toInt() and 0xFF) ushr 6 != 2) return -1
        // Read from the end, the packet holds the 4-byte E-and-index word at end, then the 10-byte
        // tag at length - 10.
        val trailer = be32(pkt, end)
        if (trailer and E_FLAG == 0L) return -1 // cleartext RTCP: refuse
        val index = trailer and MAX_RTCP_INDEX
        val ssrc = be32(pkt, 4)
        val state = rtcpStreams[ssrc]
        if (state != null && !state.isNew(index)) return -1
        // Covers [0, end + 4), the same span that sign used, with no ROC because the index word is
        // already inside it.
        if (!rtcpKeys.verify(pkt, length - TAG_LEN, -1)) return -1
        rtcpKeys.xor(pkt, 8, end, ssrc, index)
        (state ?: Stream().also { rtcpStreams[ssrc] = it }).accept(index)
        return end
    }

    companion object {
        const val RTP_OVERHEAD = 10 // auth tag only
        const val RTCP_OVERHEAD = 14 // index word + auth tag
    }
}
