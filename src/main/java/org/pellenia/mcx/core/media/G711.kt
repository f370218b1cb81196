/*
 * Converts between 16-bit linear PCM and G.711 μ-law bytes, one sample or a run at a time; both
 * directions are table reads once the tables are filled from the reference routines.
 */
package org.pellenia.mcx.core.media

/**
 * G.711 μ-law (PCMU). See [Pcmu] for the framing constants.
 *
 * Decoding is a 256-entry [decodeTable]; encoding maps the top 14 bits of a
 * sample through a 16 384-entry [encodeTable]. Both are exact: the bias is a
 * multiple of 4 and the smallest mantissa shift is 3, so the two dropped low
 * bits never reach the code. The tables are built from
 * [decodeSlow]/[encodeSlow] at class init, so the maths lives in exactly one
 * place.
 */
object G711 {
    private const val BIAS = 0x84 // 132 — shared by encoder and decoder
    private const val CLIP = 32635 // CLIP + BIAS is the largest positive 16-bit value

    private val decodeTable = ShortArray(256) { decodeSlow(it) }
    /**
     * Entry i is the code for sample i*4; for example entry 250 holds the code for 1000.
     */
    private val encodeTable = ByteArray(16384) { encodeSlow((it shl 2).toShort()) }

    /** One sample to one μ-law byte. */
    fun encode(s: Short): Byte =
        if (s >= 0) encodeTable[s.toInt() shr 2] else encodeSlowNegative(s.toInt())

    /** One μ-law byte to one sample — a pure table read. */
    fun decode(b: Byte): Short = decodeTable[b.toInt() and 0xFF]

    fun encode(src: ShortArray, count: Int, dst: ByteArray, dstOff: Int) {
        for (i in 0 until count) dst[dstOff + i] = encode(src[i])
    }

    fun decode(src: ByteArray, srcOff: Int, count: Int, dst: ShortArray) {
        for (i in 0 until count) dst[i] = decodeTable[src[srcOff + i].toInt() and 0xFF]
    }

    // Negative samples reuse the positive table with the sign bit cleared.
    // -MIN_VALUE does not fit the table's 15-bit range, so it is clamped to
    // 32767, which encodes to the same code anyway.
    private fun encodeSlowNegative(v: Int): Byte {
        val a = minOf(-v, 32767)
        // Stored codes are inverted, so a positive code has bit 7 set, and masking it with 0x7F
        // gives the code for the negative sample.
        return (encodeTable[a shr 2].toInt() and 0x7F).toByte()
    }

    /** The reference μ-law encoder (linear → biased → segment → byte). */
    fun encodeSlow(s: Short): Byte {
        var value = s.toInt()
        val sign: Int
        if (value < 0) {
            sign = 0x80
            value = -value
        } else {
            sign = 0
        }
        val biased = minOf(value, CLIP) + BIAS
        var exponent = 7
        var mask = 0x4000
        // Finds the top set bit from 14 down to 7; for 1000, biased is 1132, whose top bit is 10,
        // giving exponent 3.
        while ((biased and mask) == 0 && exponent > 0) {
            exponent--
            mask = mask shr 1
        }
        // For 1132, (1132 shr 6) and 0x0F is 1, so the code is 0x31 before inversion and 0xCE
        // after.
        val mantissa = (biased shr (exponent + 3)) and 0x0F
        return (sign or (exponent shl 4) or mantissa).inv().toByte()
    }

    /** The reference μ-law decoder (byte → mantissa/exponent → linear). */
    private fun decodeSlow(code: Int): Short {
        val u = (code.inv()) and 0xFF
        // For 0xCE, u is 0x31, so ((1 shl 3) + 132) shl 3 is 1120, and removing the bias gives
        // 988.
        val magnitude = ((((u and 0x0F) shl 3) + BIAS) shl ((u and 0x70) shr 4)) - BIAS
        return (if ((u and 0x80) != 0) -magnitude else magnitude).toShort()
    }
}
