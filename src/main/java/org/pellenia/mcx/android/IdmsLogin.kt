package org.pellenia.mcx.android

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject
import org.pellenia.mcx.core.Pkce

/**
 * Sign-in against the IdMS at [Provisioning.idmsBaseUrl]:
 *
 *   * **login**    — `POST /authorize` with username, password and PKCE, then `POST /token` to exchange the code.
 *   * **renewal**  — `POST /token` with `grant_type=refresh_token`, without asking the user for anything.
 *   * **password** — `POST /password` with the current and the new password.
 *
 * Connections go out through [Provisioning.sslContext] and are accepted only for [Provisioning.idmsHost].
 *
 * Redirects are never followed: the authorization code is read from the `Location` header of the answer.
 *
 * Every request runs on [Dispatchers.IO] - nothing here runs on the main thread.
 *
 * @param random   Source of the random `state` value.
 * @param clock    Current time in milliseconds, used to compute "now + expires_in".
 */
internal class IdmsLogin(
    private val provisioning: Provisioning,
    private val random: SecureRandom = SecureRandom(),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Accepts only the provisioned IdMS host, on the expected TLS protocol, and only when the default host
     * verification accepts it as well.
     */
    private val verifier = HostnameVerifier { host, session ->
        host.equals(provisioning.idmsHost, ignoreCase = true) &&
            session.protocol == "TLSv1.3" &&
            HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
    }

    /**
     * Signs in with [username] and [password].
     *
     * @return The [Session]: ready to use, with its `mcpttId`.
     * @throws IdmsException With the user-facing cause: bad credentials, an account without a MCPTT ID,
     *                       the server busy or rate-limited, no connectivity, or a server that cannot be verified.
     */
    suspend fun login(username: String, password: String): Session = guarded("sign-in") {
        val codeVerifier = Pkce.verifier()
        val state = randomState()
        val code = authorize(username, password, Pkce.challenge(codeVerifier), state)
        val session = exchange(code, codeVerifier)
        AppLog.info("idms signed in", "${UserIds.mask(session.mcpttId)} renewable=${session.renewable}")
        session
    }

    /**
     * Renews the access token with the refresh token — quietly, with no user typing anything in.
     *
     * @return The renewed [Session].
     * @throws IdmsRenewalRefused When the platform no longer accepts the refresh token and only signing in again
     *                       fixes it.
     * @throws IdmsException     For the rest of the failures (classified like [login]).
     */
    suspend fun refresh(stored: Session): Session = guarded("renewal") {
        // Without a refresh token there is nothing to renew.
        val refreshToken = stored.refreshToken ?: throw IdmsRenewalRefused(SIGNED_OUT)
        val body = form(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to provisioning.clientId,
        )
        val conn = open("/token")
        try {
            post(conn, body)
            when (val status = status(conn)) {
                // The refresh token was refused or revoked: only a new sign-in helps.
                400, 401 -> {
                    failure(conn, status, authorizeStep = false)
                    throw IdmsRenewalRefused(SIGNED_OUT)
                }
                // A server that does not rotate the refresh token sends none: the one in use stays.
                200 -> sessionFrom(readLimited(conn.inputStream).let(::JSONObject)).let {
                    if (it.refreshToken == null) it.copy(refreshToken = refreshToken) else it
                }.also { renewed ->
                    // Not an error: only logged.
                    if (!UserIds.sameUser(renewed.mcpttId, stored.mcpttId)) {
                        AppLog.info("idms renewal: the account's MCPTT ID changed")
                    }
                    AppLog.info("idms renewed", UserIds.mask(renewed.mcpttId))
                }
                else -> throw failure(conn, status, authorizeStep = false)
            }
        } finally {
            body.fill(0)
            conn.disconnect()
        }
    }

    /**
     * Changes the account's password — `POST /password`.
     *
     * @param session    The live [Session] holding the Bearer token.
     *
     * @throws IdmsException With the user-facing cause: wrong current password, or a new one that does not meet
     * the policy (the platform phrases the reason).
     */
    suspend fun changePassword(session: Session, current: String, newPassword: String) = guarded("password change") {
        val body = form("current_password" to current, "new_password" to newPassword)
        val conn = open("/password")
        conn.setRequestProperty("Authorization", "Bearer ${session.accessToken}")
        try {
            post(conn, body)
            when (val status = status(conn)) {
                200, 204 -> AppLog.info("idms password changed")
                400 -> throw IdmsException(descriptionOf(conn) ?: "The new password was not accepted.")
                401 -> throw IdmsException(
                    if (errorOf(conn) == "access_denied") "The current password is wrong." else SIGNED_OUT,
                )
                else -> throw failure(conn, status, authorizeStep = false)
            }
        } finally {
            body.fill(0)
            conn.disconnect()
        }
    }

    /**
     * ONE place that translates the IO failures into the [IdmsException] the interface knows how to print.
     * An [IdmsException] thrown by [block] is passed on as it is.
     */
    private suspend fun <T> guarded(what: String, block: () -> T): T = withContext(Dispatchers.IO) {
        try {
            block()
        } catch (e: IdmsException) {
            AppLog.warn("idms $what refused")
            throw e
        } catch (e: SSLException) {
            // The TLS connection itself failed, not the answer.
            AppLog.failure("idms tls failed", e)
            throw IdmsException("The sign-in server could not be verified (not signed by the PELLENIA Core MCX CA).")
        } catch (e: SocketTimeoutException) {
            AppLog.failure("idms timeout", e)
            throw IdmsException("The sign-in server did not answer in time. Check the data connection.")
        } catch (e: ConnectException) {
            AppLog.failure("idms unreachable", e)
            throw IdmsException("Cannot reach the sign-in server. Check the data connection.")
        } catch (e: NoRouteToHostException) {
            AppLog.failure("idms unreachable", e)
            throw IdmsException("Cannot reach the sign-in server. Check the data connection.")
        } catch (e: java.net.UnknownHostException) {
            AppLog.failure("idms unreachable", e)
            throw IdmsException("Cannot reach the sign-in server. Check the data connection.")
        } catch (e: IOException) {
            AppLog.failure("idms network error", e)
            throw IdmsException("Network error during sign-in. Try again.")
        } catch (e: JSONException) {
            // An answer that does not parse is treated as unreadable.
            AppLog.failure("idms bad answer", e)
            throw IdmsException(UNREADABLE)
        } catch (e: IllegalArgumentException) {
            // Base64url or URL value that does not decode: same breakdown, same way out.
            AppLog.failure("idms bad answer", e)
            throw IdmsException(UNREADABLE)
        }
    }

    /**
     * `POST /authorize`: username + password + PKCE. The code comes back in the `Location` of a 302/303 answer.
     * The form bytes holding the password are cleared right after the request.
     */
    private fun authorize(username: String, password: String, challenge: String, state: String): String {
        val body = form(
            "response_type" to "code",
            "client_id" to provisioning.clientId,
            "redirect_uri" to provisioning.redirectUri,
            "scope" to SCOPE,
            "state" to state,
            "code_challenge" to challenge,
            "code_challenge_method" to "S256",
            "username" to username,
            "password" to password,
        )
        val conn = open("/authorize")
        try {
            post(conn, body)
            when (val status = status(conn)) {
                // Only a redirect carries the code; it is read here, never followed.
                302, 303 -> {
                    val location = conn.getHeaderField("Location") ?: throw IdmsException(UNREADABLE)
                    return codeFrom(location, expectedState = state)
                }
                else -> throw failure(conn, status, authorizeStep = true)
            }
        } finally {
            body.fill(0)
            conn.disconnect()
        }
    }

    /** `POST /token`: exchanges the authorization code and its PKCE verifier for a [Session]. */
    private fun exchange(code: String, codeVerifier: String): Session {
        val body = form(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to provisioning.redirectUri,
            "client_id" to provisioning.clientId,
            "code_verifier" to codeVerifier,
        )
        val conn = open("/token")
        try {
            post(conn, body)
            val status = status(conn)
            if (status != 200) throw failure(conn, status, authorizeStep = false)
            return readLimited(conn.inputStream).let(::JSONObject).let(::sessionFrom)
        } finally {
            body.fill(0)
            conn.disconnect()
        }
    }

    /** A [Session] from a `/token` answer — used by the login AND by the renewal. */
    private fun sessionFrom(json: JSONObject): Session {
        val access = json.optString("access_token")
        if (access.isEmpty() || access.length > MAX_TOKEN) throw IdmsException(UNREADABLE)
        // Only Bearer tokens are accepted.
        if (!json.optString("token_type").equals("Bearer", ignoreCase = true)) throw IdmsException(UNREADABLE)
        val expiresIn = json.optLong("expires_in", 0L)
        // The lifetime in seconds must be positive; it is never counted beyond [MAX_LIFETIME_S].
        if (expiresIn <= 0L) throw IdmsException(UNREADABLE)
        // A missing or oversized refresh token leaves the session without quiet renewal.
        val refreshToken = json.optString("refresh_token").takeIf { it.isNotEmpty() && it.length <= MAX_TOKEN }
        val now = clock()
        // "now + expires_in", with the lifetime bounded.
        val lifetime = expiresIn.coerceAtMost(MAX_LIFETIME_S)
        return Session(
            accessToken = access,
            expiresAtMillis = now + lifetime * 1_000L,
            mcpttId = mcpttIdOf(access),
            refreshToken = refreshToken,
        )
    }

    /** The `error` code of the platform's JSON body; a bad body is the same as no body. */
    private fun errorOf(conn: HttpsURLConnection): String = errorBody(conn)?.optString("error") ?: ""

    /**
     * The `error_description` of the platform's JSON body, reduced to letters, digits and plain punctuation and
     * cut to 120 characters; `null` when nothing usable is left.
     */
    private fun descriptionOf(conn: HttpsURLConnection): String? {
        val body = errorBody(conn) ?: return null
        return body.optString("error_description")
            .filter { it.isLetterOrDigit() || it in " .,-'" }
            .take(120)
            .takeIf { it.isNotBlank() }
            ?.replaceFirstChar { it.uppercase() }
    }

    /** The platform's error body as JSON, or `null` when there is none or it cannot be read. */
    private fun errorBody(conn: HttpsURLConnection): JSONObject? = try {
        conn.errorStream?.let { readLimited(it) }?.let(::JSONObject)
    } catch (_: Exception) {
        null
    }

    /** Turns an unsuccessful answer into an [IdmsException] with a fixed, user-facing message. */
    private fun failure(conn: HttpsURLConnection, status: Int, authorizeStep: Boolean): IdmsException {
        val body = try {
            conn.errorStream?.let { readLimited(it) }.orEmpty()
        } catch (_: IOException) {
            ""
        }
        val code = try {
            JSONObject(body).optString("error")
        } catch (_: JSONException) {
            ""
        }
        // Rate limiting gets its own message: the user has to wait, not retype the password.
        if (status == 429) {
            // Only a number of seconds between one second and one day is used; anything else means "a minute".
            val retryAfter = conn.getHeaderField("Retry-After")?.trim()
                ?.toLongOrNull()
                ?.takeIf { it in 1..86_400 }
            val message = if (retryAfter != null) {
                "Too many sign-in attempts. Wait $retryAfter s and try again."
            } else {
                "Too many sign-in attempts. Wait a minute and try again."
            }
            return IdmsException(message)
        }
        val message = if (code.isNotEmpty()) {
            oauthError(code, authorizeStep)
        } else {
            when (status) {
                401, 403 -> if (authorizeStep) BAD_CREDENTIALS else "The sign-in was not accepted. Try again."
                200 -> if (authorizeStep) BAD_CREDENTIALS else "Unexpected answer from the sign-in server (HTTP $status)."
                in 500..Int.MAX_VALUE -> "The sign-in server has a problem (HTTP $status). Try again later."
                400 -> "The sign-in request was rejected (HTTP 400)."
                else -> "Unexpected answer from the sign-in server (HTTP $status)."
            }
        }
        return IdmsException(message)
    }

    /** User-facing sentence for an OAuth `error` code. */
    private fun oauthError(code: String, authorizeStep: Boolean): String = when (code) {
        "invalid_grant" -> if (authorizeStep) BAD_CREDENTIALS else "The sign-in code was not accepted. Try again."
        "invalid_scope" -> "This account may not use MCPTT."
        "invalid_client" -> "This app is not registered with PELLENIA Core IdMS."
        "unauthorized_client" -> "This app is not registered with PELLENIA Core IdMS."
        "invalid_redirect_uri" -> "This app is not registered with PELLENIA Core IdMS."
        "too_many_requests", "slow_down" -> "Too many sign-in attempts. Wait a minute and try again."
        "server_error", "temporarily_unavailable" -> "The sign-in server is busy. Try again later."
        "invalid_credentials", "access_denied", "login_required" -> BAD_CREDENTIALS
        else -> "Sign-in failed (${code.filter { it.isLetterOrDigit() || it == '_' }.take(40)})."
    }

    /**
     * Takes the authorization code from the redirect [location]: it must point at the registered redirect URI and
     * return the same state that went out.
     */
    private fun codeFrom(location: String, expectedState: String): String {
        val prefix = "${provisioning.redirectUri}?"
        if (!location.startsWith(prefix)) {
            throw IdmsException("The sign-in server redirected to an unexpected address.")
        }
        val params = query(location.substring(prefix.length).substringBefore('#'))
        params["error"]?.let { throw IdmsException(oauthError(it, authorizeStep = true)) }
        // An issuer named in the redirect must be this server.
        params["iss"]?.let { issuer ->
            if (issuer.trimEnd('/') != provisioning.idmsBaseUrl) {
                throw IdmsException("The answer came from another sign-in server.")
            }
        }
        val returned = params["state"] ?: throw IdmsException(UNREADABLE)
        // Constant-time comparison of the state bytes.
        if (!MessageDigest.isEqual(returned.toByteArray(), expectedState.toByteArray())) {
            throw IdmsException("The sign-in answer does not belong to this request. Try again.")
        }
        return params["code"]?.takeIf { it.isNotEmpty() && it.length <= MAX_CODE }
            ?: throw IdmsException(UNREADABLE)
    }

    /**
     * The MCPTT ID claim of the access token — the JWT (header.payload.signature) payload is read WITHOUT
     * validating the signature.
     */
    private fun mcpttIdOf(token: String): String {
        val parts = token.split('.')
        if (parts.size != 3) throw IdmsException(UNREADABLE)
        val payload = try {
            Base64.getUrlDecoder().decode(parts[1]).toString(Charsets.UTF_8).let(::JSONObject)
        } catch (_: IllegalArgumentException) {
            throw IdmsException(UNREADABLE)
        }
        val mcpttId = payload.optString("mcptt_id")
        // The ID must carry one of the accepted URI schemes and a domain.
        val sipOrSips = mcpttId.startsWith("sip:") || mcpttId.startsWith("sips:")
        if (!sipOrSips || '@' !in mcpttId) {
            throw IdmsException(
                "This account has no MCPTT ID. Ask the operator to provision it.",
            )
        }
        return mcpttId
    }

    /** Opens a POST connection to `{idms}{path}` over the provisioned TLS context, without caching or redirects. */
    private fun open(path: String): HttpsURLConnection {
        val conn = URL("${provisioning.idmsBaseUrl}$path").openConnection() as HttpsURLConnection
        conn.sslSocketFactory = provisioning.sslContext.socketFactory
        conn.hostnameVerifier = verifier
        conn.instanceFollowRedirects = false
        conn.useCaches = false
        conn.connectTimeout = CONNECT_TIMEOUT_MS
        conn.readTimeout = READ_TIMEOUT_MS
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        conn.setRequestProperty("Accept", "application/json")
        conn.setRequestProperty("Cache-Control", "no-store")
        return conn
    }

    /** Posts the already-encoded [body] in fixed-length streaming mode. */
    private fun post(conn: HttpsURLConnection, body: ByteArray) {
        conn.setFixedLengthStreamingMode(body.size)
        conn.outputStream.use { it.write(body) }
    }

    /**
     * The HTTP status of the answer. [HttpURLConnection.getResponseCode] may throw an IOException mentioning an
     * "authentication challenge" instead of returning 401; that case is reported as 401, so a wrong password is
     * not mistaken for a network failure.
     *
     * @throws IOException Except for that exact challenge.
     */
    private fun status(conn: HttpsURLConnection): Int = try {
        conn.responseCode
    } catch (e: IOException) {
        if (e.message?.contains("authentication challenge", ignoreCase = true) == true) {
            HttpURLConnection.HTTP_UNAUTHORIZED
        } else {
            throw e
        }
    }

    private fun randomState(): String = ByteArray(32).also(random::nextBytes)
        .let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    /** Encodes [fields] as `application/x-www-form-urlencoded` bytes, in the given order. */
    private fun form(vararg fields: Pair<String, String>): ByteArray = fields.joinToString("&") { (name, value) ->
        URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
    }.toByteArray(Charsets.UTF_8)

    /**
     * Parses the query of a redirect. A pair with no `=` gets an empty value; a repeated key is rejected.
     */
    private fun query(raw: String): Map<String, String> {
        if (raw.isEmpty()) return emptyMap()
        val params = HashMap<String, String>()
        for (pair in raw.split('&')) {
            if (pair.isEmpty()) continue
            val name = URLDecoder.decode(pair.substringBefore('='), "UTF-8")
            val value = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
            if (params.put(name, value) != null) throw IdmsException(UNREADABLE)
        }
        return params
    }

    /**
     * Reads a body of at most [MAX_BODY] bytes.
     *
     * @throws IdmsException Past the byte budget (the caller classifies it like any other broken answer).
     */
    private fun readLimited(stream: InputStream): String = stream.use { input ->
        val buffer = ByteArrayOutputStream()
        val chunk = ByteArray(4_096)
        while (true) {
            val read = input.read(chunk)
            if (read < 0) break
            if (buffer.size() + read > MAX_BODY) throw IdmsException(UNREADABLE)
            buffer.write(chunk, 0, read)
        }
        buffer.toString("UTF-8")
    }

    companion object {
        const val SCOPE = "openid 3gpp:mc:ptt_service 3gpp:mc:ptt_group_management_service 3gpp:mc:data_service 3gpp:mc:video_service"

        private const val UNREADABLE = "The sign-in server sent an unexpected answer."

        private const val SIGNED_OUT = "Your sign-in has ended. Sign in again."

        /** The ONE message for wrong credentials: it never says WHICH of the two fields was wrong. */
        private const val BAD_CREDENTIALS = "Wrong username or password."

        private const val CONNECT_TIMEOUT_MS = 10_000

        private const val READ_TIMEOUT_MS = 15_000

        /** Largest response body read, in bytes. */
        private const val MAX_BODY = 65_536

        /** Longest authorization code accepted. */
        private const val MAX_CODE = 2_048

        /** Longest access or refresh token accepted. */
        private const val MAX_TOKEN = 8_192

        /** Longest token lifetime counted, in seconds. */
        private const val MAX_LIFETIME_S = 86_400L
    }
}
