// Stand-in: the platform's HTTPS services (IdMS, GMS, files) on one TLS 1.3 port of 127.0.0.1, under /idms, /gms and /files.
package org.pellenia.mcx.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsParameters
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/** The three services on [port] (0 = any free port); the base URLs go into the setup code. */
class HttpStubs(
    port: Int = 0,
    dir: File = StubTls.dir,
    clientId: String = "pellenia-mcx",
    redirectUri: String = "org.pellenia.mcx:/callback",
) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName(HOST), port), 0)
    private val pool = Executors.newCachedThreadPool()
    val port: Int = server.address.port
    val idmsBaseUrl = "https://$HOST:${this.port}/idms"
    val gmsBaseUrl = "https://$HOST:${this.port}/gms"
    val filesBaseUrl = "https://$HOST:${this.port}/files"
    val idms = IdmsStub(idmsBaseUrl, File(dir, "users.json"), clientId, redirectUri)
    private val gms = GmsStub(File(dir, "groups.json"), idms::verify)
    private val files = FilesStub(filesBaseUrl, idms::verify)

    init {
        server.httpsConfigurator = object : HttpsConfigurator(StubTls.serverContext) {
            override fun configure(params: HttpsParameters) {
                params.setSSLParameters(sslContext.defaultSSLParameters.apply { protocols = arrayOf("TLSv1.3") })
            }
        }
        server.createContext("/idms", idms)
        server.createContext("/gms", gms)
        server.createContext("/files", files)
        server.executor = pool
        server.start()
    }

    /**
     * The setup JSON (the keys Provisioning reads) that points the app at these services and at the MCX server on
     * 127.0.0.1:[sipPort]: the CA, the domain and PSIs, every group of groups.json and every user as a contact.
     */
    fun setupJson(sipPort: Int): JSONObject {
        val groups = JSONObject(gms.groupsFile.readText()).getJSONArray("groups")
        return JSONObject()
            .put("sipHost", HOST).put("sipPort", sipPort).put("domain", DOMAIN)
            .put("mcpttPsi", "sip:mcptt@$DOMAIN").put("mcdataPsi", "sip:mcdata@$DOMAIN").put("mcvideoPsi", "sip:mcvideo@$DOMAIN")
            .put("idmsBaseUrl", idmsBaseUrl).put("clientId", idms.clientId).put("redirectUri", idms.redirectUri)
            .put("gmsBaseUrl", gmsBaseUrl).put("filesBaseUrl", filesBaseUrl).put("ca", StubTls.caPem)
            .put("groups", JSONArray((0 until groups.length()).map { groups.getJSONObject(it).let { g -> JSONObject().put("uri", g.getString("uri")).put("name", g.optString("name")) } }))
            .put("contacts", JSONArray(idms.users.map { JSONObject().put("uri", it.mcpttId).put("name", it.name) }))
            .put("pttDownActions", JSONArray()).put("pttUpActions", JSONArray())
    }

    /** The MCPTT ID of a valid access token of the IdMS stand-in, else null (for the MCX server's REGISTER). */
    fun verify(token: String): String? = idms.verify(token)

    override fun close() {
        server.stop(0)
        pool.shutdownNow()
    }

    companion object {
        const val HOST = "127.0.0.1"
        const val DOMAIN = "mcx.test"

        /** Runs the HTTPS stand-ins alone: `HttpStubs [port]`. */
        @JvmStatic fun main(args: Array<String>) {
            val stubs = HttpStubs(args.firstOrNull()?.toInt() ?: 0)
            println("IdMS  ${stubs.idmsBaseUrl}\nGMS   ${stubs.gmsBaseUrl}\nfiles ${stubs.filesBaseUrl}")
            Thread.currentThread().join()
        }
    }
}


// Small helpers shared by the stand-ins' handlers.

/** Runs [block], answers 500 when it throws, and always ends the exchange. */
internal inline fun HttpExchange.serve(block: () -> Unit) {
    try {
        block()
    } catch (e: Exception) {
        runCatching { error(500, "server_error") }
    } finally {
        close()
    }
}

internal fun HttpExchange.reply(status: Int, body: ByteArray? = null, type: String = "application/json") {
    if (body != null) responseHeaders.set("Content-Type", type)
    responseHeaders.set("Cache-Control", "no-store")
    sendResponseHeaders(status, if (body == null || body.isEmpty()) -1 else body.size.toLong())
    body?.let { responseBody.write(it) }
}

internal fun HttpExchange.json(status: Int, json: JSONObject) = reply(status, json.toString().toByteArray())

/** The OAuth error body `{"error": …, "error_description": …}`. */
internal fun HttpExchange.error(status: Int, error: String, description: String? = null) =
    json(status, JSONObject().put("error", error).apply { description?.let { put("error_description", it) } })

internal fun HttpExchange.form(): Map<String, String> = requestBody.readBytes().toString(Charsets.UTF_8)
    .split('&').filter { it.isNotEmpty() }
    .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

internal fun HttpExchange.bearer(): String? = requestHeaders.getFirst("Authorization")
    ?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()

internal fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

internal fun ByteArray.hex() = joinToString("") { "%02x".format(it) }
