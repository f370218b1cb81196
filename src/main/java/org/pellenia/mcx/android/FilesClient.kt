/*
 * Uploads and downloads files on the file server, running each transfer on the IO dispatcher.
 * Every request goes through open, which sets the provisioned socket factory, a strict hostname
 * check, no redirects and the session's bearer token. Request and response bodies pass through
 * copy, which enforces MAX_FILE and stops on cancellation. isOurs guards URLs in both directions:
 * download checks its URL before connecting, and upload checks the URL the server returns. Each
 * connection is disconnected in a finally block, and failing status codes become IOException
 * messages through errorOf.
 */
package org.pellenia.mcx.android

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URI
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Client of the file server: streamed uploads and downloads over the provisioned TLS context,
 * authorized with the session's bearer token. Only URLs of this server are ever opened.
 */
class FilesClient(private val p: Provisioning) {

    /** True only for an https URL on the file server's host and port, under its base path. */
    fun isOurs(url: String): Boolean = try {
        val u = URI(url)
        val base = URI(p.filesBaseUrl)
        u.scheme == "https" &&
            u.host.equals(base.host, ignoreCase = true) &&
            u.port == base.port &&
            u.rawPath.startsWith("${base.rawPath}/") &&
            u.rawQuery == null && u.rawFragment == null
    } catch (e: Exception) {
        // An unparsable URL, or any other exception, counts as not ours.
        false
    }

    class Uploaded(val url: String, val size: Long, val sha256: String?)

    /**
     * Streams [input] as a POST: fixed-length when the caller passes a [length], chunked
     * otherwise.
     */
    suspend fun upload(
        session: Session,
        input: InputStream,
        length: Long,
        name: String,
        type: String,
    ): Uploaded = withContext(Dispatchers.IO) {
        val conn = open(p.filesBaseUrl, session)
        try {
            conn.apply {
                requestMethod = "POST"
                doOutput = true
                // A length of zero or less switches to chunked mode with 64 KiB chunks.
                if (length > 0) setFixedLengthStreamingMode(length) else setChunkedStreamingMode(65536)
                setRequestProperty("Content-Type", type)
                // Percent-encoded, with spaces as %20 rather than '+'.
                val header = URLEncoder.encode(name, "UTF-8").replace("+", "%20")
                setRequestProperty("X-File-Name", header)
            }
            // copy enforces MAX_FILE even when the declared length is larger.
            conn.outputStream.use { out -> copy(input, out, MAX_FILE) }
            val code = conn.responseCode
            // Only 201 counts as success for an upload.
            if (code != 201) throw IOException(errorOf(conn, code))
            // At most 16 KiB of the reply is read before parsing.
            val body = conn.inputStream.use { it.readNBytes(16 * 1024).toString(Charsets.UTF_8) }
            val j = JSONObject(body)
            val url = j.getString("url")
            // A URL outside this server is refused.
            if (!isOurs(url)) throw IOException("the server answered with another server's URL")
            // A missing size becomes 0, and a missing or empty sha256 becomes null.
            Uploaded(url, j.optLong("size"), j.optString("sha256").ifEmpty { null })
        } finally {
            conn.disconnect()
        }
    }

    /** Fetches [url] into [out] after checking it belongs to this server; returns the bytes copied. */
    suspend fun download(session: Session, url: String, out: java.io.OutputStream): Long =
        withContext(Dispatchers.IO) {
            // The check runs before opening a connection, so the bearer token is only sent to URLs
            // that pass isOurs.
            if (!isOurs(url)) throw IOException("not a file of this server")
            val conn = open(url, session)
            try {
                val code = conn.responseCode
                if (code != 200) throw IOException(errorOf(conn, code))
                // The byte count returned by copy becomes the result of download.
                conn.inputStream.use { copy(it, out, MAX_FILE) }
            } finally {
                conn.disconnect()
            }
        }

    /**
     * A host is accepted only if it equals p.idmsHost, the session uses TLSv1.3, and the
     * platform's default verifier also accepts it.
     */
    private val verifier = HostnameVerifier { host, session ->
        host.equals(p.idmsHost, true) &&
            session.protocol == "TLSv1.3" &&
            HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
    }

    private fun open(url: String, session: Session): HttpsURLConnection =
        (URL(url).openConnection() as HttpsURLConnection).apply {
            sslSocketFactory = p.sslContext.socketFactory
            hostnameVerifier = verifier
            // With redirects turned off, a redirect comes back as a non-success code and the
            // request is not repeated elsewhere.
            instanceFollowRedirects = false
            useCaches = false
            connectTimeout = 10_000
            readTimeout = 60_000
            setRequestProperty("Authorization", "Bearer ${session.accessToken}")
        }

    /** Largest file sent or fetched. */
    companion object { const val MAX_FILE = 50L * 1024 * 1024 }

    private suspend fun copy(input: InputStream, out: java.io.OutputStream, max: Long): Long {
        val buf = ByteArray(64 * 1024)
        var total = 0L
        while (true) {
            coroutineContext.ensureActive() // stops the copy once the caller is cancelled
            val n = input.read(buf)
            if (n < 0) break
            // The limit is checked before writing, so the chunk that crosses it is never written.
            // With MAX_FILE the message reads "file larger than 50 MiB".
            total += n
            if (total > max) throw IOException("file larger than ${max / (1024 * 1024)} MiB")
            out.write(buf, 0, n)
        }
        out.flush()
        return total
    }

    /**
     * Only the status code decides the message; codes not listed here appear as "HTTP <code>".
     */
    private fun errorOf(conn: HttpsURLConnection, code: Int): String = when (code) {
        401 -> "sign in again"
        403 -> "this sign-in may not send files: sign in again"
        404 -> "the file is not there (expired, or not sent to you)"
        413 -> "the file is too large"
        507 -> "the server's file store is full"
        else -> "HTTP $code"
    }
}
