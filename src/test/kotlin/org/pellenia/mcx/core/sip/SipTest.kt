/*
 * Tests building, encoding and stream-parsing of SIP messages. SipStreamParser.feed takes byte
 * chunks and returns the items completed so far, holding partial input between calls; a bare CRLF
 * keep-alive comes back as Pong. Header lookup accepts compact and full names in any case, and
 * cseq pairs the number with the method name in upper case. The request builders throw
 * IllegalArgumentException on bad tokens, URIs or header values, and the parser throws
 * SipParseException on malformed messages.
 */
package org.pellenia.mcx.core.sip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class SipTest {
    private val jwt = "eyJhbGciOiJSUzI1NiJ9.eyJzdWIiOiIxMDAwIn0.c2ln-_x"
    /**
     * The test reads the second value back as the Call-ID, the third as the From tag and the
     * fourth as the Via host.
     */
    private val leg = Leg("sip:1000@mcx.test", "call-1", "ft1", "10.0.0.5", "sip:c1@10.0.0.5;transport=tls;ob", "Pellenia/1")

    private fun parseAll(vararg chunks: ByteArray): List<StreamItem> {
        // A single parser serves all chunks, so bytes left over from one feed are joined to the
        // next.
        val p = SipStreamParser()
        return chunks.flatMap { p.feed(it) }
    }

    @Test
    fun registerIsWrittenAndReadBackThroughTheStream() {
        val req = Requests.register("sip:mcx.test", leg, 7, "z9hG4bKa1", "uuid-1", 3600, jwt)
        val wire = req.encode()
        // A keep-alive, then the message cut in two, then the same message again whole.
        val items = parseAll(byteArrayOf(13, 10) + wire.copyOfRange(0, 40), wire.copyOfRange(40, wire.size) + wire)
        assertEquals(3, items.size)
        assertEquals(StreamItem.Pong, items[0])
        val got = (items[1] as StreamItem.Message).message as SipRequest
        assertEquals("REGISTER sip:mcx.test SIP/2.0", got.startLine())
        assertEquals(7L to "REGISTER", got.cseq)
        assertEquals("<sip:1000@mcx.test>", got.header("To"))
        // The compact name v finds the Via, which carries the TLS transport, the branch and rport.
        assertEquals("SIP/2.0/TLS 10.0.0.5;branch=z9hG4bKa1;rport", got.header("v"))
        assertEquals("z9hG4bKa1", got.topBranch)
        assertEquals("ft1", SipMessage.param(got.header("From")!!, "tag"))
        assertEquals("Bearer $jwt", got.header("authorization"))
        assertEquals("call-1", got.callId)
        assertTrue(got.header("Contact")!!.contains("+sip.instance=\"<urn:uuid:uuid-1>\""))
    }

    @Test
    fun aResponseCopiesTheDialogHeadersAndTagsTheTo() {
        val invite = Requests.invite("sip:mcptt@mcx.test", leg, 3, "z9hG4bKb", jwt, "v=0", "sip:g1@mcx.test")
        // The response copies the Via, Call-ID and CSeq from the INVITE, adds the tag tt9 to its
        // To and appends the extra header.
        val ok = responseTo(invite, 486, "Busy Here", "tt9", listOf(Header("Retry-After", "5")))
        val back = parseAll(ok.encode()).single().let { (it as StreamItem.Message).message as SipResponse }
        assertEquals(486, back.code)
        assertEquals("Busy Here", back.reason)
        assertEquals(3L to "INVITE", back.cseq)
        assertEquals("<sip:mcptt@mcx.test>;tag=tt9", back.header("To"))
        assertEquals("z9hG4bKb", back.topBranch)
        assertEquals("5", back.header("Retry-After"))
        // A To that already has a tag keeps it.
        val tagged = SipRequest("BYE", "sip:x@y", listOf(Header("t", "<sip:x@y>;tag=old")))
        assertEquals("<sip:x@y>;tag=old", responseTo(tagged, 200, "OK", "new").header("To"))
    }

    @Test
    fun compactFormsAndParametersAreRead() {
        // Every header but CSeq uses its compact name. The Via holds two values separated by a
        // comma, the To has a tag both inside and outside its URI, CSeq has extra spaces and a
        // lower-case method, and the expires value is quoted.
        val text = "SIP/2.0 200 OK\r\nv: SIP/2.0/TLS h;branch=z9b;rport, SIP/2.0/TLS p;branch=z9c\r\n" +
            "f: <sip:a@b>;tag=1\r\nt: \"Bob\" <sip:b@c;tag=inuri>;tag=2\r\ni: cid\r\n" +
            "m: <sip:c1@h;ob>;+sip.instance=\"<urn:uuid:u>\";expires=\"600\"\r\nCSeq:  12   register\r\n" +
            "k: outbound\r\nc: text/plain\r\nl: 2\r\n\r\nhi"
        val r = parseAll(text.toByteArray()).single().let { (it as StreamItem.Message).message }
        assertEquals("cid", r.header("Call-ID"))
        assertEquals(12L to "REGISTER", r.cseq)
        assertEquals(listOf("SIP/2.0/TLS h;branch=z9b;rport", "SIP/2.0/TLS p;branch=z9c"), r.headerValues("Via"))
        assertEquals("z9b", r.topBranch)
        // param reads only parameters after the closing angle bracket, so the tag inside the URI
        // is ignored.
        assertEquals("2", SipMessage.param(r.header("To")!!, "tag"))
        assertEquals("600", SipMessage.param(r.header("Contact")!!, "expires"))
        assertEquals("sip:c1@h;ob", SipMessage.uri(r.header("Contact")!!))
        assertNull(SipMessage.param("<sip:a@b;tag=x>", "tag"))
        assertEquals("outbound", r.header("Supported"))
        assertEquals("text/plain", r.header("Content-Type"))
        assertEquals("hi", String(r.body))
    }

    @Test
    fun ackAndByeNameTheirMethods() {
        val ack = Requests.ack("sip:s@h", leg, "<sip:g@h>;tag=r", 4, "z9a")
        assertEquals("ACK sip:s@h SIP/2.0", ack.startLine())
        assertEquals(4L to "ACK", ack.cseq)
        val bye = Requests.bye("sip:s@h", leg, "<sip:g@h>;tag=r", 5, "z9c", "user \"hung\" up")
        val back = parseAll(bye.encode()).single().let { (it as StreamItem.Message).message as SipRequest }
        assertEquals("BYE", back.method)
        assertEquals(5L to "BYE", back.cseq)
        // Double quotes in the reason text become single quotes so the text can sit inside the
        // quoted text parameter.
        assertEquals("SIP;cause=200;text=\"user 'hung' up\"", back.header("Reason"))
    }

    @Test
    fun inviteBodiesCarryTheRightInfoPart() {
        val info = McpttBody.info("prearranged", "sip:g1@h", "sip:1000@h", emergency = true, video = true)
        // runningOnly adds the join header with the value running, and the SDP and the info XML go
        // in separate body parts.
        val req = Requests.inviteWith("sip:mcvideo@h", leg, 1, "z9v", jwt, "v=0\r\nm=video 1 RTP/AVP 96", info, runningOnly = true)
        assertTrue(req.header("Accept-Contact")!!.contains("+g.3gpp.icsi-ref="))
        assertEquals("running", req.header("Pellenia-Join"))
        assertEquals("v=0\r\nm=video 1 RTP/AVP 96", McpttBody.sdpOf(req))
        val parsed = McpttInfo.parse(McpttBody.infoOf(req))!!
        // The flags after the URIs come back as true, false, false and null, with video set.
        assertEquals(McpttInfo("prearranged", "sip:g1@h", "sip:1000@h", true, false, false, null, video = true), parsed)
        val alert = Requests.message("sip:mcptt@h", leg, 2, "z9m", jwt, McpttBody.alert("sip:g&1@h", "sip:1000@h", true))
        val a = McpttInfo.parse(McpttBody.infoOf(alert))!!
        // The & in the group URI survives the XML round trip.
        assertEquals("sip:g&1@h", a.requestUri)
        assertEquals(true, a.alert)
        assertTrue(a.emergency)
    }

    @Test
    fun badInputIsRefused() {
        // An empty token, one with a space and one with non-ASCII characters are all refused
        // before a request is built.
        for (token in listOf("", "a b.c.d", "abc.déf.ghi")) {
            try {
                Requests.register("sip:h", leg, 1, "z", "u", 60, token); fail(token)
            } catch (e: IllegalArgumentException) {}
        }
        try {
            Requests.ack("sip:a@b c", leg, "<sip:a@b>", 1, "z"); fail("space in the Request-URI")
        } catch (e: IllegalArgumentException) {}
        try {
            Requests.bye("sip:a@b", leg, "<sip:a@b>\r\nX: y", 1, "z"); fail("CRLF in a header")
        } catch (e: IllegalArgumentException) {}
        // Refused in turn: no Content-Length, a negative length, a status below 100, SIP/3.0, a
        // folded header line and an empty header name.
        val bad = listOf(
            "SIP/2.0 200 OK\r\nCall-ID: x\r\n\r\n",              // no Content-Length
            "SIP/2.0 200 OK\r\nContent-Length: -1\r\n\r\n",
            "SIP/2.0 99 Early\r\nl: 0\r\n\r\n",
            "INVITE sip:a@b SIP/3.0\r\nl: 0\r\n\r\n",
            "INVITE sip:a@b SIP/2.0\r\n folded\r\nl: 0\r\n\r\n",
            "INVITE sip:a@b SIP/2.0\r\n: v\r\nl: 0\r\n\r\n",
        )
        for (text in bad) {
            try {
                SipStreamParser().feed(text.toByteArray()); fail(text)
            } catch (e: SipParseException) {}
        }
        try {
            // The declared body of 200 bytes is over the 100-byte limit, so the header alone is
            // enough for refusal and no body bytes are sent.
            SipStreamParser(maxMessage = 100).feed(("INVITE sip:a@b SIP/2.0\r\nl: 200\r\n\r\n").toByteArray()); fail("body too big")
        } catch (e: SipParseException) {}
    }
}
