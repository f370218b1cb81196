/*
 * Converts a signalling payload between this data class and its bytes: a 38-byte fixed header
 * (type byte, 40-bit time, two 16-byte message ids) followed by optional tagged extras. encode
 * writes the header and then each set extra through Out. parse checks the header, builds a base
 * value, then folds each tag that walk reports into a new copy. Only type 2 carries the file
 * attributes, and both paths leave them out for type 1.
 */
package org.pellenia.mcx.core.mcdata

/**
 * The **Signalling** payload: ids, timestamp, the In-Reply-To / AppId extras
 * and the TLVs for the sender identity and, for type 2, the file attributes.
 */
data class Signalling(
    /** raw 6-bit type */
    val type: Int,
    /** timestamp, 40 bits */
    val time: Long,
    val conversation: MsgId,
    val message: MsgId,
    /** in-reply-to: extra `0x21` */
    val inReplyTo: MsgId? = null,
    /** AppId extra `0x22` */
    val appId: Int? = null,
    /**
     * Disposition request: values 1..3 encode under `0x80` (type 1), the
     * value 1 under `0x90` (type 2).
     */
    val disposition: Int = 0,
    /** a mandatory file message, TLV `0xA0` (type 2) */
    val mandatory: Boolean = false,
    /** a file message's URL, TLV 0x78: tag 0x04, then UTF-8 */
    val fileUrl: String? = null,
    /** raw TLV body 0x79 */
    val metadata: String? = null,
    /** SenderIdentity TLV `0x51` */
    val sender: String? = null,
) {
    /** Serialise to the signalling bytes. */
    fun encode(): ByteArray {
        // The header goes first because parse reads it at the fixed offsets 0, 1, 6 and 22 before
        // it walks the extras from offset 38.
        val o = Out()
        o.byte(type); o.uint40(time)
        o.bytes(conversation.bytes()); o.bytes(message.bytes())
        inReplyTo?.let { o.byte(IE_IN_REPLY_TO); o.bytes(it.bytes()) }
        appId?.let { o.byte(IE_APP_ID); o.byte(it) }
        // Disposition request: 0x90 for type 2, otherwise 0x80.
        if (disposition != 0)
            // The tag and the value share one byte: the low four bits of disposition are ORed into
            // the tag's high nibble. Disposition 3 on type 1 gives 0x83, and disposition 1 on type
            // 2 gives 0x91.
            o.byte((if (type == MsgType.FD_SIGNALLING) IE_FD_DISP else IE_SDS_DISP) or (disposition and 0x0F))
        // File-message attributes, type 2 only.
        if (type == MsgType.FD_SIGNALLING) {
            if (mandatory) o.byte(0xA1)
            // The URL text gets the prefix byte 4, which parse requires before the UTF-8 text.
            fileUrl?.let { o.tlve(IE_PAYLOAD, byteArrayOf(Content.FILE_URL.toByte()) + it.toByteArray()) }
            metadata?.let { o.tlve(IE_METADATA, it.toByteArray()) }
        }
        sender?.let { o.tlve(IE_SENDER, it.toByteArray()) }
        return o.done()
    }

    companion object {
        /** Parse the signalling bytes. */
        fun parse(b: ByteArray): Signalling {
            if (b.size < HEAD) throw McDataException("signalling too short")
            // Only the low six bits name the type, so a first byte of 0x41 still reads as type 1.
            val type = b[0].toInt() and MsgType.TYPE_BITS
            if (type != MsgType.SDS_SIGNALLING && type != MsgType.FD_SIGNALLING) throw McDataException("not a signalling payload")
            // The time and both ids come from fixed offsets, and the extras start at byte 38.
            var s = Signalling(
                type = type,
                time = uint40(b, 1),
                conversation = MsgId.of(b, 6),
                message = MsgId.of(b, 22),
            )
            // Each tag yields a copy with one field replaced, so a repeated tag overwrites the
            // earlier value.
            walk(b, HEAD) { tag, v ->
                s = when {
                    tag == IE_IN_REPLY_TO -> s.copy(inReplyTo = MsgId.of(v, 0))
                    tag == IE_APP_ID -> s.copy(appId = v[0].toInt() and 0xFF)
                    // Disposition request: 0x80 with 1..3 on a type-1 payload,
                    // 0x90 with 1 on a type-2 payload.
                    tag == IE_SDS_DISP && type == MsgType.SDS_SIGNALLING ->
                        if (v[0] in 1..3) s.copy(disposition = v[0].toInt())
                        else throw McDataException("reserved disposition request")
                    // Unknown tags, and type-gated tags seen on the other type, fall to the else
                    // branch and leave s unchanged.
                    tag == IE_FD_DISP && type == MsgType.FD_SIGNALLING ->
                        if (v[0] == 1.toByte()) s.copy(disposition = Disposition.WANT_DOWNLOAD_COMPLETE)
                        else throw McDataException("reserved disposition request")
                    tag == IE_MANDATORY && type == MsgType.FD_SIGNALLING -> s.copy(mandatory = v[0] == 1.toByte())
                    tag == IE_PAYLOAD && type == MsgType.FD_SIGNALLING -> {
                        // FileURL: tag 0x04, then UTF-8.
                        if (v.isEmpty() || v[0] != Content.FILE_URL.toByte())
                            throw McDataException("a file message without a file URL")
                        // Decoding starts at index 1 to skip the marker byte 4.
                        s.copy(fileUrl = String(v, 1, v.size - 1, Charsets.UTF_8))
                    }
                    tag == IE_METADATA && type == MsgType.FD_SIGNALLING -> s.copy(metadata = String(v, Charsets.UTF_8))
                    tag == IE_SENDER -> {
                        // 1..512 octets.
                        if (v.isEmpty() || v.size > MAX_IDENTITY) throw McDataException("sender identity length")
                        s.copy(sender = String(v, Charsets.UTF_8))
                    }
                    else -> s
                }
            }
            // Fields whose tag never appeared keep their defaults: null, zero or false.
            return s
        }
    }
}
