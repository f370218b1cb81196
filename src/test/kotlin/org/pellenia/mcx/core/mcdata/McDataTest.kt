/*
 * Checks the MCData codecs by building each message, encoding it, parsing it back and comparing
 * with data-class equality, so the equals of Signalling, Notification, DataPayload, FileMeta and
 * McDataInfo carry most of the checks. The first test packs an info XML part, a binary signalling
 * part and a payload part into one multipart body with McDataBody.build, then splits it with
 * McDataBody.parts and parses each part. The later tests cover file signalling with metadata,
 * notifications, payload text and refused input. Refusal shows up either as an McDataException or
 * as a null result.
 */
package org.pellenia.mcx.core.mcdata

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class McDataTest {
    /**
     * A fixed 32-hex-digit id lets the last test check that MsgId turns its hex string into bytes
     * and back unchanged; msg is a random id.
     */
    private val conv = MsgId("00112233445566778899aabbccddeeff")
    private val msg = MsgId.random()

    @Test
    fun anSdsMessageIsBuiltAndReadBack() {
        val sig = Signalling(
            MsgType.SDS_SIGNALLING, 0x0102030405L, conv, msg, inReplyTo = MsgId.random(), appId = 7,
            disposition = Disposition.WANT_DELIVERY_AND_READ, sender = "sip:1000@h",
        )
        val info = McDataInfo(McDataInfo.GROUP_SDS, "sip:g1@h")
        val (type, body) = McDataBody.build(
            listOf(
                McDataBody.INFO_TYPE to info.encode().toByteArray(),
                McDataBody.SIGNALLING_TYPE to sig.encode(),
                McDataBody.PAYLOAD_TYPE to DataPayload.text("héllo").encode(),
            ),
        )
        // The boundary parameter is rewritten with a space, a capital B and a leading quote, so
        // parts must match the parameter name without regard to case and still find the boundary.
        val parts = McDataBody.parts(type.replace(";boundary=", "; Boundary=\""), body)
        val back = McDataInfo.parse(String(parts.getValue(McDataBody.INFO_TYPE)))!!
        assertEquals(info, back)
        assertTrue(back.isGroup())
        assertEquals(MsgType.SDS_SIGNALLING, peekType(parts[McDataBody.SIGNALLING_TYPE]))
        assertEquals(sig, Signalling.parse(parts.getValue(McDataBody.SIGNALLING_TYPE)))
        assertEquals("héllo", DataPayload.parse(parts.getValue(McDataBody.PAYLOAD_TYPE)).text)
        // A single part comes back as itself.
        assertEquals(listOf("application/vnd.3gpp.mcdata-payload"), McDataBody.parts("Application/Vnd.3gpp.MCDATA-payload", body).keys.toList())
        // A multipart type with no boundary parameter gives an empty map, not an exception.
        assertTrue(McDataBody.parts("multipart/mixed", body).isEmpty())
        // A part whose blank line is followed at once by the next delimiter has an empty body.
        val empty = "--b\r\nContent-Type: text/plain\r\n\r\n--b\r\nContent-Type: a/b\r\n\r\nx\r\n--b--\r\n".toByteArray()
        val both = McDataBody.parts("multipart/mixed;boundary=b", empty)
        // The empty part is still present in the map, with a zero-length body, rather than being
        // dropped.
        assertEquals(0, both.getValue("text/plain").size)
        assertEquals("x", String(both.getValue("a/b")))
    }

    @Test
    fun aFileMessageCarriesItsUrlAndMetadata() {
        val meta = FileMeta("a \"b\".jpg", "image/jpeg", 1234, "ab".repeat(32), "2026-12-31T00:00:00Z")
        val sig = Signalling(
            MsgType.FD_SIGNALLING, 1, conv, msg, disposition = Disposition.WANT_DOWNLOAD_COMPLETE, mandatory = true,
            fileUrl = "https://files.h/f/1", metadata = meta.encode(),
        )
        val back = Signalling.parse(sig.encode())
        assertEquals(sig, back)
        // The expected value has the file name's double quotes turned into single quotes and is
        // built without the fifth constructor argument, so that is what the metadata encoding
        // produces after a round trip.
        assertEquals(FileMeta("a 'b'.jpg", "image/jpeg", 1234, "ab".repeat(32)), FileMeta.parse(back.metadata))
        // Text that does not hold the fields FileMeta needs gives null instead of throwing.
        assertNull(FileMeta.parse("file-selector:type:a/b"))
    }

    @Test
    fun notificationsAreWrittenAndRead() {
        val n = Notification(MsgType.SDS_NOTIFICATION, Disposition.READ, 99, conv, msg, "sip:1001@h")
        assertEquals(n, Notification.parse(n.encode()))
        val fd = Notification(MsgType.FD_NOTIFICATION, Disposition.DOWNLOAD_COMPLETED, 5, conv, msg)
        assertEquals(fd, Notification.parse(fd.encode()))
        // Each entry is a fault parse must refuse: disposition 6 on an SDS notification,
        // disposition 5 on an FD notification, a type that is not a notification type, and an
        // encoding cut to 38 bytes.
        val bad = listOf(
            n.copy(disposition = 6).encode(),
            fd.copy(disposition = 5).encode(),
            n.copy(type = MsgType.DATA_PAYLOAD).encode(),
            n.encode().copyOf(38),
        )
        for (b in bad) {
            try {
                // fail throws an AssertionError, which is not an McDataException, so a parse that
                // wrongly succeeds escapes the empty catch and fails the test.
                Notification.parse(b); fail(b.contentToString())
            } catch (e: McDataException) {}
        }
    }

    @Test
    fun payloadTextFollowsTheContentType() {
        val p = DataPayload(
            listOf(
                Payload(Content.BINARY, byteArrayOf(1, 2)),
                Payload(Content.FILE_URL, "https://f/1".toByteArray()),
                Payload(Content.TEXT, "hi".toByteArray()),
            ),
        )
        val back = DataPayload.parse(p.encode())
        assertEquals(p, back)
        assertNull(back.payloads[0].getText())
        // text gives the file URL, which comes before the TEXT payload, not "hi".
        assertEquals("https://f/1", back.text)
        assertEquals("see", Payload(Content.HYPERLINKS, "see".toByteArray()).getText())
        assertNull(Payload(Content.LOCATION, "x".toByteArray()).getText())
        // A protected payload counts but is not kept.
        val withProtected = byteArrayOf(3, 2, 122, 0, 1, 9) + p.encode().copyOfRange(2, 2 + 6)
        assertEquals(listOf(Payload(Content.BINARY, byteArrayOf(1, 2))), DataPayload.parse(withProtected).payloads)
    }

    @Test
    fun malformedMessagesAreRefused() {
        // A minimal SDS signalling message; each case below corrupts or extends it, or builds a
        // payload message by hand, and every case must throw McDataException.
        val sig = Signalling(MsgType.SDS_SIGNALLING, 1, conv, msg).encode()
        val bad = listOf(
            { Signalling.parse(sig.copyOf(37)) },
            { Signalling.parse(sig.copyOf().also { it[0] = 5 }) },
            { Signalling.parse(sig + byteArrayOf(0x80.toByte())) },          // reserved disposition 0
            { Signalling.parse(sig + byteArrayOf(0x21, 1, 2)) },              // in-reply-to cut short
            { Signalling.parse(sig + byteArrayOf(0x30)) },                    // unknown element
            { Signalling.parse(sig + byteArrayOf(0x51, 0, 0)) },              // empty sender
            { Signalling.parse(byteArrayOf(2) + sig.copyOfRange(1, sig.size) + byteArrayOf(0x78, 0, 1, 1)) },
            { DataPayload.parse(byteArrayOf(3, 0)) },
            { DataPayload.parse(byteArrayOf(3, 2, 120, 0, 2, 1, 65)) },       // 2 announced, 1 sent
            { DataPayload.parse(byteArrayOf(3, 1, 120, 0, 1, 0)) },           // no type
            { DataPayload.parse(byteArrayOf(3, 1, 122, 0, 1, 9)) },           // only protected
            { DataPayload.parse(byteArrayOf(1, 1, 120, 0, 2, 1, 65)) },
        )
        for ((i, f) in bad.withIndex()) {
            try {
                f(); fail("case $i")
            } catch (e: McDataException) {}
        }
        // The root element name must match exactly; a namespace prefix on it is accepted, as the
        // next case shows.
        assertNull(McDataInfo.parse("<mcdatainfoX/>"))
        assertFalse(McDataInfo(McDataInfo.ONE_TO_ONE_SDS, "sip:b@h").isGroup())
        // Namespace prefixes are dropped, spaces around the request type are trimmed, &amp; is
        // unescaped, an unprefixed element inside a prefixed root is still read, and the absent
        // fourth field comes back null.
        assertEquals(McDataInfo("one-to-one-fd", "sip:a&b@h", "sip:c@h", null), McDataInfo.parse(
            "<x:mcdatainfo xmlns:x=\"u\"><x:request-type> one-to-one-fd </x:request-type><x:mcdata-request-uri>" +
                "<x:mcdataURI>sip:a&amp;b@h</x:mcdataURI></x:mcdata-request-uri><mcdata-calling-user-id> " +
                "<mcdataURI>sip:c@h</mcdataURI></mcdata-calling-user-id></x:mcdatainfo>",
        ))
        assertArrayEquals(conv.bytes(), MsgId(conv.toString()).bytes())
    }
}
