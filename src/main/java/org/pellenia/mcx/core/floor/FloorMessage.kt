/*
 * Holds one floor control message as an immutable value, where absent optional fields stay null,
 * false or empty, and hands its encoding to FloorCodec.
 */
package org.pellenia.mcx.core.floor

/** A floor control message; fields not set keep their defaults. */
data class FloorMessage(
    val subtype: Subtype,
    val ackRequested: Boolean = false,
    val ssrc: Long = 0,
    val priority: Int? = null,
    val duration: Int? = null,
    val rejectCause: Int? = null,
    val rejectPhrase: String = "",
    val queue: QueueInfo? = null,
    val grantedParty: String = "",
    val permissionToRequest: Boolean? = null,
    val userId: String = "",
    val queueSize: Int? = null,
    val sequence: Int? = null,
    val queuedUserId: String = "",
    val source: Int? = null,
    val ackedType: Subtype? = null,
    val indicator: Int? = null,
    val grantedSsrc: Long? = null,
    val video: Boolean = false
) {
    /**
     * Passes this whole instance to FloorCodec.marshal; since every property is a val, build a
     * variant with copy() before encoding it.
     */
    fun marshal(): ByteArray = FloorCodec.marshal(this)
}
