package org.pellenia.mcx.android

/** A signed-in session from the IdMS: the bearer token, when it ends and whose it is. */
data class Session(
    val accessToken: String,
    val expiresAtMillis: Long,
    val mcpttId: String,
    val refreshToken: String?,
) {
    /** Whether the session can be renewed quietly with the refresh token. */
    val renewable: Boolean get() = refreshToken != null

    /** Whether the session is still valid at [nowMillis] for at least [marginMs] more. */
    fun isValid(nowMillis: Long, marginMs: Long = 0): Boolean = nowMillis + marginMs < expiresAtMillis
}
