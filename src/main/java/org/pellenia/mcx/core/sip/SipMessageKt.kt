package org.pellenia.mcx.core.sip

/**
 * Refuses a value that could end a header line early.
 *
 * CR, LF and NUL are the characters a header value cannot carry, so a caller-supplied value is
 * checked before it is put into a header.
 */
fun safeHeaderValue(v: String): String {
  require(v.none { it == '\r' || it == '\n' || it == '\u0000' }) {
    "a header value may not hold CR, LF or NUL"
  }
  return v
}

/**
 * A response to request [req]: every Via, then the From, dialog, Call-ID and CSeq headers copied
 * from it (a header value without a tag gains [toTag]), followed by [extra].
 */
fun responseTo(
  req: SipRequest,
  code: Int,
  reason: String,
  toTag: String,
  extra: List<Header> = emptyList(),
): SipResponse =
  SipResponse(
    code,
    reason,
    buildList {
      req.headers.filter { SipMessage.canonical(it.name) == "via" }.forEach { add(Header("Via", it.value)) }
      req.header("From")?.let { add(Header("From", it)) }
      req.header("To")?.let {
        add(
          Header("To", if (SipMessage.param(it, "tag") == null) "$it;tag=$toTag" else it),
        )
      }
      req.callId?.let { add(Header("Call-ID", it)) }
      req.header("CSeq")?.let { add(Header("CSeq", it)) }
      addAll(extra)
    },
  )
