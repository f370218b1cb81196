/*
 * Gathers fed octets in a growing buffer and pulls out every complete item. A leading bare CRLF
 * becomes a pong. Otherwise the head is parsed once, up to the blank line, and its Content-Length
 * fixes the body size; the message is emitted when that many body octets have arrived. The
 * half-read state (headEnd, head, bodyLen) lasts across feed calls. consume shifts leftover bytes
 * to the buffer start, and oversized or malformed input throws SipParseException.
 */
package org.pellenia.mcx.core.sip

import org.pellenia.mcx.core.Ids

/**
 * Cuts SIP messages and CRLF keep-alives (answered as pongs) out of a byte stream.
 */
class SipStreamParser(
    /** Size limits: octets per message and header lines per message. */
    private val maxMessage: Int = 64 * 1024,
    private val maxHeaders: Int = 100,
) {
    /**
     * Holds unconsumed octets in 0 until len; it grows on demand and is never shrunk.
     */
    private var buf = ByteArray(4096)
    private var len = 0

    /** Offset in the buffer the header end (\r\n\r\n) has already been searched up to. */
    private var scanFrom = 0

    /** Half-read frame. */
    private var headEnd = -1
    private var bodyLen = 0
    /**
     * Start line and headers of the message whose body is still awaited; set only while headEnd is
     * at least 0.
     */
    private var head: Pair<String, List<Header>>? = null

    /** Appends the [length] octets at [offset] and returns all completed messages/pongs. */
    fun feed(
        data: ByteArray,
        offset: Int = 0,
        length: Int = data.size,
    ): List<StreamItem> {
        // Hard ceiling: head plus body of one message never exceed maxMessage, so more than
        // 2 * maxMessage buffered octets are refused.
        ensure(len + length)
        System.arraycopy(data, offset, buf, len, length)
        len += length
        val items = ArrayList<StreamItem>(1)
        // next returns null once more bytes are needed, so every item completed by this feed is
        // drained.
        while (true) items.add(next() ?: return items)
    }

    private fun ensure(n: Int) {
        if (n > maxMessage * 2) throw SipParseException("more than ${maxMessage * 2} octets buffered")
        // Grows to at least double, so 4096 buffered plus 5000 new gives a buffer of 9096.
        if (n > buf.size) buf = buf.copyOf(maxOf(n, buf.size * 2))
    }

    private fun next(): StreamItem? {
        if (headEnd < 0) {
            // A CRLF arriving where a message would start counts as a keep-alive and yields a
            // pong.
            if (len >= 2 && buf[0] == CR && buf[1] == LF) { consume(2); return StreamItem.Pong }
            if (len == 0 || (len == 1 && buf[0] == CR)) return null // possible keep-alive half
            val end = indexOfHeadEnd()
            if (end < 0) {
                if (len > maxMessage) throw SipParseException("a message head longer than $maxMessage octets")
                return null
            }
            headEnd = end
            // end is just past the blank line, so end - 4 drops the final CRLFCRLF from the head
            // text.
            val h = parseHead(buf.decodeToString(0, end - 4))
            head = h
            val cl = h.second.firstOrNull { SipMessage.canonical(it.name) == "content-length" }?.value
                ?: throw SipParseException("a message without Content-Length on a stream")
            // " 12 " gives 12, while "-1" or "abc" is rejected.
            bodyLen = cl.trim().toIntOrNull()?.takeIf { it >= 0 }
                ?: throw SipParseException("Content-Length ${Ids.clean(cl.trim(), 20)}")
            // Head plus body must fit in maxMessage: with 64 KiB and a 500-octet head, at most
            // 65036 body octets.
            if (bodyLen > maxMessage - headEnd) throw SipParseException("a message body of $bodyLen octets")
        }
        // The head is already parsed, so later feeds only wait here until the full body is
        // buffered.
        if (len < headEnd + bodyLen) return null
        val body = buf.copyOfRange(headEnd, headEnd + bodyLen)
        val h = head!!
        val msg = build(h.first, h.second, body)
        consume(headEnd + bodyLen)
        // Resets the frame state so the next call starts on a new head.
        headEnd = -1; head = null; bodyLen = 0
        return StreamItem.Message(msg)
    }

    private fun indexOfHeadEnd(): Int {
        var i = maxOf(scanFrom, 0)
        while (i + 3 < len) {
            if (buf[i] == CR && buf[i + 1] == LF && buf[i + 2] == CR && buf[i + 3] == LF) return i + 4
            i++
        }
        // Resumes three octets back next time, so a CRLFCRLF split across two feeds is still
        // found.
        scanFrom = maxOf(0, len - 3)
        return -1
    }

    private fun consume(n: Int) {
        buf.copyInto(buf, 0, n, len)
        len -= n
        // Remaining bytes moved to offset 0, so the header-end search restarts from the beginning.
        scanFrom = 0
    }

    private fun parseHead(text: String): Pair<String, List<Header>> {
        val lines = text.split("\r\n")
        val start = lines[0]
        if (start.any { it < ' ' || it == '\u007f' }) throw SipParseException("a control character in the start line")
        // Counts every line after the start line, empty ones included, against maxHeaders.
        val n = lines.size - 1
        if (n > maxHeaders) throw SipParseException("more than $maxHeaders headers")
        val headers = ArrayList<Header>(n)
        for (i in 1 until lines.size) {
            val line = lines[i]
            if (line.isEmpty()) continue
            if (line[0] == ' ' || line[0] == '\t') throw SipParseException("folded header lines are not taken")
            // CR/LF/NUL must never survive into a header value.
            if (line.any { it == '\r' || it == '\n' || it == '\u0000' })
                throw SipParseException("a control character in a header line")
            val colon = line.indexOf(':')
            // A colon at index 0 or no colon at all means the line has no header name.
            if (colon <= 0) throw SipParseException("header line without a name")
            headers += Header(line.substring(0, colon).trim(), line.substring(colon + 1).trim())
        }
        return start to headers
    }

    private fun build(start: String, headers: List<Header>, body: ByteArray): SipMessage {
        // The limit of 3 keeps spaces inside a reason phrase, as in "SIP/2.0 486 Busy Here".
        val parts = start.split(' ', limit = 3)
        if (parts.size < 2) throw SipParseException("start line not read")
        if (parts[0] == "SIP/2.0") {
            val code = parts[1].toIntOrNull()?.takeIf { it in 100..699 }
                ?: throw SipParseException("status code not read")
            return SipResponse(code, if (parts.size > 2) parts[2] else "", headers, body)
        }
        // A request line needs exactly three parts, an ASCII-letter method and the version last.
        if (parts.size != 3 || parts[2] != "SIP/2.0" || !parts[0].all { it.isLetter() && it <= '\u007f' }) {
            throw SipParseException("request line not read")
        }
        return SipRequest(parts[0], parts[1], headers, body)
    }

    private companion object {
        const val CR: Byte = 0x0d
        const val LF: Byte = 0x0a
    }
}
