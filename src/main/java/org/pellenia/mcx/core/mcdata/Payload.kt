/*
 * Pairs a payload type with its raw octets, and compares by content.
 */
package org.pellenia.mcx.core.mcdata

/**
 * A payload of an MCData message.
 */
class Payload(val type: Int, val data: ByteArray) {
    /**
     * @return the payload decoded as UTF-8 text for SDS signalling and data payloads,
     * otherwise null.
     */
    fun getText(): String? {
        return when (type) {
            MsgType.SDS_SIGNALLING, MsgType.DATA_PAYLOAD -> {
                // decodeToString replaces malformed UTF-8 with replacement characters instead of
                // throwing.
                data.decodeToString()
            }
            else -> {
                // FD signalling and the other types carry no text view.
                null
            }
        }
    }

    /**
     * Compares two payloads for equality.
     * @return true if this is the same as the other.
     */
    override fun equals(other: Any?) =
        (other is Payload) && other.type == type && other.data.contentEquals(data)

    /**
     * Calculate the hash code of the payload.
     * @return the hash code of the payload.
     */
    override fun hashCode() = type * 31 + data.contentHashCode()
}
