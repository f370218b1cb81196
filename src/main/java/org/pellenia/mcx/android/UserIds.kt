/*
 * Works with user ids at the level of the local part only. userPart trims the id and strips
 * brackets, scheme, domain and parameters. mask and sameUser build on it.
 */
package org.pellenia.mcx.android

/**
 * User-id rendering helpers: masking for display and comparison of
 * differently formatted ids.
 */
object UserIds {

    /**
     * Mask a user id — the local part only, showing its last 4 characters
     * when it is longer than 4:
     *   indigo → ***digo
     * Blank or null ids render as "-".
     */
    fun mask(id: String?): String {
        if (id.isNullOrBlank()) return "-"
        val local = userPart(id)
        // For example, "<sip:alice@host>" becomes "alice" and is shown as "***lice", while "bob"
        // is shown as just "***".
        return if (local.length > 4) "***" + local.takeLast(4) else "***"
    }

    /**
     * Compare two renderings of a user identity as "the same user", by their
     * local parts, ignoring case. False when either side is null or blank.
     */
    fun sameUser(a: String?, b: String?): Boolean {
        if (a.isNullOrBlank() || b.isNullOrBlank()) return false
        return userPart(a).equals(userPart(b), ignoreCase = true)
    }

    /** Strips angle brackets, URI scheme, domain and parameters from an id. */
    fun userPart(id: String): String {
        var raw = id.trim()
        // The domain goes first, so a port after it is never taken for the scheme's colon.
        raw = raw.removePrefix("<").substringBefore('>').substringBefore('@')
        // When there is no colon, the fallback argument returns raw unchanged.
        raw = raw.substringAfter(':', raw)
        return raw.substringBefore(';')
    }
}
