/*
 * Issues a single authenticated GET for the account's group list and turns the JSON reply into
 * LiveGroup values. fetch builds the HTTPS connection and sends the caller's ETag if there is one.
 * On 200 it reads a size-capped body, passes it to parse and returns the groups with the new ETag.
 * On 304 it returns null, so the caller keeps its previous list.
 */
package org.pellenia.mcx.android

import java.io.IOException
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * GMS XDM client — fetches the account's MCX groups.
 * The TLS connection uses the provisioning's SSL context and only accepts a
 * TLSv1.3 session to the IdMS host that also passes the default hostname check.
 *
 * One request per refresh, conditional (`If-None-Match`).
 */
class GmsClient(private val provisioning: Provisioning) {

    /**
     * All three checks must pass. The host comparison ignores case, and a TLSv1.2 session is
     * rejected even to the right host.
     */
    private val verifier = HostnameVerifier { host, ses ->
        host.equals(provisioning.idmsHost, ignoreCase = true) &&
            ses.protocol == "TLSv1.3" &&
            HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ses)
    }

    class Result(val groups: List<LiveGroup>, val etag: String?)

    /**
     * Fetch the group list. `null` = 304 (unchanged).
     * Throws on transport/HTTP errors.
     */
    suspend fun fetch(session: Session, etag: String?): Result? =
        withContext(Dispatchers.IO) {
            val conn = URL(provisioning.gmsBaseUrl + "/groups").openConnection() as HttpsURLConnection
            conn.sslSocketFactory = provisioning.sslContext.socketFactory
            conn.hostnameVerifier = verifier
            /**
             * Redirects are not followed, so any 3xx reply reaches the else branch and throws with
             * its status code.
             */
            conn.instanceFollowRedirects = false
            conn.useCaches = false
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
            conn.setRequestProperty("Accept", "application/json")
            if (etag != null) conn.setRequestProperty("If-None-Match", etag)
            try {
                when (val code = conn.responseCode) {
                    200 -> {
                        val body = conn.inputStream.use {
                            // Reading one byte past the limit is how oversize is detected: a 600
                            // KiB reply yields 524289 bytes and throws, while a body of exactly
                            // 524288 bytes passes.
                            it.readNBytes(MAX_BODY + 1).also { b ->
                                if (b.size > MAX_BODY) throw IOException("group list too large")
                            }.toString(Charsets.UTF_8)
                        }
                        // The ETag is null when the server sends none, which makes the next fetch
                        // unconditional.
                        Result(parse(body), conn.getHeaderField("ETag"))
                    }
                    304 -> null
                    else -> throw IOException("group list: HTTP $code")
                }
            } finally {
                // Runs on every path, including the throws above, so the connection is always
                // released.
                conn.disconnect()
            }
        }

    /** Keeps only groups (and members) whose URI looks like `sip:...@...`. */
    private fun parse(json: String): List<LiveGroup> {
        val arr = JSONObject(json).optJSONArray("groups") ?: return emptyList()
        val out = ArrayList<LiveGroup>(arr.length())
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            val uri = o.optString("uri").trim()
            // A group whose uri is missing or not sip-shaped is dropped whole, along with its
            // members.
            if (!uri.startsWith("sip:") || '@' !in uri) continue
            val members = mutableListOf<String>()
            o.optJSONArray("members")?.let { ma ->
                for (j in 0 until ma.length()) {
                    val m = ma.optString(j).trim()
                    if (m.startsWith("sip:") && '@' in m) members.add(m)
                }
            }
            // A blank or missing name falls back to the uri, and members failing the sip check are
            // skipped without failing the group.
            out.add(LiveGroup(uri, o.optString("name").trim().ifEmpty { uri }, members))
        }
        return out
    }

    private companion object {
        const val MAX_BODY = 512 * 1024
    }
}
