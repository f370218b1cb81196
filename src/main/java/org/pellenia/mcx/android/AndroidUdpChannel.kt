/*
 * Wraps one DatagramSocket as a suspending UDP channel that filters inbound traffic by source
 * address. send and connect resolve the host through a cache, add the address to the allowed set,
 * then send or pin the peer. receive first admits the resolved trusted hosts once, then polls the
 * socket in timed slices until an allowed datagram arrives, the channel closes or the coroutine is
 * cancelled. close sets a volatile flag and closes the socket, which ends a blocked read. After
 * that, send and connect do nothing and receive returns -1.
 */
package org.pellenia.mcx.android

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

import org.pellenia.mcx.core.UdpChannel

/**
 * [UdpChannel] backed by a real [DatagramSocket]. [send] and [receive] run their blocking
 * socket calls on [Dispatchers.IO], so they never block the caller's thread. [receive] only
 * delivers datagrams whose source address is in the allowed set.
 */
internal class AndroidUdpChannel(
    private val socket: DatagramSocket,
    private val trustedHosts: List<String>,
) : UdpChannel {

    override val localPort: Int = socket.localPort

    /**
     * Filled only by resolve and never cleared, so each host name is looked up once and its first
     * address is reused for the channel's life.
     */
    private val addresses = ConcurrentHashMap<String, InetAddress>()

    /**
     * The only addresses [receive] accepts a datagram from: the resolved [trustedHosts], plus
     * every address this channel has sent to or connected to.
     */
    private val allowed: MutableSet<InetAddress> = ConcurrentHashMap.newKeySet()

    @Volatile private var closed = false
    private val trustedResolved = AtomicBoolean(false)
    /**
     * These two flags let the drop warning and the send warning each be logged at most once per
     * channel, however many datagrams fail.
     */
    private val warnedDrop = AtomicBoolean(false)
    private val warnedSend = AtomicBoolean(false)

    init {
        // Keep `receive` cancellable while blocked: a bounded blocking read that the loop
        // rechecks for cancellation, instead of blocking indefinitely on the socket.
        socket.soTimeout = RECEIVE_POLL_MS
    }

    override suspend fun send(bytes: ByteArray, length: Int, host: String, port: Int) {
        if (closed) return
        withContext(Dispatchers.IO) {
            // Failures are logged once and the datagram is dropped; send never throws.
            try {
                val address = resolve(host)
                // Replies from a destination we send to are accepted by receive.
                allowed.add(address)
                socket.send(DatagramPacket(bytes, 0, length, address, port))
            } catch (e: IOException) {
                // The closed check keeps a send racing with close from logging an expected error.
                // compareAndSet keeps the single warning even with concurrent senders.
                if (!closed && warnedSend.compareAndSet(false, true)) {
                    AppLog.failure("udp send failed", e)
                }
            } catch (e: IllegalArgumentException) {
                // Invalid packet arguments (e.g. length or port): same drop-and-log treatment.
                if (!closed && warnedSend.compareAndSet(false, true)) {
                    AppLog.failure("udp send refused", e)
                }
            }
        }
    }

    override suspend fun receive(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        resolveTrusted()
        val packet = DatagramPacket(buffer, buffer.size)
        // Block in slices of SO_TIMEOUT, not indefinitely: recheck cancellation and
        // `closed` each time so a cancelled loop can exit. One DatagramPacket is reused.
        while (true) {
            if (closed) return@withContext -1
            // ensureActive throws CancellationException once the caller is cancelled, so a
            // cancelled receive exits within about one 250 ms slice.
            ensureActive()
            try {
                // receive shrinks the packet's length to the last datagram's size. Resetting it to
                // the full buffer keeps a short datagram from truncating the next, longer one.
                packet.setData(buffer, 0, buffer.size)
                // On success the packet length is the datagram size, which receive returns. For
                // example, a 172-byte datagram into a 1500-byte buffer returns 172. A datagram
                // longer than the buffer is cut to the buffer size.
                socket.receive(packet)
            } catch (e: SocketTimeoutException) {
                continue // no datagram this slice — re-check cancellation, then poll again
            } catch (e: IOException) {
                // Socket closed or a hard error — fail closed.
                if (!closed) AppLog.failure("udp receive ended", e)
                close()
                return@withContext -1
            }
            // Deliver only datagrams from an allowed address; anything else is dropped.
            if (allowed.contains(packet.address)) return@withContext packet.length
            // A datagram from any other address is not returned; the loop polls again.
            if (warnedDrop.compareAndSet(false, true)) {
                AppLog.warn("udp datagram dropped", "from an unexpected address on port $localPort")
            }
        }
        @Suppress("UNREACHABLE_CODE")
        -1
    }

    /** Pin the socket's peer to [host]:[port] and accept datagrams from that address. */
    override fun connect(host: String, port: Int) {
        if (closed) return
        try {
            val address = resolve(host)
            allowed.add(address)
            socket.connect(address, port)
        } catch (e: Exception) {
            AppLog.failure("udp connect failed", e)
        }
    }

    override fun close() {
        if (closed) return
        closed = true
        socket.close() // unblocks a pending receive()
    }

    private fun resolve(host: String): InetAddress =
        addresses.getOrPut(host) { InetAddress.getByName(host) }

    /**
     * Resolve [trustedHosts] once and add them to [allowed], so [receive] accepts them
     * regardless of which datagram arrives first. A host that doesn't resolve is not trusted.
     */
    private fun resolveTrusted() {
        // Only the first caller resolves. The flag is never reset, so a host that failed to
        // resolve is not retried for this channel.
        if (!trustedResolved.compareAndSet(false, true)) return
        for (host in trustedHosts) {
            try {
                allowed += resolve(host)
            } catch (e: IOException) {
                AppLog.failure("udp trusted host not resolved", e)
            }
        }
    }

    companion object {
        /** ms each socket read in [receive] blocks before rechecking [close] and cancellation. */
        const val RECEIVE_POLL_MS = 250
    }
}
