/*
 * Converts floor-control messages to and from the binary RTCP APP packets described below, for the
 * audio floor and the three video floors. marshal writes the fixed header with a zero length,
 * appends each present FloorMessage field as a padded TLV in a fixed order through the growable
 * Out buffer, and then back-fills the length. parse checks the header, strips any padding, maps
 * the name and subtype code to a Subtype, and folds each field into an immutable FloorMessage
 * through copy. parseAll runs parse over each packet of an RTCP compound. On the video floors the
 * granted SSRC and the acknowledged message are carried in different fields than on audio.
 */
package org.pellenia.mcx.core.floor

/**
 * Marshals and parses the binary floor-control packets.
 *
 * Wire layout. Every message is an RTCP APP packet whose name says which
 * floor it is about: "MCPT" for audio, "MCV0"/"MCV1"/"MCV2" for video.
 *
 * ```
 *  0    : V V P A Subtype (A being the ack-requested bit)
 *  1    : 204
 *  2-3  : length in 32-bit words, minus one, the header included
 *  4-7  : SSRC, the sender's own SSRC
 *  8-11 : the floor name, four ASCII characters
 * 12-   : zero or more floor-control fields
 * ```
 *
 * Fields are TLVs. Type in the first octet, length in the second, the
 * value next, the whole padded to a 32-bit boundary, all in network byte
 * order.
 *
 * When the P bit is set, the last octet holds the number of padding
 * octets, which are dropped. The codec marshals its own messages
 * unpadded. Unknown field types are skipped. SSRC fields are read and
 * written with the full 32 bits.
 */
object FloorCodec {
    /** The fixed part of a floor-control packet, header included. */
    private const val HEADER = 12

    /**
     * The RTCP packet type of an APP packet; any other type is not floor control.
     */
    private const val PT_APP = 204
    private const val NAME = "MCPT"

    /**
     * Bits of the first octet, under the two version bits; the low four bits hold the subtype
     * code.
     */
    private const val PAD_BIT = 0x20
    private const val ACK_BIT = 0x10

    const val NOT_QUEUED = 0xFE

    /** Values of the source field. */
    const val SOURCE_PARTICIPANT = 0
    const val SOURCE_CONTROLLING = 2

    // field identifiers
    private const val F_PRIORITY = 0
    private const val F_DURATION = 1
    private const val F_REJECT = 2
    private const val F_QUEUE_INFO = 3
    private const val F_GRANTED_PARTY = 4
    private const val F_PERMISSION = 5
    private const val F_USER_ID = 6
    private const val F_QUEUE_SIZE = 7
    private const val F_SEQUENCE = 8
    private const val F_QUEUED_USER = 9
    private const val F_SOURCE = 10
    private const val F_MESSAGE_TYPE = 12
    private const val F_INDICATOR = 13
    /**
     * Audio sends the granted SSRC under 14 and video under 23; parse ignores 14 on a video floor.
     */
    private const val F_GRANTED_SSRC = 14
    private const val F_MESSAGE_NAME = 16
    private const val F_VIDEO_SSRC = 23

    /**
     * The APP name and the subtype code of each message on the video
     * floors.
     */
    private val TO_VIDEO: Map<Subtype, Pair<String, Int>> = mapOf(
        Subtype.FloorRequest to ("MCV0" to 0),
        Subtype.FloorRelease to ("MCV0" to 2),
        Subtype.FloorQueuePositionRequest to ("MCV0" to 3),
        Subtype.FloorGranted to ("MCV1" to 0),
        Subtype.FloorDeny to ("MCV1" to 1),
        Subtype.FloorTaken to ("MCV1" to 2),
        Subtype.FloorRevoke to ("MCV1" to 4),
        Subtype.FloorQueuePositionInfo to ("MCV1" to 5),
        Subtype.FloorIdle to ("MCV1" to 15),
        Subtype.FloorAck to ("MCV2" to 4),
    )
    /**
     * The reverse lookup, keyed by name and code, so ("MCV1", 15) gives FloorIdle; the pairs in
     * TO_VIDEO are all distinct, so no key is lost.
     */
    private val FROM_VIDEO = TO_VIDEO.entries.associate { it.value to it.key }

    /**
     * Big-endian, keeping only the low 16 bits of v.
     */
    private fun u16(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
    /**
     * Big-endian, keeping only the low 32 bits, so an SSRC up to 0xFFFFFFFF survives in a Long.
     */
    private fun u32(v: Long) = byteArrayOf((v shr 24).toByte(), (v shr 16).toByte(), (v shr 8).toByte(), v.toByte())

    /** A field holds at most 255 octets, the length being one octet. */
    private fun Out.field(id: Int, value: ByteArray) {
        // The length octet cannot count past 255, so longer values are cut rather than mis-sized.
        val v = if (value.size > 0xFF) value.copyOf(0xFF) else value
        put(id)
        put(v.size)
        put(v)
        // Padding is measured on the whole buffer, which stays aligned because the header is 12
        // octets and every field ends on a boundary; a 3-octet value gets 2 + 3 + 3 pad octets.
        while (n % 4 != 0) put(0)
    }

    fun marshal(m: FloorMessage): ByteArray {
        // Audio sends every subtype under "MCPT" with its own code; video throws for a subtype
        // missing from TO_VIDEO.
        val (name, code) = if (m.video) TO_VIDEO.getValue(m.subtype) else NAME to m.subtype.code
        val out = Out()
        // 0x80 sets version 2 with the P bit clear, as marshal never pads.
        out.put(0x80 or (code and 0x0F) or (if (m.ackRequested) ACK_BIT else 0))
        out.put(PT_APP)
        out.put(0); out.put(0) // the length, back-filled below
        out.put(u32(m.ssrc))
        out.put(name.toByteArray(Charsets.US_ASCII))
        // Priority takes one octet followed by a spare zero octet, so the field is exactly four
        // octets.
        m.priority?.let { out.field(F_PRIORITY, byteArrayOf(it.toByte(), 0)) }
        m.duration?.let { out.field(F_DURATION, u16(it)) }
        // The reject cause is followed directly by the UTF-8 phrase, with no length of its own;
        // parse treats everything after the first two octets as the phrase.
        m.rejectCause?.let { out.field(F_REJECT, u16(it) + m.rejectPhrase.toByteArray(Charsets.UTF_8)) }
        m.queue?.let { out.field(F_QUEUE_INFO, byteArrayOf(it.position.toByte(), it.priority.toByte())) }
        if (m.grantedParty.isNotEmpty()) out.field(F_GRANTED_PARTY, m.grantedParty.toByteArray(Charsets.UTF_8))
        m.permissionToRequest?.let { out.field(F_PERMISSION, u16(if (it) 1 else 0)) }
        if (m.userId.isNotEmpty()) out.field(F_USER_ID, m.userId.toByteArray(Charsets.UTF_8))
        m.queueSize?.let { out.field(F_QUEUE_SIZE, u16(it)) }
        m.sequence?.let { out.field(F_SEQUENCE, u16(it)) }
        if (m.queuedUserId.isNotEmpty()) out.field(F_QUEUED_USER, m.queuedUserId.toByteArray(Charsets.UTF_8))
        m.source?.let { out.field(F_SOURCE, u16(it)) }
        // On video the acknowledged message needs both its type and its name, since codes repeat
        // across MCV0, MCV1 and MCV2.
        m.ackedType?.let { acked ->
            if (m.video) {
                val (ackedName, type) = TO_VIDEO.getValue(acked)
                out.field(F_MESSAGE_TYPE, byteArrayOf((type and 0x0F).toByte(), 0))
                out.field(F_MESSAGE_NAME, ackedName.toByteArray(Charsets.US_ASCII))
            } else {
                out.field(F_MESSAGE_TYPE, byteArrayOf((acked.code and 0x0F).toByte(), 0))
            }
        }
        m.indicator?.let { out.field(F_INDICATOR, u16(it)) }
        // the full 32-bit SSRC followed by two spare octets
        m.grantedSsrc?.let { out.field(if (m.video) F_VIDEO_SSRC else F_GRANTED_SSRC, u32(it) + byteArrayOf(0, 0)) }

        // Every step keeps n a multiple of four, so this is exact: a header plus one 4-octet field
        // is 16 octets, giving 3.
        val words = out.n / 4 - 1
        out.b[2] = (words shr 8).toByte()
        out.b[3] = words.toByte()
        // The buffer may be larger than what was written, so only the first n octets are returned.
        return out.b.copyOf(out.n)
    }

    private fun u8(b: ByteArray, i: Int) = b[i].toInt() and 0xFF
    private fun u16(b: ByteArray, i: Int) = (u8(b, i) shl 8) or u8(b, i + 1)
    /**
     * Built as a Long so that a high bit of 1 does not give a negative SSRC.
     */
    private fun u32(b: ByteArray, i: Int) = (u16(b, i).toLong() shl 16) or u16(b, i + 2).toLong()

    /**
     * The floor a floor-control packet is about, audio or one of the video
     * floors, from its APP name; null for any other RTCP packet, or for an
     * APP of another name.
     */
    private fun floorName(b: ByteArray, off: Int, len: Int): String? {
        // Checked here too, since parse is not the only possible caller.
        if (len < HEADER || u8(b, off + 1) != PT_APP) return null
        return String(b, off + 8, 4, Charsets.US_ASCII)
            .takeIf { it == NAME || it == "MCV0" || it == "MCV1" || it == "MCV2" }
    }

    /**
     * Parse one floor-control packet, or null if it is not floor control.
     *
     * Unknown field types are skipped. A field whose length runs past the
     * packet aborts the parse.
     */
    fun parse(b: ByteArray, off: Int = 0, len: Int = b.size - off): FloorMessage? {
        // Malformed RTCP throws, while well-formed RTCP that is simply not floor control gives
        // null.
        if (len < 4) throw FloorParseException("RTCP packet of $len octets")
        if ((u8(b, off) shr 6) != 2) throw FloorParseException("RTCP version ${u8(b, off) shr 6}, want 2")
        if (u8(b, off + 1) != PT_APP) return null
        if (len < HEADER) throw FloorParseException("floor message of $len octets: shorter than its $HEADER-octet header")

        val name = floorName(b, off, len) ?: return null
        val video = name != NAME
        // The length counts 32-bit words minus one, so a value of 3 means 16 octets.
        val size = (u16(b, off + 2) + 1) * 4
        if (size > len || size < HEADER) throw FloorParseException("floor message says $size octets, has $len")

        var end = size
        // With a 20-octet packet whose last octet is 4, end becomes 16 and the last four octets
        // are never read as fields.
        if (u8(b, off) and PAD_BIT != 0) {
            val padAt = off + end - 1
            end -= u8(b, padAt) // padding octets, the count the last one holds
            if (end < HEADER) throw FloorParseException("floor message padding of ${u8(b, padAt)} octets is longer than the message")
        }
        val code = u8(b, off) and 0x0F
        // An unknown name and code pair, or an unknown audio code, gives null rather than an
        // error.
        val subtype = (if (video) FROM_VIDEO[name to code] else Subtype.of(code)) ?: return null

        // m is rebuilt by copy for each field, so a field that repeats keeps its last value.
        var m = FloorMessage(subtype, ackRequested = u8(b, off) and ACK_BIT != 0, ssrc = u32(b, off + 4), video = video)
        var ackedName = "MCV0"
        var ackedType: Int? = null
        // p is relative to off, so every read adds off.
        var p = HEADER
        // One or fewer trailing octets, too few for a type and a length, are ignored.
        while (p + 2 <= end) {
            val id = u8(b, off + p)
            val fl = u8(b, off + p + 1)
            if (p + 2 + fl > end) throw FloorParseException("field $id of $fl octets runs past the message")
            val value = b.copyOfRange(off + p + 2, off + p + 2 + fl)
            when {
                // the video floors carry the granted SSRC in their own field
                video && id == F_GRANTED_SSRC -> {}
                video && id == F_VIDEO_SSRC -> if (fl >= 4) m = m.copy(grantedSsrc = u32(value, 0))
                video && id == F_MESSAGE_NAME -> ackedName = String(value, Charsets.US_ASCII)
                // without a message name field, the type is looked up under MCV0
                video && id == F_MESSAGE_TYPE -> if (fl >= 1) ackedType = u8(value, 0) and 0x0F
                else -> m = field(m, id, value)
            }
            // A field of length 2 takes 4 octets and one of length 6 takes 8.
            p += (fl + 5) / 4 * 4 // type, length and value, padded to a 32-bit boundary
        }
        // on the video floors the acknowledged message is known by its name and type
        if (video && ackedType != null) m = m.copy(ackedType = FROM_VIDEO[ackedName to ackedType])
        return m
    }

    /**
     * Every floor-control message in an RTCP compound packet; other RTCP
     * packets are skipped. A floor-control packet that does not parse
     * aborts the whole compound.
     */
    fun parseAll(b: ByteArray, len: Int = b.size): List<FloorMessage> {
        val out = ArrayList<FloorMessage>(1)
        var off = 0
        // len may be shorter than the array, and fewer than four trailing octets are ignored.
        while (len - off >= 4) {
            val size = (u16(b, off + 2) + 1) * 4
            if (size > len - off) throw FloorParseException("RTCP packet says $size octets, ${len - off} left")
            // parse gets exactly this packet's span; a non-floor packet gives null and is skipped,
            // but a malformed one throws and ends the walk.
            parse(b, off, size)?.let(out::add)
            off += size
        }
        return out
    }

    /**
     * Enforces a minimum length only, so longer values are accepted and their extra octets
     * ignored.
     */
    private fun fieldNeed(v: ByteArray, id: Int, n: Int) {
        if (v.size < n) throw FloorParseException("field $id of ${v.size} octets, want at least $n")
    }

    private fun fieldText(v: ByteArray) = String(v, Charsets.UTF_8)

    private fun field(m: FloorMessage, id: Int, v: ByteArray): FloorMessage = when (id) {
        F_PRIORITY -> {
            fieldNeed(v, id, 1)
            // Only the first octet is read, matching the spare zero octet marshal writes after it.
            m.copy(priority = u8(v, 0))
        }
        F_DURATION -> {
            fieldNeed(v, id, 2)
            m.copy(duration = u16(v, 0))
        }
        F_REJECT -> {
            fieldNeed(v, id, 2)
            // The phrase is all octets after the cause, and is empty when the value is exactly two
            // octets.
            m.copy(rejectCause = u16(v, 0), rejectPhrase = v.decodeToString(2, v.size))
        }
        F_QUEUE_INFO -> {
            fieldNeed(v, id, 2)
            m.copy(queue = QueueInfo(u8(v, 0), u8(v, 1)))
        }
        F_GRANTED_PARTY -> m.copy(grantedParty = fieldText(v))
        F_PERMISSION -> {
            fieldNeed(v, id, 2)
            // Any non-zero value counts as permission.
            m.copy(permissionToRequest = u16(v, 0) != 0)
        }
        F_USER_ID -> m.copy(userId = fieldText(v))
        F_QUEUE_SIZE -> {
            fieldNeed(v, id, 2)
            m.copy(queueSize = u16(v, 0))
        }
        F_SEQUENCE -> {
            fieldNeed(v, id, 2)
            m.copy(sequence = u16(v, 0))
        }
        F_QUEUED_USER -> m.copy(queuedUserId = fieldText(v))
        F_SOURCE -> {
            fieldNeed(v, id, 2)
            m.copy(source = u16(v, 0))
        }
        F_MESSAGE_TYPE -> {
            fieldNeed(v, id, 1)
            // An unknown code leaves ackedType untouched instead of failing the parse.
            Subtype.of(u8(v, 0) and 0x0F)?.let { m.copy(ackedType = it) } ?: m
        }
        F_INDICATOR -> {
            fieldNeed(v, id, 2)
            m.copy(indicator = u16(v, 0))
        }
        F_GRANTED_SSRC -> {
            fieldNeed(v, id, 4)
            // marshal writes six octets here, and only the first four are read.
            m.copy(grantedSsrc = u32(v, 0))
        }
        else -> m // unknown field, skipped
    }

    /**
     * An append-only byte buffer; b can be longer than the data, and n is the count of octets
     * written so far.
     */
    private class Out {
        var b = ByteArray(64)
        var n = 0

        fun put(x: Int) {
            // Doubling from 64 keeps appends cheap; put keeps only the low eight bits of x.
            if (n == b.size) b = b.copyOf(b.size * 2)
            b[n++] = x.toByte()
        }

        fun put(xs: ByteArray) = xs.forEach { put(it.toInt()) }
    }
}
