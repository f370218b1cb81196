package org.pellenia.mcx.core.sip

/**
 * Builds the outgoing SIP requests of a [Leg]. The caller picks every identity value (branch,
 * CSeq, instance); this object only assembles the messages.
 */
object Requests {

  /**
   * Headers every request starts with. The Request-URI must not hold a space, CR or LF, which
   * would end the start-line early.
   */
  private fun base(
    method: String,
    ruri: String,
    leg: Leg,
    to: String,
    cseq: Long,
    branch: String,
  ): MutableList<Header> {
    val out =
      mutableListOf(
        Header("Via", "SIP/2.0/TLS ${safeHeaderValue(leg.viaHost)};branch=$branch;rport"),
        Header("Max-Forwards", "70"),
        Header("From", "<${safeHeaderValue(leg.ownUri)}>;tag=${leg.fromTag}"),
        Header("To", safeHeaderValue(to)),
        Header("Call-ID", leg.callId),
        Header("CSeq", "$cseq $method"),
      )
    require(ruri.none { it == ' ' || it == '\r' || it == '\n' }) { "Request-URI" }
    return out
  }

  /**
   * The token as a `Bearer` Authorization header. It must be non-empty and hold only ASCII
   * letters, digits and the allowed separator characters.
   */
  private fun bearer(token: String): Header {
    require(token.isNotEmpty() && token.all { (it.isLetterOrDigit() && it < '\u0080') || it in "-_." }) {
      "the access token is not a JWT"
    }
    return Header("Authorization", "Bearer $token")
  }

  fun register(
    registrar: String,
    leg: Leg,
    cseq: Long,
    branch: String,
    instance: String,
    expires: Int,
    token: String,
  ): SipRequest {
    val headers = base("REGISTER", registrar, leg, "<${leg.ownUri}>", cseq, branch)
    headers += Header("Contact", "<${leg.contact}>;+sip.instance=\"<urn:uuid:$instance>\";reg-id=1")
    headers += Header("Expires", expires.toString())
    headers += Header("Supported", "outbound, path")
    headers += bearer(token)
    headers += Header("User-Agent", safeHeaderValue(leg.userAgent))
    return SipRequest("REGISTER", registrar, headers)
  }

  /** Group INVITE: a multipart body of the SDP offer and the conference-info built for [groupUri]. */
  fun invite(
    psi: String,
    leg: Leg,
    cseq: Long,
    branch: String,
    token: String,
    sdp: String,
    groupUri: String,
  ): SipRequest {
    val headers = base("INVITE", psi, leg, "<$psi>", cseq, branch)
    headers += Header("Contact", "<${leg.contact}>")
    headers += Header("Accept-Contact", MCPTT_ACCEPT_CONTACT)
    headers += bearer(token)
    headers += Header("User-Agent", safeHeaderValue(leg.userAgent))
    headers += Header("Content-Type", "multipart/mixed;boundary=$MULTIPART_BOUNDARY")
    // multipart: the SDP part, then the info part with the default part type.
    val body =
      McpttBody.multipart(sdp, McpttBody.info(groupUri, leg.ownUri)).toByteArray(Charsets.UTF_8)
    return SipRequest("INVITE", psi, headers, body)
  }

  /**
   * INVITE with a caller-built info body. [runningOnly] adds the `Pellenia-Join: running` header.
   */
  fun inviteWith(
    psi: String,
    leg: Leg,
    cseq: Long,
    branch: String,
    token: String,
    sdp: String,
    info: String,
    runningOnly: Boolean = false,
  ): SipRequest {
    val headers = base("INVITE", psi, leg, "<$psi>", cseq, branch)
    headers += Header("Contact", "<${leg.contact}>")
    headers += Header("Accept-Contact", MCPTT_ACCEPT_CONTACT)
    if (runningOnly) headers += Header("Pellenia-Join", "running")
    headers += bearer(token)
    headers += Header("User-Agent", safeHeaderValue(leg.userAgent))
    headers += Header("Content-Type", "multipart/mixed;boundary=$MULTIPART_BOUNDARY")
    // The part type of the info body depends on whether it is an mcvideoinfo document.
    val infoType = if (info.contains("<mcvideoinfo", ignoreCase = false)) MCVIDEO_INFO_TYPE else MCPTT_INFO_TYPE
    val body = McpttBody.multipart(sdp, info, infoType).toByteArray(Charsets.UTF_8)
    return SipRequest("INVITE", psi, headers, body)
  }

  /** PUBLISH of a PIDF presence document with the given Expires. */
  fun publish(
    psi: String,
    leg: Leg,
    cseq: Long,
    branch: String,
    token: String,
    pidf: String,
    expires: Int,
  ): SipRequest {
    val headers = base("PUBLISH", psi, leg, "<${leg.ownUri}>", cseq, branch)
    headers += Header("Event", "presence")
    headers += Header("Expires", expires.toString())
    headers += bearer(token)
    headers += Header("User-Agent", safeHeaderValue(leg.userAgent))
    headers += Header("Content-Type", "application/pidf+xml")
    return SipRequest("PUBLISH", psi, headers, pidf.toByteArray(Charsets.UTF_8))
  }

  /** A MESSAGE request carrying an mcptt-info body. */
  fun message(
    psi: String,
    leg: Leg,
    cseq: Long,
    branch: String,
    token: String,
    info: String,
  ): SipRequest {
    val headers = base("MESSAGE", psi, leg, "<$psi>", cseq, branch)
    headers += bearer(token)
    headers += Header("User-Agent", safeHeaderValue(leg.userAgent))
    headers += Header("Content-Type", MCPTT_INFO_TYPE)
    return SipRequest("MESSAGE", psi, headers, info.toByteArray(Charsets.UTF_8))
  }

  /**
   * A MESSAGE request with a caller-supplied Content-Type and body. Unlike [message] the caller
   * picks the content type and bytes.
   */
  fun dataMessage(
    psi: String,
    leg: Leg,
    cseq: Long,
    branch: String,
    token: String,
    contentType: String,
    body: ByteArray,
  ): SipRequest {
    val headers = base("MESSAGE", psi, leg, "<$psi>", cseq, branch)
    headers += bearer(token)
    headers += Header("User-Agent", safeHeaderValue(leg.userAgent))
    headers += Header("Content-Type", contentType)
    return SipRequest("MESSAGE", psi, headers, body)
  }

  fun ack(ruri: String, leg: Leg, to: String, cseq: Long, branch: String): SipRequest =
    SipRequest("ACK", ruri, base("ACK", ruri, leg, to, cseq, branch))

  /** Ends the dialog; a [reason] adds a Reason header with quotes in the text turned into apostrophes. */
  fun bye(ruri: String, leg: Leg, to: String, cseq: Long, branch: String, reason: String? = null): SipRequest {
    val headers = base("BYE", ruri, leg, to, cseq, branch)
    headers += Header("User-Agent", safeHeaderValue(leg.userAgent))
    if (reason != null) {
      headers += Header("Reason", "SIP;cause=200;text=\"${safeHeaderValue(reason).replace("\"", "'")}\"")
    }
    return SipRequest("BYE", ruri, headers)
  }
}
