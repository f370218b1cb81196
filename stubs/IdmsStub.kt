// Stand-in: the IdMS (sign-in server) — OAuth 2.0 code flow with PKCE and the password in the form, refresh, password change; issues JWT access tokens.
package org.pellenia.mcx.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Serves `POST {issuer}/authorize`, `/token` and `/password` (the context is mounted by [HttpStubs]).
 * Users come from users.json; a changed password holds while the stand-in runs. Access tokens are HS256 JWTs
 * signed with a key made at start; [verify] checks them for the other stand-ins (GMS, files, MCX server).
 */
class IdmsStub(
    /** The IdMS base URL, e.g. https://127.0.0.1:P/idms (sent back as `iss`). */
    val issuer: String,
    usersFile: File,
    val clientId: String,
    val redirectUri: String,
    /** Lifetime of an access token (expires_in and the JWT's exp). */
    private val tokenSeconds: Long = 3600,
) : HttpHandler {
    class User(val username: String, @Volatile var password: String, val mcpttId: String, val name: String)
    private class Grant(val username: String, val challenge: String, val scope: String, val expiresAt: Long)

    val users: List<User> = JSONObject(usersFile.readText()).getJSONArray("users").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }
            .map { User(it.getString("username"), it.getString("password"), it.getString("mcpttId"), it.optString("name")) }
    }
    private val random = SecureRandom()
    private val key = SecretKeySpec(ByteArray(32).also(random::nextBytes), "HmacSHA256")
    private val codes = ConcurrentHashMap<String, Grant>()
    private val refreshTokens = ConcurrentHashMap<String, Grant>()
    private val b64 = Base64.getUrlEncoder().withoutPadding()
    /** When false, a renewal sends no new refresh token and the one used stays valid (RFC 6749 section 6). */
    @Volatile var rotateRefreshTokens = true

    /** The MCPTT ID of a valid, unexpired access token of this IdMS, else null. */
    fun verify(token: String): String? = claims(token)?.optString(MCPTT_ID_CLAIM)?.ifEmpty { null }

    private fun claims(token: String): JSONObject? = try {
        val parts = token.split('.')
        val payload = if (parts.size == 3 && MessageDigest.isEqual(sign("${parts[0]}.${parts[1]}").toByteArray(), parts[2].toByteArray())) {
            JSONObject(String(Base64.getUrlDecoder().decode(parts[1]), Charsets.UTF_8))
        } else null
        payload?.takeIf { it.optLong("exp") > System.currentTimeMillis() / 1000 }
    } catch (_: Exception) { null }

    private fun sign(data: String): String = Mac.getInstance("HmacSHA256").run { init(key); b64.encodeToString(doFinal(data.toByteArray())) }

    override fun handle(x: HttpExchange) = x.serve {
        if (x.requestMethod != "POST") return x.reply(405)
        val form = x.form()
        when (x.requestURI.path.removePrefix(x.httpContext.path)) {
            "/authorize" -> authorize(x, form)
            "/token" -> token(x, form)
            "/password" -> password(x, form)
            else -> x.reply(404)
        }
    }

    private fun authorize(x: HttpExchange, f: Map<String, String>) {
        // A client or redirect URI that is not registered gets no redirect (RFC 6749 4.1.2.1).
        if (f["client_id"] != clientId) return x.error(400, "invalid_client")
        if (f["redirect_uri"] != redirectUri) return x.error(400, "invalid_redirect_uri")
        val user = users.firstOrNull { it.username == f["username"] }
        if (user == null || !same(user.password, f["password"].orEmpty())) {
            return x.error(401, "invalid_credentials", "wrong username or password")
        }
        val answer = when {
            f["response_type"] != "code" -> "error=unsupported_response_type"
            f["code_challenge_method"] != PKCE_METHOD || f["code_challenge"].isNullOrEmpty() -> "error=invalid_request"
            else -> {
                val code = randomToken()
                codes[code] = Grant(user.username, f.getValue("code_challenge"), f["scope"].orEmpty(), System.currentTimeMillis() + 60_000)
                "code=$code"
            }
        }
        val state = f["state"]?.let { "&state=" + URLEncoder.encode(it, "UTF-8") }.orEmpty()
        x.responseHeaders.add("Location", "$redirectUri?$answer$state&$ISSUER_PARAM=" + URLEncoder.encode(issuer, "UTF-8"))
        x.reply(303)
    }

    private fun token(x: HttpExchange, f: Map<String, String>) {
        if (f["client_id"] != clientId) return x.error(401, "invalid_client")
        // Only a renewal may leave the refresh token as it is.
        val rotate = f["grant_type"] != "refresh_token" || rotateRefreshTokens
        val grant = when (f["grant_type"]) {
            "authorization_code" -> f["code"]?.let(codes::remove)?.takeIf {
                // One use per code; its verifier must hash to the challenge sent to /authorize.
                it.expiresAt > System.currentTimeMillis() && f["redirect_uri"] == redirectUri &&
                    same(it.challenge, b64.encodeToString(sha256(f["code_verifier"].orEmpty().toByteArray())))
            }
            // A refresh token is used once: the answer carries the next one (unless tokens are not rotated).
            "refresh_token" -> f["refresh_token"]?.let { if (rotate) refreshTokens.remove(it) else refreshTokens[it] }
            else -> return x.error(400, "unsupported_grant_type")
        } ?: return x.error(400, "invalid_grant")
        val user = users.first { it.username == grant.username }
        val now = System.currentTimeMillis() / 1000
        val header = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString(
            JSONObject().put("iss", issuer).put("sub", user.username).put("aud", clientId).put(MCPTT_ID_CLAIM, user.mcpttId)
                .put("scope", grant.scope).put("iat", now).put("exp", now + tokenSeconds).toString().toByteArray(),
        )
        val refresh = if (!rotate) null
            else randomToken().also { refreshTokens[it] = Grant(user.username, "", grant.scope, Long.MAX_VALUE) }
        x.json(200, JSONObject().put("access_token", "$header.$payload." + sign("$header.$payload")).put("token_type", "Bearer")
            .put("expires_in", tokenSeconds).put("refresh_token", refresh).put("scope", grant.scope))
    }

    private fun password(x: HttpExchange, f: Map<String, String>) {
        val user = x.bearer()?.let(::claims)?.let { c -> users.firstOrNull { it.username == c.optString("sub") } }
            ?: return x.error(401, "invalid_token")
        if (!same(user.password, f["current_password"].orEmpty())) return x.error(401, "access_denied")
        val next = f["new_password"].orEmpty()
        if (next.length < 8) return x.error(400, "invalid_request", "the new password needs at least 8 characters")
        user.password = next
        // The other sessions of the account end with the old password.
        refreshTokens.values.removeIf { it.username == user.username }
        x.reply(204)
    }

    private fun randomToken() = b64.encodeToString(ByteArray(32).also(random::nextBytes))

    private fun same(a: String, b: String) = MessageDigest.isEqual(a.toByteArray(), b.toByteArray())

    companion object {
        /** The JWT claim carrying the MCPTT ID (read by IdmsLogin). */
        const val MCPTT_ID_CLAIM = "mcptt_id"
        const val PKCE_METHOD = "S256"
        /** RFC 9207 issuer parameter of the redirect. */
        const val ISSUER_PARAM = "iss"
    }
}
