/*
 * Produces random hex identifiers and integers from one shared SecureRandom, reads the expiry
 * claim from a JWT payload, and masks or truncates strings; only the generator is shared state.
 */
package org.pellenia.mcx.core

import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

/** Random identifier generation + JWT expiry parsing. */
object Ids {
    private val rnd = SecureRandom()
    /** Hex string of [octets] random octets. */
    fun hex(octets: Int): String =
        ByteArray(octets).also(rnd::nextBytes).joinToString("") { "%02x".format(it.toInt() and 0xff) }
    /** Via branch with the magic cookie prefix. */
    fun branch() = "z9hG4bK" + hex(16)
    /**
     * Each octet becomes two hex characters, so tags are 24 characters long.
     */
    fun tag() = hex(12)
    fun callId() = hex(16)
    fun int32(): Int = rnd.nextInt()
    /** A random uint16. */
    fun uint16(): Int = rnd.nextInt(65536)
    fun uuid(): String = UUID.randomUUID().toString()

    /** Extract the `exp` claim (epoch ms) from a JWT; null if opaque/absent. */
    fun jwtExpiryMillis(token: String): Long? = try {
        // A token with no dot throws on the index; the catch below turns this into null.
        val payload = Base64.getUrlDecoder().decode(token.split('.')[1])
        // The claim is in seconds, so exp 1700000000 yields 1700000000000 milliseconds.
        Regex("\"exp\"\\s*:\\s*(\\d{1,12})").find(String(payload))?.groupValues?.get(1)?.toLong()?.times(1000)
    } catch (_: Exception) { null }

    /** Redact an address: "***" plus the last 4 chars of its user part, if longer than 4. */
    fun mask(id: String?): String {
        if (id.isNullOrEmpty()) return "***"
        // For "sip:user5678@host" the user part is "user5678", giving "***5678".
        val user = id.substringAfter(':').substringBefore('@')
        return if (user.length > 4) "***" + user.takeLast(4) else "***"
    }

    /** Truncate to [max] chars, replacing anything outside printable ASCII with '?'. */
    fun clean(s: String, max: Int = 80) =
        s.take(max).map { c -> if (c in ' '..'~') c else '?' }.joinToString("")
}
