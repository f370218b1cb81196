// Stand-in: the GMS (group management server) — GET /groups gives the caller's groups from groups.json, with an ETag.
package org.pellenia.mcx.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * `GET {gms}/groups` with a bearer token of the IdMS: the groups of [groupsFile] that list the caller's MCPTT ID
 * among their members. The file is read on every request, so an edit shows up at the next poll with a new ETag;
 * `If-None-Match` with the current ETag gets 304.
 */
class GmsStub(val groupsFile: File, private val verify: (String) -> String?) : HttpHandler {
    override fun handle(x: HttpExchange) = x.serve {
        if (x.requestURI.path.removePrefix(x.httpContext.path) != "/groups") return x.reply(404)
        if (x.requestMethod != "GET") return x.reply(405)
        val caller = x.bearer()?.let(verify) ?: return x.error(401, "invalid_token")
        val body = JSONObject().put("groups", JSONArray(groupsOf(groupsFile, caller))).toString().toByteArray()
        val etag = "\"" + sha256(body).hex().take(32) + "\""
        x.responseHeaders.set("ETag", etag)
        val match = x.requestHeaders.getFirst("If-None-Match")?.split(',')?.map { it.trim() }.orEmpty()
        if (etag in match || "*" in match) x.reply(304) else x.reply(200, body)
    }
}

/** The groups of [groupsFile] (groups.json) that list [user] among their members, in the file's order. */
internal fun groupsOf(groupsFile: File, user: String): List<JSONObject> {
    val all = JSONObject(groupsFile.readText()).getJSONArray("groups")
    return (0 until all.length()).map { all.getJSONObject(it) }.filter { group ->
        val members = group.optJSONArray("members") ?: JSONArray()
        (0 until members.length()).any { members.optString(it) == user }
    }
}
