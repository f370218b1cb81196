/*
 * Holds a 16-octet message identity as lower-case hex. It converts to octets with bytes, reads
 * from a message buffer with of, and creates random identities from a UUID.
 */
package org.pellenia.mcx.core.mcdata

import java.util.UUID

/**
 * Message identity of MCData IETF messages (BSDS/BFD):
 * 16 octets, printed as 32 lower-case hexadecimal digits.
 *
 * @property hex 32 lower-case hexadecimal digits.
 */
data class MsgId(val hex: String) {
    /**
     * Upper-case hex digits are rejected, so two IDs are equal exactly when their octets are
     * equal.
     */
    init {
        require(
            hex.length == 32 &&
                hex.all { it in '0'..'9' || it in 'a'..'f' }
        ) { "a message ID is 32 hex digits" }
    }

    /**
     * @return the 16 octets of this message ID.
     */
    fun bytes(): ByteArray =
        ByteArray(16) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }

    /**
     * Each pair of digits becomes one octet, so "ff" becomes 255 and then the byte -1.
     */
    override fun toString(): String = hex

    companion object {
        /**
         * Creates a random message ID.
         * @return a random message ID.
         */
        fun random(): MsgId {
            val u = UUID.randomUUID()
            // %016x prints each 64-bit half in two's complement, so negative halves still give
            // exactly 16 digits each.
            return MsgId(String.format("%016x%016x", u.mostSignificantBits, u.leastSignificantBits))
        }

        /**
         * Reads the message ID from a received binary message.
         * @param b the received binary message.
         * @param off position within the received binary message.
         * @return the message ID.
         */
        internal fun of(b: ByteArray, off: Int): MsgId =
            MsgId(b.copyOfRange(off, off + 16).joinToString("") { "%02x".format(it) })
    }
}
