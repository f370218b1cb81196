/*
 * Tests the SDP offers the client writes and the answers it reads. SdpOffer.encode must give the
 * exact CRLF-joined lines, with the address family taken from the IP text, RTP/SAVP and crypto
 * lines only when keys are given, and an MCPTT or MCVideo floor line. Sdp.parseAnswer takes the
 * media address, ports, codec, queueing flag and SDES keys. It throws SdpException for any answer
 * the client cannot use, such as one with another codec, no floor control, a bad address or a port
 * out of range.
 */
package org.pellenia.mcx.core.sdp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.pellenia.mcx.core.media.SrtpKey

class SdpTest {
    private val media = SrtpKey.random()
    private val floor = SrtpKey.random()

    @Test
    fun anAudioOfferIsWrittenInTheWireFormat() {
        // The arguments are the address, the media port, the floor port and 77, which goes into
        // the o= line as both session id and version.
        val text = SdpOffer("192.0.2.7", 40000, 40002, 77, queueing = true, mediaKey = media, floorKey = floor).encode()
        assertEquals(
            listOf(
                "v=0", "o=- 77 77 IN IP4 192.0.2.7", "s=-", "c=IN IP4 192.0.2.7", "t=0 0",
                "m=audio 40000 RTP/SAVP 0", "a=rtpmap:0 PCMU/8000", "a=ptime:20", "a=sendrecv",
                "a=crypto:${media.sdes(1)}", "m=application 40002 udp MCPTT", "a=fmtp:MCPTT mc_queueing",
                "a=crypto:${floor.sdes(1)}", "",
            ),
            text.split("\r\n"),
        )
        // An IPv6 address gives IP6, and without keys the media is plain RTP/AVP with no crypto
        // lines.
        val plain = SdpOffer("2001:db8::7", 5000, 5002, 1, queueing = false).encode()
        assertTrue(plain.contains("c=IN IP6 2001:db8::7\r\n"))
        assertTrue(plain.contains("m=audio 5000 RTP/AVP 0\r\n"))
        assertFalse(plain.contains("mc_queueing"))
    }

    @Test
    fun anAnswerIsRead() {
        // The first audio stream has port 0 and is skipped; the second has its own c= line, which
        // overrides the session address. The last line ends in a bare LF.
        val answer = "v=0\r\no=srv 1 1 IN IP4 203.0.113.1\r\ns=-\r\nc=IN IP4 203.0.113.1\r\nt=0 0\r\n" +
            "m=audio 0 RTP/SAVP 0\r\n" + // a refused stream is skipped
            "m=audio 30000 RTP/SAVP 0 8\r\nc=IN IP4 198.51.100.9\r\na=crypto:2 ${SrtpKey.SUITE} inline:AAAA\r\n" +
            "a=crypto:${media.sdes(1)}\r\n" +
            "m=application 30001 udp MCPTT\r\na=fmtp:MCPTT mc_priority=5 mc_queueing\r\na=crypto:${floor.sdes(1)}\n"
        val a = Sdp.parseAnswer(answer)
        assertEquals("198.51.100.9", a.ip)
        assertEquals(30000, a.rtpPort)
        // The answer has no rtpmap, yet the codec is read as PCMU/8000 for the static payload type
        // 0.
        assertEquals(0, a.payloadType)
        assertEquals("PCMU/8000", a.codec)
        assertEquals(30001, a.floorPort)
        assertTrue(a.queueing)
        // The key read back is the one from the second crypto line, not from the line tagged 2.
        assertEquals(media.sdes(), a.mediaKey!!.sdes())
        assertEquals(floor.sdes(), a.floorKey!!.sdes())
        assertFalse(a.video)
    }

    @Test
    fun aVideoOfferReadsBackAsAVideoAnswer() {
        val offer = SdpOffer("::1", 6000, 6002, 9, mediaKey = media, floorKey = floor, video = true).encode()
        assertTrue(offer.contains("m=video 6000 RTP/SAVP 96\r\na=rtpmap:96 H264/90000\r\n"))
        assertTrue(offer.contains("m=application 6002 udp MCVideo\r\na=fmtp:MCVideo mc_queueing\r\n"))
        // The offer text is parsed as if it were an answer, so an offer's own lines read back as
        // the values it was built from.
        val a = Sdp.parseAnswer(offer)
        assertEquals(SdpAnswer("::1", 6000, 96, "H264/90000", 6002, true, a.mediaKey, a.floorKey, video = true), a)
        assertEquals(media.sdes(), a.mediaKey!!.sdes())
    }

    @Test
    fun badAnswersAreRefused() {
        val head = "v=0\r\nc=IN IP4 10.1.2.3\r\n"
        val floorLine = "m=application 7001 udp MCPTT\r\n"
        val bad = listOf(
            head + "m=audio 7000 RTP/AVP 8\r\n" + floorLine,                           // PCMA
            head + "m=audio 7000 RTP/AVP 96\r\na=rtpmap:96 opus/48000\r\n" + floorLine,
            head + "m=audio 7000 RTP/AVP 0\r\n",                                        // no floor control
            head + "m=audio 7000 RTP/AVP 0\r\nm=application 7001 udp MCVideo\r\n",
            head + floorLine,                                                           // no audio
            "v=0\r\nc=IN IP4 mcx.example.org\r\nm=audio 7000 RTP/AVP 0\r\n" + floorLine,
            "v=0\r\nc=IN IP4 10.1.2.256\r\nm=audio 7000 RTP/AVP 0\r\n" + floorLine,
            "v=0\r\nc=IN IP4 0.0.0.0\r\nm=audio 7000 RTP/AVP 0\r\n" + floorLine,
            "v=0\r\nc=ATM IP4 10.1.2.3\r\nm=audio 7000 RTP/AVP 0\r\n" + floorLine,
            "v=0\r\nm=audio 7000 RTP/AVP 0\r\n" + floorLine,                            // no address
            head + "m=audio 70000 RTP/AVP 0\r\n" + floorLine,
            head + "m=video 7000 RTP/AVP 96\r\na=rtpmap:96 VP8/90000\r\nm=application 7001 udp MCVideo\r\n",
        )
        for (text in bad) {
            try {
                Sdp.parseAnswer(text); fail(text)
            } catch (e: SdpException) {}
        }
    }
}
