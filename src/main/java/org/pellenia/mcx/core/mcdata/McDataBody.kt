/*
 * Builds and splits MCData MIME bodies. build joins typed parts into one multipart/mixed body
 * under a random boundary and returns the Content-Type value together with the bytes. parts maps
 * each lowercased media type in a received body to its bytes, and a non-multipart body becomes a
 * one-entry map. Both use the byte search indexOf.
 */
package org.pellenia.mcx.core.mcdata

import java.io.ByteArrayOutputStream
import java.security.SecureRandom

/**
 * MCData MIME bodies. Outbound is always `multipart/mixed`; inbound arrives either as a
 * bare single part or as a multipart. [parts] normalises both to a type → body map.
 */
object McDataBody {
    const val PAYLOAD_TYPE = "application/vnd.3gpp.mcdata-payload"
    const val INFO_TYPE = "application/vnd.3gpp.mcdata-info+xml"
    const val SIGNALLING_TYPE = "application/vnd.3gpp.mcdata-signalling"
    const val RESOURCE_LISTS_TYPE = "application/resource-lists+xml"

    private val rng = SecureRandom()
    // Cap on the parts read from a received body.
    private const val MAX_PARTS = 8

    /** Declared MIME type → body, e.g. `mapOf(PAYLOAD_TYPE to p.encode())`. */
    fun build(parts: List<Pair<String, ByteArray>>): Pair<String, ByteArray> {
        // Pick a random boundary that occurs in none of the parts.
        var boundary: String
        var delim: ByteArray
        // Each try forms mcx plus 24 hex digits from 12 random bytes. The loop repeats while any
        // part body contains the delimiter, which would otherwise split that body early.
        do {
            val r = ByteArray(12).also(rng::nextBytes)
            boundary = "mcx" + r.joinToString("") { "%02x".format(it) }
            delim = "--$boundary".toByteArray()
        } while (parts.any { indexOf(it.second, delim, 0) >= 0 })
        val out = ByteArrayOutputStream()
        for ((type, body) in parts) {
            // Each part is the delimiter, a CRLF, one Content-Type header, a blank line, the body
            // and a CRLF, and the closing delimiter adds two dashes.
            out.write(delim)
            out.write("\r\nContent-Type: $type\r\n\r\n".toByteArray())
            out.write(body)
            out.write(CRLF)
        }
        out.write(delim)
        out.write("--\r\n".toByteArray())
        return "multipart/mixed;boundary=$boundary" to out.toByteArray()
    }

    /** Normalise a received body to type → body part(s); empty if it isn't recognisably either. */
    fun parts(contentType: String?, body: ByteArray): Map<String, ByteArray> {
        val media = contentType ?: return emptyMap()
        val mt = media.substringBefore(';').trim().lowercase()
        // Parameters are dropped and the type is lowercased, so text/plain; charset=utf-8 is keyed
        // as text/plain.
        if (mt != "multipart/mixed") return mapOf(mt to body) // bare single part
        // The boundary may be quoted or bare and ends at a quote or a semicolon.
        val boundary = Regex("""(?i)boundary="?([^";]+)"?""").find(media)?.groupValues?.get(1)?.trim()
            ?: return emptyMap() // without a boundary the structure is unknown
        val delim = "--$boundary".toByteArray()
        val out = LinkedHashMap<String, ByteArray>()
        var pos = indexOf(body, delim, 0)
        var parsed = 0
        // parsed is incremented on every check, so at most MAX_PARTS delimiters are visited,
        // including the closing one.
        while (pos >= 0 && parsed++ < MAX_PARTS) {
            pos += delim.size
            // Two dashes right after the delimiter mark the closing delimiter and end the body.
            if (pos + 1 < body.size && body[pos] == '-'.code.toByte() && body[pos + 1] == '-'.code.toByte()) break
            // Skips to the end of the delimiter line, so anything after the boundary on that line
            // is ignored.
            pos = indexOf(body, CRLF, pos)
            if (pos < 0) break
            pos += 2
            val next = indexOf(body, delim, pos)
            // A part with no delimiter after it is never added.
            if (next < 0) break
            // The CRLF before a delimiter belongs to the line break, not to the part.
            val end = if (next - 2 >= pos && body[next - 2] == '\r'.code.toByte()
                && body[next - 1] == '\n'.code.toByte()) next - 2 else next
            val blank = indexOf(body, CRLF2, pos)
            // The headers end at the first blank line, which must fall inside this part, and blank
            // + 4 skips past that blank line. When the delimiter follows the blank line at once, the
            // blank line's CRLF is also the delimiter's, and the body is empty.
            if (pos <= blank && blank < end) {
                // A part without the blank line between headers and body is skipped.
                val type = String(body, pos, blank - pos).lines()
                    .firstOrNull { it.trim().lowercase().startsWith("content-type:") }
                    ?.substringAfter(':')?.substringBefore(';')?.trim()?.lowercase()
                // The first part of each type wins.
                if (type != null && type !in out) out[type] = body.copyOfRange(blank + 4, maxOf(blank + 4, end))
            }
            pos = next
        }
        return out
    }

    private val CRLF = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte())
    private val CRLF2 = byteArrayOf('\r'.code.toByte(), '\n'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte())

    /**
     * Returns the first index at or after from where needle occurs, or -1. An empty needle matches
     * at from, and a needle longer than hay leaves the range empty and gives -1.
     */
    private fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
        if (needle.isEmpty()) return from
        outer@ for (i in maxOf(from, 0)..hay.size - needle.size) {
            for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
            return i
        }
        return -1
    }
}
