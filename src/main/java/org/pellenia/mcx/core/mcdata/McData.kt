/*
 * Helpers that read the binary BSDS/BFD layout: peekType classifies a message by its first octet,
 * walk steps through the elements after a fixed head and hands each one to a callback, and uint40
 * decodes 40-bit times. The IEI constants below decide how walk sizes each element.
 */
package org.pellenia.mcx.core.mcdata

/*
 * Helpers for the binary payload (BSDS/BFD) of MCData messages.
 */

/**
 * Reads the payload type from the first octet of a binary message.
 * @param b bytes of the binary message.
 * @return the payload type, or -1 if b is null or empty.
 */
fun peekType(b: ByteArray?): Int =
    if (b == null || b.isEmpty()) -1 else b[0].toInt() and MsgType.TYPE_BITS

/**
 * Iterates the elements of a BSDS/BFD message from start, delivering (iei, value).
 * An octet with the top bit set is a one-octet element whose value is its low four bits;
 * the in-reply-to element (0x21) carries 16 octets and the application id (0x22) one octet,
 * both without length; elements 0x50 to 0x7f are laid out as Type, Length (2 octets), Value.
 * @throws McDataException on any other element or a message cut short.
 */
internal fun walk(b: ByteArray, start: Int, f: (iei: Int, value: ByteArray) -> Unit) {
    // start must point past the fixed head. walk validates every element, so even elements the
    // callback ignores can make it throw.
    var i = start
    while (i < b.size) {
        val iei = b[i].toInt() and 0xff
        // For example 0xa3 is delivered as iei 0xa0 with the value [3].
        if (iei and 0x80 != 0) {
            f(iei and 0xf0, byteArrayOf((iei and 0x0f).toByte()))
            i += 1
        } else if (iei == IE_IN_REPLY_TO) {
            // This needs the IEI octet plus 16 value octets, so 17 from i.
            if (i + 17 > b.size) throw McDataException("element cut short")
            f(iei, b.copyOfRange(i + 1, i + 17))
            i += 17
        } else if (iei == IE_APP_ID) {
            if (i + 2 > b.size) throw McDataException("element cut short")
            f(iei, b.copyOfRange(i + 1, i + 2))
            i += 2
        } else if (iei in 0x50..0x7f) {
            if (i + 3 > b.size) throw McDataException("element cut short")
            // The two octets are a big-endian length, so 0x00 0x03 gives 3, and i then advances by
            // 6.
            val len = ((b[i + 1].toInt() and 0xff) shl 8) or (b[i + 2].toInt() and 0xff)
            if (i + 3 + len > b.size) throw McDataException("element cut short")
            f(iei, b.copyOfRange(i + 3, i + 3 + len))
            i += 3 + len
        } else {
            // Any IEI in 0x00..0x4f other than 0x21 and 0x22 ends the walk here.
            throw McDataException("unknown element %02x".format(iei))
        }
    }
}

/** Reads a big-endian unsigned 40-bit integer at position i. */
internal fun uint40(b: ByteArray, i: Int): Long {
    // b must hold five octets from i, or the indexing throws. For example 01 02 03 04 05 gives
    // 0x0102030405.
    var v = 0L
    repeat(5) { v = (v shl 8) or (b[i + it].toLong() and 0xff) }
    return v
}

internal const val HEAD = 38
internal const val MAX_IDENTITY = 512
internal const val IE_IN_REPLY_TO = 0x21
internal const val IE_APP_ID = 0x22
internal const val IE_SENDER = 0x51
internal const val IE_PAYLOAD = 0x78
internal const val IE_METADATA = 0x79
internal const val IE_PROTECTED = 0x7a
internal const val IE_MANDATORY = 0xa0
internal const val IE_FD_DISP = 0x90
internal const val IE_SDS_DISP = 0x80
