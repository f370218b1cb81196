/*
 * Converts file metadata to a file-selector value and back. encode writes the name, then type,
 * size and a colon-separated uppercase hash when present. parse picks each field out with its own
 * regex, so field order and unknown fields don't matter.
 */
package org.pellenia.mcx.core.mcdata

/**
 * File metadata as carried in an MCData `file-selector`, with an optional
 * `file-availability` line.
 */
data class FileMeta(
    val name: String,
    val type: String?,
    val size: Long?,
    /** Lower hex. */
    val sha256: String? = null,
    /** The raw `file-availability` value, kept opaque. */
    val availableUntil: String? = null,
) {
    /** Render as the `file-selector:` value. */
    fun encode(): String = buildString {
        // Double quotes in the name become single quotes, since NAME reads the value only up to
        // the next quote.
        append("file-selector:").append("""name:"${name.replace("\"", "'")}"""")
        type?.let { append(" type:").append(it) }
        size?.let { append(" size:").append(it) }
        // For example, lower hex ab12… becomes AB:12:…, and parse strips the colons and lowercases
        // it again.
        sha256?.let { append(" hash:sha-256:").append(it.chunked(2).joinToString(":") { b -> b.uppercase() }) }
        // parse never reads file-availability, so availableUntil is always null on a parsed value.
        availableUntil?.let { append("\r\nfile-availability:").append(it) }
    }

    companion object {
        private val NAME = Regex("""name:"([^"]*)"""")
        private val TYPE = Regex("""type:([\w.+-]+/[\w.+-]+)""")
        /**
         * At most 18 digits stays below Long.MAX_VALUE, so the conversion cannot overflow.
         */
        private val SIZE = Regex("""size:(\d{1,18})""")
        // Colon separators are tolerated; the value must come to 64 hex digits once they are removed.
        private val HASH = Regex("""hash:sha-256:([0-9A-Fa-f:]{64,95})""")

        /**
         * Returns null for null input or for a missing or blank name. A hash that isn't exactly 64
         * hex digits once its colons are removed is dropped rather than rejected.
         */
        fun parse(s: String?): FileMeta? {
            if (s == null) return null
            return FileMeta(
                name = NAME.find(s)?.groupValues?.get(1)?.takeIf { it.isNotBlank() } ?: return null,
                type = TYPE.find(s)?.groupValues?.get(1),
                size = SIZE.find(s)?.groupValues?.get(1)?.toLongOrNull(),
                sha256 = HASH.find(s)?.groupValues?.get(1)?.replace(":", "")?.lowercase()
                    ?.takeIf { it.length == 64 },
            )
        }
    }
}
