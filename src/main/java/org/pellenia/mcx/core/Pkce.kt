/*
 * Generates random PKCE verifiers and derives their base64url SHA-256 challenges.
 */
package org.pellenia.mcx.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/** PKCE (RFC 7636, S256) for the login exchange. */
object Pkce {
    private val random = SecureRandom()
    /**
     * URL-safe alphabet without padding, so every encoded character is one that challenge accepts.
     */
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /** A fresh verifier: 32 random bytes as unpadded base64url, 43 characters. */
    fun verifier(): String = ByteArray(32).also(random::nextBytes).let(b64::encodeToString)

    /** S256 challenge: base64url(no padding) of SHA-256 over the verifier's ASCII bytes. */
    fun challenge(verifier: String): String {
        // A 42-character or non-ASCII verifier throws IllegalArgumentException before hashing.
        require(verifier.length in 43..128 && verifier.all { it.isLetterOrDigit() && it.code < 128 || it in "-._~" }) {
            "a PKCE verifier is 43 to 128 unreserved characters"
        }
        // ASCII encoding is exact here, since the check admits only ASCII characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        return b64.encodeToString(digest)
    }
}
