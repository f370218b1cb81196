/*
 * Opens a StreamConnection to a host and port, suspending until connected.
 */
package org.pellenia.mcx.core

/** Dials a stream host, pluggable like [UdpFactory]. */
interface StreamConnector {
    suspend fun connect(host: String, port: Int): StreamConnection
}
