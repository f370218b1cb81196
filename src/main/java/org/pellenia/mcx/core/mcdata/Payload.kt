/*
 * Pairs a payload type with its raw octets, and compares by content.
 */
package org.pellenia.mcx.core.mcdata

/**
 * A payload of an MCData message.
 */
class Payload(val type: Int, val data: ByteArray) {
    /**
     * @return the payload decoded as UTF-8 text for text, hyperlink and file URL content,
     * otherwise null.
     */
    fun getText(): String? {
        return when (type) {
            Content.TEXT, Content.HYPERLINKS, Content.FILE_URL -> {
                // decodeToString replaces malformed UTF-8 with replacement characters instead of
                // throwing.
                data.decodeToString()
            }
            else -> {
                // Binary, location and unknown content carry no text view.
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
