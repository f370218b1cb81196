/*
 * Collects octets in memory until done returns them as one array.
 */
package org.pellenia.mcx.core.mcdata

import java.io.ByteArrayOutputStream

/**
 * Builds a BSDS/BFD binary into a byte array. Raw octets, 40-bit integers
 * and Type-Length-Value elements with a two-octet length are supported.
 */
internal class Out {
    private val o = ByteArrayOutputStream(64)

    /**
     * Only the low eight bits are written, so 0x1a5 becomes 0xa5.
     */
    fun byte(v: Int) = o.write(v and 0xff)

    fun bytes(b: ByteArray) = o.write(b)

    /**
     * Writes five octets, big-endian, using shifts 32, 24, 16, 8 and 0. Bits above 40 are dropped.
     */
    fun uint40(v: Long) {
        var i = 32
        while (i >= 0) {
            o.write(((v ushr i) and 0xff).toInt())
            i -= 8
        }
    }

    fun tlve(iei: Int, v: ByteArray) {
        require(v.size <= 0xffff) { "an element of more than 65535 octets" }
        byte(iei)
        // The length is split into a high octet and a low octet, so 300 becomes 0x01 0x2c.
        byte(v.size ushr 8)
        byte(v.size)
        bytes(v)
    }

    fun done(): ByteArray = o.toByteArray()
}
