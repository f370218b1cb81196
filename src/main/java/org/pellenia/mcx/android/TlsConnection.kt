/*
 * Wraps an already handshaken SSLSocket as a StreamConnection whose suspend read and write run
 * blocking socket calls on Dispatchers.IO. The volatile closed flag links the paths: once it is
 * set, write throws IOException and read returns -1, and a failed read or write sets it through
 * close. close hands the socket to TlsConnector.closeQuietly.
 */
package org.pellenia.mcx.android

import android.os.Looper
import java.io.InputStream
import java.io.OutputStream
import javax.net.ssl.SSLSocket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.pellenia.mcx.core.StreamConnection

/**
 * A handshaken SIP-TLS session used as a stream transport.
 *
 * Reads and writes happen on the socket's own streams (blocking IO) and
 * are bridged to coroutines on the IO dispatcher. After close, any
 * pending or future exchange on this connection ends instead of touching
 * the closed socket.
 */
internal class TlsConnection(
    private val socket: SSLSocket,
    override val remoteIp: String,
    override val localIp: String?,
) : StreamConnection {
    /**
     * Taken once at construction and reused for every read and write.
     */
    private val input: InputStream = socket.inputStream
    private val output: OutputStream = socket.outputStream

    @Volatile
    private var closed = false

    /** Several coroutines may write at once; interleaved writes would
     * corrupt the TLS stream, so only one writer at a time. */
    private val writeLock = Mutex()

    override suspend fun write(bytes: ByteArray) {
        writeLock.withLock {
            // Blocking writes off the caller's thread. An IOException here
            // is a dead session; close so readers observe it too.
            withContext(Dispatchers.IO) {
                // Checked inside the lock, so a writer that queued behind a failed write sees the
                // close and writes nothing.
                if (closed) throw java.io.IOException("connection closed")
                try {
                    output.write(bytes)
                    output.flush()
                } catch (error: java.io.IOException) {
                    close()
                    throw error
                }
            }
        }
    }

    /**
     * Returns what InputStream.read gives, a byte count or -1 at end of stream. After close it
     * returns -1 without touching the socket.
     */
    override suspend fun read(buffer: ByteArray): Int = withContext(Dispatchers.IO) {
        if (closed) return@withContext -1
        try {
            // Blocks until data arrives. Closing the socket from another thread ends a blocked
            // read with the IOException below.
            input.read(buffer)
        } catch (error: java.io.IOException) {
            // Log unexpected failures only; a read ending after close() is normal.
            if (!closed) AppLog.failure("sip-tls read ended", error)
            close()
            -1
        }
    }

    override fun close() {
        // Once the flag is set, later calls return here without touching the socket.
        if (closed) return
        closed = true
        // Closing the socket may block, so never do it on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main looper the socket is closed on a new thread, so close can return before
            // the socket is shut.
            Thread({ TlsConnector.closeQuietly(socket) }, "mcx-tls-close").start()
        } else {
            TlsConnector.closeQuietly(socket)
        }
    }
}
