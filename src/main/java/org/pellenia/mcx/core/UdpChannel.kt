/*
 * Abstracts a UDP socket with suspending send and receive; unless overridden, connect leaves
 * inbound traffic unfiltered.
 */
package org.pellenia.mcx.core

/** An open UDP socket. */
interface UdpChannel {
    val localPort: Int
    suspend fun send(bytes: ByteArray, length: Int, host: String, port: Int)
    suspend fun receive(buffer: ByteArray): Int
    fun close()

    /** Filter inbound datagrams to one peer; does nothing by default. */
    fun connect(host: String, port: Int) {}
}
