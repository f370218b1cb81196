/*
 * Binds each new channel to a fresh socket on a system-chosen local port, all sharing one trusted
 * host list.
 */
package org.pellenia.mcx.android

import java.net.DatagramSocket

import org.pellenia.mcx.core.UdpChannel
import org.pellenia.mcx.core.UdpFactory

/** Production [UdpFactory]: opens a fresh Android [DatagramSocket] per channel. */
class AndroidUdpFactory(private val trustedHosts: List<String>) : UdpFactory {
    override fun open(): UdpChannel = AndroidUdpChannel(DatagramSocket(), trustedHosts)
}
