/*
 * Holds H.264 NAL unit type codes and reads the type from a NAL unit's first byte.
 */
package org.pellenia.mcx.core.media

/** H.264 constants from ISO/IEC 14496-10 and RFC 6184. */
object Nal {
    const val IDR = 5
    const val SLICE = 1
    const val SPS = 7
    const val PPS = 8

    /** RFC 6184 §5.2 packetisation types. */
    const val STAP_A = 24
    const val FU_A = 28

    /** The 5-bit nal_unit_type of a NAL unit, or -1 for an empty one. */
    fun type(nal: ByteArray): Int = if (nal.isEmpty()) -1 else nal[0].toInt() and 0x1F
}
