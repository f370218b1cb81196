/*
 * Encodes and decodes a data payload message: a header byte 3, a one-byte payload count, then one
 * element per payload. encode writes each payload as element 120, holding its type byte and then
 * its data. parse reverses this, counting protected 122 elements without keeping them and checking
 * the total against the announced count.
 */
package org.pellenia.mcx.core.mcdata

/** A data payload message carrying one or more payloads. */
data class DataPayload(val payloads: List<Payload>) {
    init {
        // The count is written as a single byte, and parse rejects a count of zero.
        require(payloads.size in 1..255) { "1 to 255 payloads" }
    }

    fun encode(): ByteArray {
        val body = Out().apply {
            byte(MsgType.DATA_PAYLOAD); byte(payloads.size)
            // 120: one data payload element, the type byte followed by the data
            payloads.forEach { p -> tlve(IE_PAYLOAD, byteArrayOf(p.type.toByte()) + p.data) }
        }
        return body.done()
    }

    /** The text of the first payload that has one, if any. */
    val text: String?
        get() = payloads.firstNotNullOfOrNull { it.getText() }

    companion object {
        fun text(s: String) = DataPayload(listOf(Payload(Content.TEXT, s.toByteArray())))

        @Throws(McDataException::class)
        fun parse(b: ByteArray): DataPayload {
            // Only the low six bits of the first byte are compared, so 0x43 passes as 3.
            if (b.size < 2 || b[0].toInt() and MsgType.TYPE_BITS != MsgType.DATA_PAYLOAD) throw McDataException("not a data payload")
            val announced = b[1].toInt() and 0xff
            if (announced == 0) throw McDataException("no payloads")
            val kept = ArrayList<Payload>(announced)
            var dropped = 0
            walk(b, 2) { id, v ->
                when (id) {
                    // protected payload: counted, not kept
                    IE_PROTECTED -> dropped++
                    IE_PAYLOAD -> {
                        // A type byte of zero is rejected just like a missing one.
                        if (v.isEmpty() || v[0].toInt() == 0) throw McDataException("a payload without its type")
                        kept.add(Payload(v[0].toInt() and 0xff, v.copyOfRange(1, v.size)))
                    }
                    else -> throw McDataException("element ${"%02x".format(id)} in a data payload")
                }
            }
            // Protected payloads count toward the total, so a message announcing 3 with two 120
            // elements and one 122 passes.
            if (kept.size + dropped != announced)
                throw McDataException("$announced payloads announced, ${kept.size + dropped} sent")
            // Without this check an empty list would reach the require in init and fail with
            // IllegalArgumentException instead of McDataException.
            if (kept.isEmpty()) throw McDataException("only protected payloads")
            return DataPayload(kept)
        }
    }
}
