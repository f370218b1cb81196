/*
 * Turns RTP payloads of one H.264 stream into whole access units and reports when a keyframe
 * should be requested. push checks SSRC, sequence and timestamp continuity, take splits each
 * payload into NAL units collected through add, and done bundles them into a VideoFrame when the
 * marker bit arrives. The fields nals, size and fragmentBuffer hold the unit being built and are
 * cleared together by reset; broken stays set from any loss until a frame containing an IDR is
 * emitted.
 */
package org.pellenia.mcx.core.media

import java.io.ByteArrayOutputStream

/**
 * Depacketises a run of RTP packets (RFC 6184 — Single NAL Unit, STAP-A,
 * FU-A) into access units.
 *
 * Push packets in arrival order; an access unit surfaces when a packet carries
 * the marker bit ([Result.frame]). A sequence gap or a malformed payload drops
 * the partial frame and arms the keyframe wait, and a timestamp jump with no
 * marker flushes the partial frame, since feeding what is left would decode
 * to garbage. While the keyframe wait is armed only frames with an IDR NAL
 * are emitted.
 */
class H264Depacketizer(private val maxFrame: Int = 2 * 1024 * 1024) {

    class Result(
        /** The completed access unit, or null when none was completed. */
        val frame: VideoFrame?,
        /** Packets were lost or the stream changed: send a PLI so the sender restarts with an IDR. */
        val needKeyframe: Boolean
    )

    /**
     * Holds an FU-A NAL from its start fragment to its end fragment; non-null means a fragment is
     * still open.
     */
    private var fragmentBuffer: ByteArrayOutputStream? = null
    private var nals = mutableListOf<ByteArray>()
    /**
     * Total bytes in nals, checked against maxFrame.
     */
    private var size = 0
    /**
     * Next sequence number expected, or -1 before the first packet.
     */
    private var expected = -1
    private var timestamp = -1L
    private var ssrc = -1L
    /**
     * Starts true, so the first frame emitted must contain an IDR.
     */
    private var broken = true

    fun push(p: RtpPacket, b: ByteArray): Result {
        var lost = false
        if (p.ssrc != ssrc) {
            ssrc = p.ssrc
            reset()
            broken = true
            lost = true
        } else if (expected >= 0 && p.seq != expected) {
            // Forward distance modulo 65536: expected 65535 and seq 2 give 3, a loss; seq 65534
            // gives 65535, above 0x8000, so the packet counts as old.
            val gap = (p.seq - expected) and 0xFFFF
            if (gap > 0x8000) {
                // Reordered or duplicate. Don't flush and don't ask for an IDR.
                return Result(null, needKeyframe = false)
            }
            reset()
            // A keyframe is asked for only on the change into broken, not again for each later
            // loss.
            lost = !broken
            broken = true
        }
        expected = (p.seq + 1) and 0xFFFF
        if (timestamp >= 0 && p.timestamp != timestamp) {
            reset() // the access unit never finished: drop it whole
        }
        timestamp = p.timestamp
        if (!take(b, p.payloadOffset, p.payloadLength)) {
            reset()
            if (!broken) lost = true
            broken = true
        }
        if (!p.marker) return Result(null, lost)
        val frame = done() ?: return Result(null, lost)
        // Frames still waiting for an IDR are dropped, while lost is still reported.
        if (broken && !frame.keyframe) return Result(null, lost)
        broken = false
        return Result(frame, lost)
    }

    /** Consume one RTP payload. Returns false when it was malformed or the frame overflowed. */
    private fun take(b: ByteArray, off: Int, n: Int): Boolean {
        if (n < 1) return false
        val type = b[off].toInt() and 0x1F
        when {
            // Types 1 to 23 are plain NAL units, copied whole with their header.
            type in 1..Nal.STAP_A - 1 -> // Single NAL unit packet
                add(b.copyOfRange(off, off + n))

            type == Nal.STAP_A -> {
                var i = off + 1
                val end = off + n
                // Each aggregated NAL carries a 16-bit big-endian length; a single trailing byte
                // too short for a length is ignored.
                while (i + 2 <= end) {
                    val len = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
                    i += 2
                    if (len == 0 || i + len > end) return false // declared past the payload
                    add(b.copyOfRange(i, i + len))
                    i += len
                }
            }

            type == Nal.FU_A -> {
                if (n < 2) return false
                val fuHeader = b[off + 1].toInt() and 0xFF
                val start = fuHeader and 0x80 != 0
                val end = fuHeader and 0x40 != 0
                if (start) {
                    // Rebuild the NAL header from F+NRI (indicator) and type.
                    val buf = ByteArrayOutputStream()
                    buf.write((b[off].toInt() and 0xE0) or (fuHeader and 0x1F))
                    fragmentBuffer = buf
                }
                // A middle or end fragment with no open start is malformed.
                val buf = fragmentBuffer ?: return false // fragment with no start
                buf.write(b, off + 2, n - 2)
                if (buf.size() > maxFrame) return false
                if (end) {
                    fragmentBuffer = null
                    add(buf.toByteArray())
                }
            }

            // Type 0 is undefined and counts as malformed.
            type == 0 -> return false
            // Other types are skipped.
        }
        // Checks the total across all collected NALs, whatever the packet type.
        return size <= maxFrame
    }

    private fun add(nal: ByteArray) {
        nals.add(nal)
        size += nal.size
    }

    private fun done(): VideoFrame? {
        // An open FU-A at the marker means its end fragment was lost.
        if (nals.isEmpty() || fragmentBuffer != null) {
            // A marker over an unfinished FU-A: the frame lost packets.
            reset()
            return null
        }
        val nalList = nals
        // Converts 90 kHz ticks to microseconds: 90 000 ticks become 1 000 000 µs.
        val frameTimestampUs = (timestamp * 100L) / 9L
        nals = mutableListOf()
        size = 0
        return VideoFrame(nalList, frameTimestampUs, nalList.any { Nal.type(it) == Nal.IDR })
    }

    private fun reset() {
        nals = mutableListOf()
        size = 0
        fragmentBuffer = null
    }
}
