// Stand-in: the MCData files server — POST stores a file under a new https URL of its own, GET of that URL returns it.
package org.pellenia.mcx.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject
import org.pellenia.mcx.core.Ids

/**
 * `POST {files}` with a bearer token and the raw bytes (and its Content-Type) answers
 * 201 `{url, size, sha256}`; `GET {files}/<id>` with a bearer token returns the bytes. Files are kept in memory.
 */
class FilesStub(private val baseUrl: String, private val verify: (String) -> String?) : HttpHandler {
    class Stored(val bytes: ByteArray, val type: String)

    private val stored = ConcurrentHashMap<String, Stored>()

    override fun handle(x: HttpExchange) = x.serve {
        x.bearer()?.let(verify) ?: return x.error(401, "invalid_token")
        val path = x.requestURI.path.removePrefix(x.httpContext.path).trimStart('/')
        when {
            x.requestMethod == "POST" && path.isEmpty() -> {
                val bytes = x.requestBody.readNBytes(MAX_FILE + 1)
                if (bytes.size > MAX_FILE) return x.reply(413)
                val id = Ids.hex(16)
                stored[id] = Stored(bytes, x.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream")
                x.json(201, JSONObject().put("url", "$baseUrl/$id").put("size", bytes.size).put("sha256", sha256(bytes).hex()))
            }
            x.requestMethod == "GET" -> {
                val file = stored[path] ?: return x.reply(404)
                x.reply(200, file.bytes, file.type)
            }
            else -> x.reply(405)
        }
    }

    private companion object {
        const val MAX_FILE = 50 * 1024 * 1024
    }
}
