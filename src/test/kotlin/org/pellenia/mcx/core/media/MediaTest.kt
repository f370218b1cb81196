/*
 * Tests the media path. SRTP key derivation is checked against fixed vectors. Speech runs through
 * G.711 mu-law, RTP packetising and SRTP protection and back. SRTP and SRTCP refuse packets that
 * were tampered with, replayed or sent in clear, and the unprotect methods report this by
 * returning -1 rather than throwing. The fast mu-law encoder must agree with encodeSlow, the
 * jitter buffer reorders, conceals and goes idle, and H.264 frames are split into RTP packets and
 * reassembled. The jitter buffer and depacketiser keep state across calls, so the order of the
 * push and pop calls in those tests matters.
 */
package org.pellenia.mcx.core.media

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.pellenia.mcx.core.floor.FloorMessage
import org.pellenia.mcx.core.floor.Subtype

class MediaTest {
    /**
     * Two hex digits make each byte; an odd trailing digit is ignored.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    @Test
    fun srtpKeysAreDerivedAsRfc3711Says() {
        // RFC 3711 appendix B.3.
        val master = SrtpKey(hex("E1F97A0D3E018BE0D64FA32C06DE4139"), hex("0EC675AD498AFEEBB6960B3AABE6"))
        // The labels 0, 2 and 1 follow the SRTP key derivation labels for the cipher key, the salt
        // and the authentication key, with lengths 16, 14 and 20 bytes.
        assertArrayEquals(hex("C61E7A93744F39EE10734AFE3FF7A087"), deriveKey(master, 0, 16))
        assertArrayEquals(hex("30CBBC08863D8C85D49DB34A9AE1"), deriveKey(master, 2, 14))
        assertArrayEquals(hex("CEBE321F6FF7716B6FD4AB49AF256A156D38BAA4"), deriveKey(master, 1, 20))
    }

    @Test
    fun speechGoesThroughG711RtpAndSrtpAndBack() {
        val key = SrtpKey.random()
        val send = SrtpContext(key)
        // The receiver gets its key only through the SDES crypto text, so this also checks that
        // sdes and parseSdes round-trip the key.
        val recv = SrtpContext(SrtpKey.parseSdes(key.sdes(1))!!.second)
        val pcm = ShortArray(Pcmu.FRAME_SAMPLES) { (8000 * Math.sin(it / 5.0)).toInt().toShort() }
        val ulaw = ByteArray(Pcmu.FRAME_SAMPLES)
        G711.encode(pcm, pcm.size, ulaw, 0)
        // The SSRC, first sequence number and first timestamp are set so both counters wrap: SEQ
        // runs 65535, 0, 1 and the timestamp runs 0xFFFFFF00, 0xFFFFFFA0, then 0x1_00000040 masked
        // to 0x40.
        val rtp = RtpPacketizer(0x1234ABCDL, 65535, 0xFFFFFF00L)
        val packets = (0 until 3).map {
            // protectRtp writes the tag after the packet in the same array, so the buffer needs
            // RTP_OVERHEAD spare bytes, and it returns the packet length plus that overhead.
            val out = ByteArray(RTP_HEADER + ulaw.size + SrtpContext.RTP_OVERHEAD)
            val n = rtp.packetize(ulaw, ulaw.size, Pcmu.FRAME_SAMPLES, out)
            assertEquals(n + SrtpContext.RTP_OVERHEAD, send.protectRtp(out, n))
            out
        }
        // The payload is encrypted on the wire.
        assertFalse(packets[0].copyOfRange(12, 12 + 160).contentEquals(ulaw))
        for ((i, p) in packets.withIndex()) {
            // unprotectRtp works in place and returns the clear length, which then bounds the RTP
            // parse.
            val n = recv.unprotectRtp(p, p.size)
            val h = RtpParser.parse(p, n)!!
            assertEquals((65535 + i) and 0xFFFF, h.seq)
            assertEquals((0xFFFFFF00L + 160L * i) and 0xFFFFFFFFL, h.timestamp)
            assertEquals(i == 0, h.marker)
            assertEquals(0x1234ABCDL, h.ssrc)
            val back = ShortArray(160)
            G711.decode(p, h.payloadOffset, h.payloadLength, back)
            // Mu-law steps grow with amplitude, so the allowed error scales with the sample: for
            // 8000 it is 8000 / 16 + 8 = 508.
            for (j in pcm.indices) assertTrue(Math.abs(pcm[j] - back[j]) <= Math.abs(pcm[j].toInt()) / 16 + 8)
        }
    }

    @Test
    fun tamperedReplayedAndClearPacketsAreRefused() {
        val key = SrtpKey.random()
        val a = SrtpContext(key)
        val b = SrtpContext(key)
        // A bare RTP packet with version 2, SEQ 5 and SSRC 1, followed by 20 payload bytes and 10
        // bytes of room for the tag.
        val pkt = ByteArray(12 + 20 + 10).also { it[0] = 0x80.toByte(); it[3] = 5; it[11] = 1 }
        val n = a.protectRtp(pkt, 32)
        // Changing one payload byte breaks the authentication tag, and a context with another key
        // fails the same way.
        assertEquals(-1, b.unprotectRtp(pkt.copyOf().also { it[20] = (it[20] + 1).toByte() }, n))
        assertEquals(-1, SrtpContext(SrtpKey.random()).unprotectRtp(pkt.copyOf(), n))
        // The first genuine copy is accepted and returns the 32 clear bytes; the same packet a
        // second time is a replay.
        assertEquals(32, b.unprotectRtp(pkt.copyOf(), n))
        assertEquals(-1, b.unprotectRtp(pkt.copyOf(), n)) // replay
        // The same SEQ is never protected twice.
        assertEquals(-1, a.protectRtp(ByteArray(42).also { it[0] = 0x80.toByte(); it[3] = 5; it[11] = 1 }, 32))
        // SRTCP: a floor message protected, tampered, replayed or sent in clear.
        val floor = FloorMessage(Subtype.FloorRequest, ssrc = 9, userId = "sip:me@h").marshal()
        val c = floor.copyOf(floor.size + SrtpContext.RTCP_OVERHEAD)
        val m = a.protectRtcp(c, floor.size)
        // SRTCP adds 14 bytes: a 4-byte word holding the E bit and the index, plus a 10-byte tag.
        assertEquals(floor.size + 14, m)
        assertEquals(-1, b.unprotectRtcp(c.copyOf().also { it[14] = (it[14] + 1).toByte() }, m))
        val ok = c.copyOf()
        // The protected copy is decrypted in place and the return value is the clear length.
        assertEquals(floor.size, b.unprotectRtcp(ok, m))
        assertArrayEquals(floor, ok.copyOf(floor.size))
        assertEquals(-1, b.unprotectRtcp(c.copyOf(), m)) // replay
        // A floor message sent in clear, padded with zeros to the protected length, has the E bit
        // clear and is refused.
        assertEquals(-1, b.unprotectRtcp(floor.copyOf(floor.size + 14), floor.size + 14)) // E bit clear
    }

    @Test
    fun g711MatchesTheMuLawTable() {
        // 0 encodes as 0xFF and -1 as 0x7F (negative zero); the extremes clip to 0x80 and 0x00,
        // whose decoded magnitude 32124 is the largest one.
        assertEquals(0xFF.toByte(), G711.encode(0))
        assertEquals(0x7F.toByte(), G711.encode(-1))
        assertEquals(0x80.toByte(), G711.encode(Short.MAX_VALUE))
        assertEquals(0x00.toByte(), G711.encode(Short.MIN_VALUE))
        assertEquals(0.toShort(), G711.decode(0xFF.toByte()))
        assertEquals(32124.toShort(), G711.decode(0x80.toByte()))
        assertEquals((-32124).toShort(), G711.decode(0x00.toByte()))
        // Only the 256 decoded values are fed back, so the two encoders are compared at each
        // code's reconstruction level, not over every input sample.
        for (code in 0..255) {
            val s = G711.decode(code.toByte())
            // Every code but negative zero (0x7F) reads back as itself.
            if (code != 0x7F) assertEquals(code.toByte(), G711.encode(s))
            assertEquals(G711.encodeSlow(s), G711.encode(s))
        }
    }

    @Test
    fun theJitterBufferReordersAndConceals() {
        // depth 2 sets how many pops stay Idle before playout starts, and idleAfter 3 sets how
        // many misses in a row park the buffer.
        val j = JitterBuffer(depth = 2, capacity = 8, idleAfter = 3)
        val f = { n: Int -> byteArrayOf(n.toByte()) }
        assertEquals(Playout.Idle, j.pop())
        // 65535 is taken as coming just before 0 and 1, so ordering survives the wrap.
        assertTrue(j.push(65535, 1, f(1)))
        assertTrue(j.push(1, 1, f(3)))
        assertTrue(j.push(0, 1, f(2)))
        assertFalse(j.push(0, 1, f(2)))        // duplicate
        // Three frames are already held, but the first two pops stay Idle to match depth 2.
        assertEquals(Playout.Idle, j.pop())
        assertEquals(Playout.Idle, j.pop())
        val got = (0 until 4).map { j.pop() }
        assertEquals(listOf(1, 2, 3), got.take(3).map { (it as Playout.Frame).payload[0].toInt() })
        assertEquals(Playout.Conceal, got[3])  // seq 2 never came
        assertFalse(j.push(1, 1, f(3)))        // late
        // The rejected duplicate and the late seq 1 make two drops.
        assertEquals(2L, j.dropped)
        assertTrue(j.push(3, 1, f(5)))
        assertEquals(5, (j.pop() as Playout.Frame).payload[0].toInt())
        // Three misses park it; the next frame starts afresh with its own prefill.
        assertEquals(listOf(Playout.Conceal, Playout.Conceal, Playout.Idle, Playout.Idle), (0 until 4).map { j.pop() })
        // After parking, a SEQ far from the last one is accepted and the prefill starts over.
        assertTrue(j.push(900, 1, f(9)))
        assertEquals(listOf(Playout.Idle, Playout.Idle), (0 until 2).map { j.pop() })
        assertEquals(9, (j.pop() as Playout.Frame).payload[0].toInt())
        // Another SSRC resets the buffer.
        assertTrue(j.push(5, 2, f(7)))
        assertEquals(listOf(Playout.Idle, Playout.Idle), (0 until 2).map { j.pop() })
        assertEquals(7, (j.pop() as Playout.Frame).payload[0].toInt())
    }

    @Test
    fun h264FramesArePacketizedAndReassembled() {
        // The low five bits of the first bytes give NAL types 7 (SPS), 8 (PPS) and 5 (IDR).
        val sps = byteArrayOf(0x67, 0x42, 0xE0.toByte(), 0x1F)
        val pps = byteArrayOf(0x68, 0xCE.toByte(), 0x3C, 0x80.toByte())
        val idr = ByteArray(2500) { if (it == 0) 0x65 else (it % 251).toByte() }
        // The first SEQ is 65534, so the packets of the keyframe wrap past 65535.
        val pz = H264Packetizer(0xCAFEL, 65534, 96, maxPayload = 1100)
        val key = pz.packetize(VideoFrame(listOf(sps, pps, byteArrayOf(), idr), 1_000_000, true))
        // The empty NAL gives no packet, and 2500 IDR bytes do not fit in two packets of at most
        // 1100 payload bytes.
        assertEquals(5, key.size)                        // SPS, PPS, three FU-A
        // Byte 12 is the first payload byte after the fixed RTP header; its low bits 28 mark an
        // FU-A fragment.
        assertEquals(28, key[2][12].toInt() and 0x1F)
        // Only the last packet of the frame has the marker bit (0x80 in byte 1).
        assertEquals(listOf(false, false, false, false, true), key.map { it[1].toInt() and 0x80 != 0 })
        val d = H264Depacketizer()
        // Only the push that completes the frame returns it; the earlier results have no frame.
        val results = key.map { d.push(RtpParser.parse(it, it.size)!!, it) }
        val frame = results.last().frame!!
        assertTrue(frame.keyframe)
        assertEquals(1_000_000L, frame.timestampUs)
        assertEquals(listOf(sps, pps, idr).map { it.toList() }, frame.nals.map { it.toList() })
        // A P frame after a lost fragment is not shown and asks for a keyframe.
        val p1 = pz.packetize(VideoFrame(listOf(ByteArray(1500) { 0x41 }), 1_040_000, false))
        val p2 = pz.packetize(VideoFrame(listOf(byteArrayOf(0x41, 1, 2)), 1_080_000, false))
        // Only the second fragment of the P frame is pushed, so the frame has a gap and is
        // dropped.
        val r1 = d.push(RtpParser.parse(p1[1], p1[1].size)!!, p1[1])
        assertNull(r1.frame)
        assertTrue(r1.needKeyframe)
        val r2 = d.push(RtpParser.parse(p2[0], p2[0].size)!!, p2[0])
        assertNull(r2.frame)
        // The next P frame is also not shown, but the keyframe request is not raised a second
        // time.
        assertFalse(r2.needKeyframe)
        // A STAP-A carrying SPS, PPS and a small IDR is a keyframe again.
        val stap = ByteArray(12).also { it[0] = 0x80.toByte(); it[1] = (0x80 or 96).toByte(); it[2] = 0; it[3] = 6; it[11] = 0xFE.toByte(); it[10] = 0xCA.toByte() } +
            byteArrayOf(24, 0, 4) + sps + byteArrayOf(0, 4) + pps + byteArrayOf(0, 2, 0x65, 9)
        val r3 = d.push(RtpParser.parse(stap, stap.size)!!, stap)
        assertTrue(r3.frame!!.keyframe)
        assertEquals(3, r3.frame!!.nals.size)
        // A STAP-A whose length runs past the packet is refused.
        val broken = stap.copyOf(stap.size - 1).also { it[3] = 7 }
        assertNull(d.push(RtpParser.parse(broken, broken.size)!!, broken).frame)
    }
}
