/*
 * Turns an MCPTT or MCVideo info XML string into McpttInfo with regular expressions rather than an
 * XML parser. parse checks the length and the root element, picks the mcptt or mcvideo prefix, and
 * then fills each field through parseText, parseUri or parseFlag. Each of these takes the first
 * match in the string and unescapes it. Missing elements become null, except the three
 * indications, which become false.
 */
package org.pellenia.mcx.core.sip

/**
 * Structured view of an MCPTT/MCVideo info XML body.
 *
 * Parsed best-effort with a namespace-prefix tolerant element extractor. [parse] accepts either the `mcpttinfo` or
 * the `mcvideoinfo` root; [video] reports which one was seen.
 */
data class McpttInfo(
    // <session-type> ("chat", …).
    val sessionType: String?,
    // <…-request-uri>/<…URI>.
    val requestUri: String?,
    // <…-calling-user-id>/<…URI>.
    val callingUser: String?,
    // <emergency-ind> — true when present and true; false otherwise.
    val emergency: Boolean,
    // <imminentperil-ind> — true when present and true; false otherwise.
    val imminentPeril: Boolean,
    // <broadcast-ind> — true when present and true; false otherwise.
    val broadcast: Boolean,
    // <alert-ind> — tri-state: true / false when present, null when absent or unparseable.
    val alert: Boolean?,
    // true when the body uses the mcvideoinfo root + mcvideo element prefix.
    val video: Boolean = false,
) {
    companion object {
        // Namespace-prefix tolerant, attribute tolerant.
        private val ROOT = Regex("""<(?:\w+:)?mcpttinfo[\s>]""")

        // Video info uses the mcvideoinfo root.
        private val VIDEO_ROOT = Regex("""<(?:\w+:)?mcvideoinfo[\s>]""")

        // Bound exposure from an oversized body.
        private const val MAX_LEN = 16_384

        /** Parse [xml], or null when it is absent, too long or carries no MCPTT/MCVideo info element. */
        fun parse(xml: String?): McpttInfo? {
            // Length is counted in chars: a 16,384-char body is parsed, while a 16,385-char body
            // returns null.
            if (xml == null || xml.length > MAX_LEN) return null
            // The video root is tested first, so a body containing both roots is parsed with the
            // mcvideo prefix.
            val video = VIDEO_ROOT.containsMatchIn(xml)
            // The root must be followed by whitespace or '>', so "<mcpttinfoX" does not count as a
            // root.
            if (!video && !ROOT.containsMatchIn(xml)) return null
            // Video uses the mcvideo prefix for the URI elements (<mcvideo-request-uri>, <mcvideoURI>, …).
            val p = if (video) "mcvideo" else "mcptt"
            // session-type has no media prefix, so one tag serves both roots. The indications map
            // null to false, while alert keeps null.
            return McpttInfo(
                sessionType = parseText(xml, "session-type"),
                requestUri = parseUri(p, xml, "$p-request-uri"),
                callingUser = parseUri(p, xml, "$p-calling-user-id"),
                emergency = parseFlag(xml, "emergency-ind") == true,
                imminentPeril = parseFlag(xml, "imminentperil-ind") == true,
                broadcast = parseFlag(xml, "broadcast-ind") == true,
                alert = parseFlag(xml, "alert-ind"),
                video = video,
            )
        }

        // Text content of the first <[prefix:]tag …>…</…>, XML-unescaped and trimmed, or null.
        private fun parseText(
            xml: String,
            tag: String,
        ): String? {
            // tag goes into the pattern unescaped; every caller passes a literal name. Content may
            // not contain '<', so an element with children never matches. The opening and closing
            // prefixes are matched independently: "<x:session-type>chat</y:session-type>" yields
            // "chat".
            val re = Regex("<(?:\\w+:)?$tag(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?$tag>")
            // Unescaping happens before trimming, so " &lt;a&gt; " becomes "<a>".
            return re.find(xml)?.groupValues?.get(1)?.let(::unescape)?.trim()
        }

        // The text of a <…URI> nested inside <parent>, or null. parent e.g. "mcptt-request-uri",
        // childPrefix e.g. "mcptt" for <mcpttURI>.
        private fun parseUri(
            childPrefix: String,
            xml: String,
            parent: String,
        ): String? {
            // Only whitespace may separate the parent's opening tag from the URI child. For
            // example, <mcptt-request-uri type="Normal"> <mcpttURI>sip:g@x</mcpttURI> yields
            // "sip:g@x".
            val re =
                Regex(
                    "<(?:\\w+:)?$parent(?:\\s[^>]*)?>\\s*<(?:\\w+:)?${childPrefix}URI>" +
                        "([^<]*)</(?:\\w+:)?${childPrefix}URI>",
                )
            return re.find(xml)?.groupValues?.get(1)?.let(::unescape)?.trim()
        }

        // Tri-state boolean indication: true / false when present+parseable, null when absent or unparseable.
        private fun parseFlag(
            xml: String,
            tag: String,
        ): Boolean? =
            when (parseText(xml, tag)?.lowercase()) {
                "true" -> true
                "false" -> false
                else -> null
            }

        // Reverse of McpttBody.xml escaping; &amp; last so double-encoded entities stay single-decoded.
        private fun unescape(value: String): String =
            value
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&quot;", "\"")
                .replace("&apos;", "'")
                .replace("&amp;", "&")
    }
}
