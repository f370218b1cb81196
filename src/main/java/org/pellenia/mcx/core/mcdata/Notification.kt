/*
 * Decodes and encodes SDS/FD notification binaries. parse checks the fixed 39-octet head, builds
 * the notification and then walks the trailing elements for an optional sender. encode writes the
 * same layout through Out.
 */
package org.pellenia.mcx.core.mcdata

/**
 * An SDS or FD notification.
 *
 * @property type the message type.
 * @property disposition the disposition.
 * @property time the time carried by the notification.
 * @property conversation the conversation ID.
 * @property message the message identity.
 * @property sender the sender identity, if carried.
 */
data class Notification(
    val type: Int,
    val disposition: Int,
    val time: Long,
    val conversation: MsgId,
    val message: MsgId,
    val sender: String? = null
) {
    companion object {
        /**
         * Parses a notification binary.
         * @param b the received notification binary.
         * @return the notification.
         * @throws McDataException if b is not a notification binary or its disposition is reserved.
         */
        fun parse(b: ByteArray): Notification {
            // type, disposition, 5-octet time and two 16-octet IDs
            if (b.size < 39) throw McDataException("notification too short")
            // Layout: octet 0 type, octet 1 disposition, octets 2-6 time, 7-22 conversation, 23-38
            // message.
            val type = b[0].toInt() and MsgType.TYPE_BITS
            val disposition = b[1].toInt() and 0xff
            when (type) {
                // SDS allows dispositions 1 to 5, and FD allows only 1 to 4.
                MsgType.SDS_NOTIFICATION -> if (disposition !in 1..5) {
                    throw McDataException("reserved notification")
                }
                MsgType.FD_NOTIFICATION -> if (disposition !in 1..4) {
                    throw McDataException("reserved notification")
                }
                else -> throw McDataException("not a notification")
            }
            var r = Notification(
                type, disposition, uint40(b, 2), MsgId.of(b, 7), MsgId.of(b, 23)
            )
            // Each valid sender element replaces the previous one, so the last one wins. Empty or
            // oversized senders are skipped without error.
            walk(b, 39) { iei, v ->
                // sender identity element, at most 512 octets
                if (iei == IE_SENDER && v.isNotEmpty() && v.size <= MAX_IDENTITY) {
                    // Kotlin's String(ByteArray) decodes UTF-8, which matches encodeToByteArray in
                    // encode.
                    r = r.copy(sender = String(v))
                }
            }
            return r
        }
    }

    /**
     * Encodes the notification binary.
     * @return the notification binary.
     */
    fun encode(): ByteArray = Out().apply {
        // The type is written in full, not masked to six bits as parse does.
        byte(type)
        byte(disposition)
        uint40(time)
        bytes(conversation.bytes())
        bytes(message.bytes())
        // The sender is appended as a Type-Length-Value element only when present, so parse reads
        // back a null sender.
        sender?.encodeToByteArray()?.let { tlve(IE_SENDER, it) }
    }.done()
}
