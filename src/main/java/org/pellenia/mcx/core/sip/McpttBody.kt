/*
 * Builds and picks apart the MCPTT/MCVideo bodies carried in SIP messages. The info, alert and
 * affiliation builders each return one XML string and pass every interpolated value through xml.
 * multipart wraps an SDP and an info body into MIME parts. On the receiving side, sdpOf and infoOf
 * both go through partOf, which reads the message's Content-Type and returns either the whole body
 * or the matching MIME part. partOf can only split a multipart body when the header's boundary
 * parameter names the delimiter actually used in the body.
 */
package org.pellenia.mcx.core.sip

object McpttBody {
    // Convenience overload: a "chat" session with no indications set.
    fun info(
        groupUri: String,
        callingUser: String,
    ): String =
        info(
            sessionType = "chat",
            requestUri = groupUri,
            callingUser = callingUser,
            emergency = false,
            imminentPeril = false,
            broadcast = false,
            video = false,
        )

    /**
     * Build the `application/vnd.3gpp.mcptt-info+xml` body. XML-escapes all
     * interpolated values. When [emergency] / [imminentPeril] / [broadcast] is
     * true the matching emergency / imminentperil / broadcast indication element
     * is emitted after the calling-user-id element; by default they are false.
     *
     * [video] switches the root element to `mcvideoinfo`, the namespace to
     * `urn:3gpp:ns:mcvideoInfo:1.0` and the element prefix to `mcvideo`.
     */
    @Suppress("LongParameterList")
    fun info(
        sessionType: String,
        requestUri: String,
        callingUser: String,
        emergency: Boolean = false,
        imminentPeril: Boolean = false,
        broadcast: Boolean = false,
        video: Boolean = false,
    ): String {
        // Indications are appended in a fixed order: emergency, then imminent peril, then
        // broadcast. When all three are false the builder stays empty and nothing is inserted.
        val ind = StringBuilder()
        if (emergency) ind.append("<emergency-ind>true</emergency-ind>")
        if (imminentPeril) ind.append("<imminentperil-ind>true</imminentperil-ind>")
        if (broadcast) ind.append("<broadcast-ind>true</broadcast-ind>")
        // A video session carries the mcvideoinfo root; voice keeps mcpttinfo.
        val media = if (video) "mcvideo" else "mcptt"
        // The namespace is chosen together with the prefix, so video=true gives the root
        // <mcvideoinfo xmlns="urn:3gpp:ns:mcvideoInfo:1.0"> with <mcvideoURI> children.
        val ns = if (video) "urn:3gpp:ns:mcvideoInfo:1.0" else "urn:3gpp:ns:mcpttInfo:1.0"
        // Element names are built by concatenation, so "$media-Params" becomes "mcptt-Params".
        // Escaping means a sessionType of "a&b" is emitted as "a&amp;b".
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
            "<${media}info xmlns=\"$ns\">" +
            "<$media-Params>" +
            "<session-type>${xml(sessionType)}</session-type>" +
            "<$media-request-uri type=\"Normal\"><${media}URI>" +
            "${xml(requestUri)}</${media}URI></$media-request-uri>" +
            "<$media-calling-user-id type=\"Normal\"><${media}URI>" +
            "${xml(callingUser)}</${media}URI></$media-calling-user-id>" +
            ind +
            "</$media-Params></${media}info>"
    }

    /**
     * Build a standalone `mcpttinfo` alert body with the group as request-uri
     * and the calling user id, without an SDP part. [raise] true raises an
     * alert, false cancels it. Every interpolated value is XML-escaped like
     * [info]. When [raise] is true the body also carries `emergency-ind`.
     */
    fun alert(
        groupUri: String,
        callingUser: String,
        raise: Boolean,
    ): String {
        // Boolean.toString gives lowercase "true" or "false", which is the text McpttInfo's flag
        // parsing recognises.
        val alertTag = raise.toString()
        // A cancel body has no emergency-ind, so parsing it back gives emergency=false and
        // alert=false.
        val emergency = if (raise) "<emergency-ind>true</emergency-ind>" else ""
        // Unlike info, there is no session-type element, so McpttInfo.parse returns a null
        // sessionType for this body.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
            "<mcpttinfo xmlns=\"urn:3gpp:ns:mcpttInfo:1.0\">" +
            "<mcptt-Params>" +
            "<mcptt-request-uri type=\"Normal\"><mcpttURI>" +
            "${xml(groupUri)}</mcpttURI></mcptt-request-uri>" +
            "<mcptt-calling-user-id type=\"Normal\"><mcpttURI>" +
            "${xml(callingUser)}</mcpttURI></mcptt-calling-user-id>" +
            emergency +
            "<alert-ind>$alertTag</alert-ind>" +
            "</mcptt-Params></mcpttinfo>"
    }

    /**
     * Build a PIDF affiliation body: one `p:affiliation` element per supplied
     * group inside an open presence tuple. With an empty [groups] the
     * `mcpttPI10` element is empty. Unlike [multipart] this has no `--mcx`
     * MIME framing. XML-escaped.
     */
    fun affiliation(
        ownUri: String,
        groups: List<String>,
    ): String {
        // Groups are emitted in list order with no de-duplication, so a repeated group gives
        // repeated elements.
        val entries = StringBuilder()
        for (group in groups) {
            entries.append("<p:affiliation group=\"${xml(group)}\" status=\"affiliated\"/>")
        }
        // The entity attribute carries the escaped own URI, and the tuple id is always "mcx".
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n" +
            "<presence xmlns=\"urn:ietf:params:xml:ns:pidf\" entity=\"${xml(ownUri)}\">" +
            "<tuple id=\"mcx\"><status><basic>open</basic></status>" +
            "<p:mcpttPI10 xmlns:p=\"urn:3gpp:ns:mcpttPresInfo:1.0\">" +
            entries + "</p:mcpttPI10></tuple></presence>"
    }

    /**
     * Joins an SDP and an info body into a multipart payload whose parts are separated by "--mcx"
     * and closed by "--mcx--". Both contents are inserted verbatim, without escaping. infoType
     * defaults to the MCPTT info type, and passing the MCVideo type lets infoOf find the part
     * later.
     */
    fun multipart(
        sdp: String,
        info: String,
        infoType: String = MCPTT_INFO_TYPE,
    ): String {
        // partOf splits on "--" plus the boundary parameter of the Content-Type header, so that
        // header must say boundary=mcx.
        val boundary = MULTIPART_BOUNDARY
        // For sdp "v=0" the first part reads "--mcx\r\nContent-Type:
        // application/sdp\r\n\r\nv=0\r\n", followed by the info part and the "--mcx--\r\n"
        // terminator.
        return "--$boundary\r\nContent-Type: application/sdp\r\n\r\n" +
            "$sdp\r\n--$boundary\r\nContent-Type: $infoType\r\n\r\n$info\r\n--$boundary--\r\n"
    }

    /**
     * The SDP body of a message: the body itself when the content type is
     * `application/sdp`, otherwise the `application/sdp` MIME part of a
     * `multipart/mixed` body. null when neither is present.
     */
    fun sdpOf(msg: SipMessage): String? = partOf(msg, "application/sdp")

    /**
     * The MCPTT/MCVideo info XML of a message: the body itself when the content type
     * is `application/vnd.3gpp.mcptt-info+xml` or `application/vnd.3gpp.mcvideo-info+xml`,
     * otherwise the matching MIME part of a `multipart/mixed` body. null when neither is
     * present. MCPTT is tried first, then MCVideo.
     */
    fun infoOf(msg: SipMessage): String? =
        partOf(msg, MCPTT_INFO_TYPE)
            ?: partOf(msg, MCVIDEO_INFO_TYPE)

    /**
     * Returns the body when its top-level type equals wanted. Otherwise it scans the parts of a
     * multipart/mixed body for one whose Content-Type starts with wanted. It returns null in every
     * other case.
     */
    private fun partOf(
        msg: SipMessage,
        wanted: String,
    ): String? {
        // A body without a Content-Type header is never returned, even when it is non-empty.
        val contentType = msg.header("Content-Type") ?: return null
        // Parameters and case are dropped, so "Multipart/Mixed; boundary=mcx" becomes
        // "multipart/mixed".
        val mime = contentType.substringBefore(';').trim().lowercase()
        // The whole body is decoded as UTF-8 once, and every part is cut from this string.
        val body = String(msg.body, Charsets.UTF_8)
        if (mime == wanted) return body
        if (mime != "multipart/mixed") return null
        // Everything after the first ';' is re-prefixed with ';' and searched for boundary. With
        // no ';' this is just ";", and a multipart body with no boundary yields null.
        val boundary = SipMessage.param(";" + contentType.substringAfter(';', ""), "boundary") ?: return null
        // Splitting also yields the preamble and the trailing "--\r\n" after the closing
        // delimiter. Neither contains a blank line, so the next check skips them.
        for (part in body.split("--$boundary")) {
            // Drops the CRLF that follows a delimiter, so the part's headers start at index 0.
            val p = part.removePrefix("\r\n")
            // This is the index of the blank line between headers and content. A piece without one
            // is not treated as a part.
            val split = p.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            // Headers are lowercased, so "Content-Type:" matches regardless of case. startsWith
            // lets "application/sdp; charset=utf-8" still match wanted.
            if (p.substring(0, split).lowercase().lines().any {
                    it.startsWith("content-type:") &&
                        it.substringAfter(':').trim().startsWith(
                            wanted,
                        )
                }
            ) {
                // Content starts after the four separator characters, and the CRLF before the next
                // delimiter is removed. The multipart example above yields exactly "v=0".
                return p.substring(split + 4).removeSuffix("\r\n")
            }
        }
        // A multipart body with no part of the wanted type falls through to here.
        return null
    }

    /**
     * "&" is replaced first so the entities made by later replacements are not escaped again:
     * "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    private fun xml(value: String): String =
        value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")
}
