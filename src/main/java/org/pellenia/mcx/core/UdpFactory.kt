/*
 * Creates UdpChannel instances; open declares SocketException for failure to open.
 */
package org.pellenia.mcx.core

import java.net.SocketException

/** Opens UDP sockets. */
interface UdpFactory {
    @Throws(SocketException::class)
    fun open(): UdpChannel
}
