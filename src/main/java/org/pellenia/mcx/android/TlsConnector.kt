/*
 * Opens a TLS 1.3 connection for SIP signaling. It dials TCP with a timeout, wraps the socket in
 * TLS, runs a handshake with a time limit, and then checks the negotiated protocol and the
 * certificate's host name. The work runs on the IO dispatcher, and any failure closes the plain
 * socket before the error is rethrown.
 */
package org.pellenia.mcx.android

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.pellenia.mcx.core.StreamConnection
import org.pellenia.mcx.core.StreamConnector

/**
 * SIP-signaling stream for Android: direct TLS to the proxy, TLS 1.3 only,
 * plain keepalive.
 */
class TlsConnector(
    private val context: SSLContext,
    private val connectTimeoutMs: Int = CONNECT_TIMEOUT_MS,
) : StreamConnector {

    /**
     * Every step from here to the TlsConnection build must succeed. Otherwise the catch block
     * closes the socket, so a failed or cancelled connect leaks nothing.
     */
    override suspend fun connect(host: String, port: Int): StreamConnection = withContext(Dispatchers.IO) {
        val socket = Socket()
        try {
            socket.tcpNoDelay = true
            socket.keepAlive = true
            socket.connect(InetSocketAddress(host, port), connectTimeoutMs)
            // The TLS socket is layered over the socket that is already connected. Because
            // autoClose is true, closing the TLS socket also closes the plain one.
            val tls = context.socketFactory.createSocket(socket, host, port, true) as SSLSocket
            val parameters = tls.sslParameters
            parameters.protocols = arrayOf(TLS13)
            // With the "HTTPS" algorithm, the handshake itself checks the certificate against
            // host. The verifier later in this method checks it a second time.
            parameters.endpointIdentificationAlgorithm = "HTTPS"
            tls.sslParameters = parameters

            // Bound the handshake so a reachable-but-silent server cannot hang
            // connect() forever.
            tls.setSoTimeout(HANDSHAKE_TIMEOUT_MS)
            // This blocks until the handshake finishes. It throws if the handshake fails or takes
            // longer than HANDSHAKE_TIMEOUT_MS.
            tls.startHandshake()
            // Reject a handshake that negotiated anything below TLS 1.3.
            val session = tls.session
            if (session.protocol != TLS13) {
                throw SSLHandshakeException("TLS 1.3 required")
            }

            // The certificate must name the host we were told to connect to.
            val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
            if (!verifier.verify(host, session)) {
                throw SSLPeerUnverifiedException("server certificate does not name the provisioned host")
            }
            // A value of 0 means no read timeout, so reads on the open connection block until data
            // arrives or the connection closes.
            tls.soTimeout = 0
            AppLog.info("sip-tls connected", "cipher=${session.cipherSuite}")
            TlsConnection(
                tls,
                // Fall back to the provisioned host when the peer address is unknown.
                socket.inetAddress?.hostAddress ?: host,
                socket.localAddress?.hostAddress,
            )
        } catch (t: Throwable) {
            // Catching Throwable includes coroutine cancellation. The raw socket is closed and the
            // same error is rethrown unchanged.
            closeQuietly(socket)
            throw t
        }
    }

    companion object {
        /**
         * This is used when no connectTimeoutMs is passed to the constructor.
         */
        const val CONNECT_TIMEOUT_MS = 10_000
        // Bounds only the TLS handshake; the socket timeout is cleared afterwards.
        const val HANDSHAKE_TIMEOUT_MS = 10_000
        /**
         * It is compared exactly against the protocol string of the negotiated session.
         */
        private const val TLS13 = "TLSv1.3"

        // Swallows only IOException so closing an already-closed socket is a no-op.
        internal fun closeQuietly(socket: Socket) {
            try {
                socket.close()
            } catch (e: IOException) {
                // Already closed — nothing left to release.
            }
        }
    }
}
