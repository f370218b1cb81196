/*
 * Derives SRTP session keys and counter-mode keystream, measures RTP headers, turns 16-bit
 * sequence numbers into 48-bit packet indices, and tracks a replay window for each stream.
 * deriveKey builds a counter block from the master salt and a label. It then passes an ECB cipher
 * to aesCounterKeystream, which encrypts consecutive counter blocks. estimateIndex produces the
 * index that a Stream checks with isNew and records with accept. streams() holds those Stream
 * states in a bounded map keyed by Long.
 */
package org.pellenia.mcx.core.media

import java.util.LinkedHashMap
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.spec.SecretKeySpec

// E flag of the SRTCP index word.
internal const val E_FLAG = 1L shl 31
/**
 * Largest 31-bit SRTCP index, made of the bits below the E flag.
 */
internal const val MAX_RTCP_INDEX = E_FLAG - 1

/**
 * One past the largest 48-bit packet index, which is a 32-bit rollover counter above a 16-bit SEQ.
 */
internal const val MAX_RTP_INDEX = 1L shl 48

private const val MAX_STREAMS = 4096
internal const val TAG_LEN = 10 // 80-bit auth tag

/** Replay window size, in packets. */
private const val WINDOW = 64

/**
 * Labels passed to deriveKey, one for each session key or salt of RTP and RTCP.
 */
internal const val LABEL_RTP_ENCRYPTION = 0
internal const val LABEL_RTP_AUTH = 1
internal const val LABEL_RTP_SALT = 2
internal const val LABEL_RTCP_ENCRYPTION = 3
internal const val LABEL_RTCP_AUTH = 4
internal const val LABEL_RTCP_SALT = 5

/** Access-ordered, so the least recently used stream is dropped beyond [MAX_STREAMS]. */
internal fun streams(): MutableMap<Long, Stream> =
    object : LinkedHashMap<Long, Stream>(16, 0.75f, true) {
        // Runs after each insert. With access order, both get and put refresh an entry, so the
        // entry dropped is the least recently touched.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, Stream>): Boolean =
            size > MAX_STREAMS
    }

/**
 * Session key derivation: the master salt with [label] mixed into byte 7 is the counter block
 * for an AES counter-mode keystream of [n] bytes under the master key.
 */
fun deriveKey(master: SrtpKey, label: Int, n: Int): ByteArray {
    // The salt fills bytes 0 to 13, and bytes 14 and 15 stay zero, so the keystream counter starts
    // at 0.
    val iv = ByteArray(16)
    System.arraycopy(master.salt, 0, iv, 0, SrtpKey.SALT_LEN)
    iv[7] = (label xor iv[7].toInt()).toByte()
    // ECB without padding acts as the raw AES block function, which aesCounterKeystream applies to
    // each counter block.
    val aes = Cipher.getInstance("AES/ECB/NoPadding")
    aes.init(Cipher.ENCRYPT_MODE, SecretKeySpec(master.key, "AES"))
    return aesCounterKeystream(aes, iv, n)
}

/**
 * [n] bytes of counter-mode keystream; the counter is the last 16 bits of [iv] and wraps
 * within them.
 */
@Throws(BadPaddingException::class, IllegalBlockSizeException::class)
fun aesCounterKeystream(aes: Cipher, iv: ByteArray, n: Int): ByteArray {
    // Rounds up to whole blocks: n = 20 gives 2 blocks, or 32 bytes, which are cut to 20 at the
    // end.
    val blocks = (n + 15) / 16
    val counters = ByteArray(blocks * 16)
    val start = be16(iv, 14)
    for (i in 0 until blocks) {
        val off = i * 16
        System.arraycopy(iv, 0, counters, off, 14)
        // Wraps within 16 bits: a start of 0xFFFF gives 0xFFFF and then 0x0000, while bytes 0 to
        // 13 never change.
        val counter = (start + i) and 0xFFFF
        counters[off + 14] = (counter ushr 8).toByte()
        counters[off + 15] = counter.toByte()
    }
    // Expects aes to be in encrypt mode with no padding and no chaining, as deriveKey sets it up.
    return aes.doFinal(counters).copyOf(n)
}

/**
 * Sliding-window replay check: remembers the highest accepted index and which of the
 * [WINDOW] indices just below it were seen. Anything older than the window counts as a replay.
 */
internal class Stream {
    private var seen = 0L // bit i = (highest - i) seen
    var highest = -1L // -1 until the first packet

    fun isNew(index: Long): Boolean {
        if (highest < 0 || index > highest) {
            return true
        }
        val age = highest - index
        // Example: highest 12 with seen 0b101 (12 and 10 seen) rejects 10 at age 2 but accepts 11
        // at age 1. An index 64 or more below highest is rejected.
        return age < WINDOW && (seen ushr age.toInt()) and 1L == 0L
    }

    fun accept(index: Long) {
        if (index > highest) {
            val advance = index - highest
            // On the first packet, or on a jump of WINDOW or more, only the new highest is marked.
            // Otherwise the old bits shift up by the advance.
            seen = if (highest < 0 || advance >= WINDOW) 1L else (seen shl advance.toInt()) or 1L
            highest = index
        } else {
            seen = seen or (1L shl (highest - index).toInt()) // older, late arrival
        }
    }
}

/**
 * Length of an RTP version 2 header including its CSRC list and, if flagged, an RFC 3550
 * extension block. Returns -1 if the packet is not version 2 or too short for the header.
 */
internal fun rtpHeaderLength(b: ByteArray, n: Int): Int {
    // The top two bits of byte 0 hold the version.
    if (n < RTP_HEADER || b[0].toInt() and 0xFF ushr 6 != 2) return -1
    // The low four bits hold the CSRC count, at four bytes per CSRC.
    var len = RTP_HEADER + (b[0].toInt() and 0x0F) * 4
    if (b[0].toInt() and 0x10 != 0) {
        if (len + 4 > n) return -1
        // The extension header is 4 bytes, with its length in 32-bit words at bytes 2 and 3. Byte
        // 0 of 0x92 with a length word of 3 gives 12 + 8 + 4 + 12 = 36.
        len += 4 + be16(b, len + 2) * 4
    }
    return if (len <= n) len else -1
}

internal fun be16(
    b: ByteArray, i: Int
) =
    b[i].toInt() and 0xFF shl 8 or (b[i + 1].toInt() and 0xFF)

internal fun be32(
    b: ByteArray, i: Int
) =
    (b[i].toLong() and 0xFFL shl 24) or (b[i + 1].toLong() and 0xFFL shl 16) or (b[i +
                                                                               2].toLong() and
            0xFFL shl 8) or (b[i + 3].toLong() and
            0xFFL)

internal fun putBe32(
    b: ByteArray, i: Int, v: Long
) {
    b[i] = (v ushr 24).toByte(); b[i + 1] = (v ushr 16).toByte(); b[i + 2] = (v ushr 8).toByte(); b[i + 3] = v.toByte()
}

/**
 * Estimates the packet index (rollover counter and 16-bit SEQ) of [seq] relative to the
 * highest index seen so far.
 */
fun estimateIndex(highest: Long, seq: Int): Long {
    // The upper bits of highest are the rollover counter, and the lower 16 bits are the last SEQ.
    var roc = highest ushr 16
    val hi = (highest and 0xFFFF).toInt()
    if (hi < 0x8000) {
        // A SEQ far ahead of a low hi belongs to the previous rollover: highest 0x10010 with seq
        // 0xFFF0 gives 0xFFF0.
        if (seq - hi > 0x8000 && roc > 0) {
            roc -= 1
        }
    } else if (hi - 0x8000 > seq) {
        // A SEQ far behind a high hi comes after a wrap: highest 0xFFF0 with seq 0x10 gives
        // 0x10010.
        roc += 1
    }
    return (roc shl 16) or seq.toLong()
}
