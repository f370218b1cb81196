/*
 * Reads and writes the mcdata-info XML body with regular expressions instead of an XML parser.
 * parse checks the size and the root element, then pulls the request type and three URI fields out
 * by element name. encode and resourceList build documents by joining strings. Values are escaped
 * with xml on the way out and unescaped with unxml on the way in.
 */
package org.pellenia.mcx.core.mcdata

/**
 * The mcdata-info XML body that accompanies an SDS or FD request.
 *
 * @property requestType the request type (one of the constants below), or null if absent.
 * @property requestUri the request URI.
 * @property callingUser the calling user id.
 * @property callingGroup the calling group id.
 */
data class McDataInfo(
    val requestType: String?,
    val requestUri: String?,
    val callingUser: String? = null,
    val callingGroup: String? = null
) {
    companion object {
        /** One to one SDS request type. */
        const val ONE_TO_ONE_SDS = "one-to-one-sds"

        /** One to one FD request type. */
        const val ONE_TO_ONE_FD = "one-to-one-fd"

        /** Group SDS request type. */
        const val GROUP_SDS = "group-sds"

        /** Group FD request type. */
        const val GROUP_FD = "group-fd"

        /**
         * Documents longer than this many characters are rejected before any regex runs.
         */
        private const val MAX_LEN = 16384
        /**
         * The root tag must be followed by whitespace or '>', so "<mcdatainfoX" does not match,
         * while "<ns:mcdatainfo xmlns=...>" does.
         */
        private val ROOT = Regex("<(?:\\w+:)?mcdatainfo[\\s>]")

        /**
         * Parses an XML-format mcdata-info. It reads only the request type and URIs and
         * tolerates namespace-prefixed elements; anything that is not recognised as
         * mcdata-info, or is longer than [MAX_LEN], returns null.
         * @param doc given XML document.
         * @return the mcdata-info if recognised, otherwise null.
         */
        fun parse(doc: String?): McDataInfo? {
            if (doc == null || doc.length > MAX_LEN) return null
            if (!ROOT.containsMatchIn(doc)) return null
            return McDataInfo(
                requestType = parseText(doc, "request-type"),
                requestUri = parseUri(doc, "mcdata-request-uri"),
                callingUser = parseUri(doc, "mcdata-calling-user-id"),
                callingGroup = parseUri(doc, "mcdata-calling-group-id")
            )
        }

        /**
         * Finds the first element with this local name, with any prefix and any attributes, whose
         * content has no '<'. For example "<m:request-type>group-sds</m:request-type>" gives
         * "group-sds". Content holding a child element or CDATA does not match and gives null.
         */
        private fun parseText(s: String, name: String): String? {
            val re =
                Regex("<(?:\\w+:)?$name(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?$name>")
            return re.find(s)?.groupValues?.get(1)?.unxml()?.trim()
        }

        /**
         * The named element may have only whitespace before its mcdataURI child. The first match
         * wins, and the text is unescaped and trimmed.
         */
        private fun parseUri(s: String, name: String): String? {
            val re = Regex(
                "<(?:\\w+:)?$name(?:\\s[^>]*)?>\\s*" +
                    "<(?:\\w+:)?mcdataURI>([^<]*)</(?:\\w+:)?mcdataURI>"
            )
            return re.find(s)?.groupValues?.get(1)?.unxml()?.trim()
        }

        /** Minimal resource-list naming one target URI. */
        fun resourceList(target: String): String {
            return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<resource-lists xmlns=\"urn:ietf:params:xml:ns:resource-lists\">" +
                "<list><entry uri=\"${target.xml()}\"/></list></resource-lists>"
        }

        /**
         * '&' is replaced first so that the '&' in the entities added later is not escaped again.
         */
        private fun String.xml() = replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;")

        /**
         * "&amp;" is decoded last, so "&amp;lt;" becomes the literal "&lt;" and not "<".
         */
        private fun String.unxml() = replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"").replace("&apos;", "'").replace("&#34;", "\"")
            .replace("&amp;", "&")
    }

    /**
     * Encodes the request type and request URI of this mcdata-info as XML.
     * @return the XML document of this mcdata-info.
     */
    fun encode(): String {
        val sb = StringBuilder(
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
                "<mcdatainfo xmlns=\"urn:3gpp:ns:mcdataInfo:1.0\"><mcdata-Params>"
        )
        // A null field leaves its element out entirely instead of writing it empty.
        requestType?.let { sb.append("<request-type>").append(it.xml()).append("</request-type>") }
        requestUri?.let {
            sb.append("<mcdata-request-uri type=\"Normal\"><mcdataURI>")
                .append(it.xml()).append("</mcdataURI></mcdata-request-uri>")
        }
        sb.append("</mcdata-Params></mcdatainfo>")
        return sb.toString()
    }

    /**
     * Whether the request type is a group request type.
     * @return true if the request type is [GROUP_SDS] or [GROUP_FD], otherwise false.
     */
    fun isGroup(): Boolean {
        return requestType == GROUP_SDS || requestType == GROUP_FD
    }
}
