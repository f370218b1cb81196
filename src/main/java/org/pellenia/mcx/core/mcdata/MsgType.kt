package org.pellenia.mcx.core.mcdata

/**
 * Payload types of MCData IETF messages (the first octet of a message).
 * The type of a received message can be identified by [peekType].
 */
object MsgType {
    /** Mask to extract the payload type from the first byte. */
    const val TYPE_BITS = 0x3f

    /** SDS signalling payload. */
    const val SDS_SIGNALLING = 1

    /** FD signalling payload. */
    const val FD_SIGNALLING = 2

    /** Data payload. */
    const val DATA_PAYLOAD = 3

    /** SDS notification. */
    const val SDS_NOTIFICATION = 5

    /** FD notification. */
    const val FD_NOTIFICATION = 6
}
