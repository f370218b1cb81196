package org.pellenia.mcx.core.sip

import java.util.Locale

/**
 * A SIP message: its headers in order and its raw body. Header names are compared in canonical
 * lowercase form.
 */
sealed class SipMessage(val headers: List<Header>, val body: ByteArray) {
  abstract fun startLine(): String

  /** First occurrence of header [name], compact forms resolved to their full name. */
  fun header(name: String): String? {
    val want = SipMessage.canonical(name)
    return headers.firstOrNull { SipMessage.canonical(it.name) == want }?.value
  }

  /** All values of a repeatable header: values separated by commas, or repeated headers. */
  fun headerValues(name: String): List<String> {
    val want = SipMessage.canonical(name)
    return headers
      .filter { SipMessage.canonical(it.name) == want }
      .flatMap { SipMessage.splitCommas(it.value) }
  }

  val callId: String?
    get() = header("Call-ID")

  /** CSeq "5239673391 INVITE" -> (5239673391, "INVITE"). */
  val cseq: Pair<Long, String>?
    get() {
      val parts = header("CSeq")?.trim()?.split("\\s+".toRegex()) ?: return null
      if (parts.size != 2) return null
      val n = parts[0].toLongOrNull() ?: return null
      return n to parts[1].uppercase(Locale.ROOT)
    }

  /** The branch parameter of the top Via. */
  val topBranch: String?
    get() = headerValues("Via").firstOrNull()?.let { SipMessage.param(it, "branch") }

  /**
   * Serialises the message. Any Content-Length header is skipped and a fresh one is written from
   * the body's size.
   */
  fun encode(): ByteArray {
    val b = StringBuilder(headers.size * 48 + 256)
    b.append(startLine()).append("\r\n")
    for (h in headers) {
      if (SipMessage.canonical(h.name) == "content-length") continue // written from the body below
      b.append(h.name).append(": ").append(h.value).append("\r\n")
    }
    b.append("Content-Length: ").append(body.size).append("\r\n\r\n")
    val head = b.toString().toByteArray(Charsets.UTF_8)
    return if (body.isEmpty()) head else head + body
  }

  companion object {
    private val compact =
      mapOf(
        "i" to "call-id",
        "m" to "contact",
        "e" to "content-encoding",
        "l" to "content-length",
        "c" to "content-type",
        "f" to "from",
        "s" to "subject",
        "k" to "supported",
        "t" to "to",
        "v" to "via",
      )

    /** Canonical header name: trimmed, lowercase, compact forms resolved. */
    fun canonical(name: String): String {
      val l = name.trim().lowercase(Locale.ROOT)
      return compact[l] ?: l
    }

    /**
     * Splits a header value at commas outside quotes and angle brackets. Each part is trimmed; an
     * empty last part is dropped.
     */
    fun splitCommas(v: String): List<String> {
      val out = ArrayList<String>(1)
      var start = 0
      var depth = 0
      var inQuotes = false
      for (i in v.indices) {
        val c = v[i]
        when {
          c == '"' -> inQuotes = !inQuotes
          inQuotes -> {}
          c == '<' -> depth++
          c == '>' && depth > 0 -> depth--
          c == ',' && depth == 0 -> {
            out += v.substring(start, i).trim()
            start = i + 1
          }
        }
      }
      val last = v.substring(start).trim()
      if (last.isNotEmpty()) out += last
      return out
    }

    /** A param on a From/To/Via ("…>;tag=123") — never on the URI. */
    fun param(v: String, name: String): String? {
      val tail = if (v.contains('>')) v.substringAfterLast('>') else v.substringAfter(';', "")
      for (p in tail.split(';')) {
        val key = p.trim().substringBefore('=')
        val value = p.trim().substringAfter('=', "")
        if (key.equals(name, ignoreCase = true)) return value.trim().trim('"')
      }
      return null
    }

    /** The URI inside the angle brackets of a header value, else the part before the first ';'. */
    fun uri(v: String): String {
      val l = v.indexOf('<')
      val r = v.indexOf('>', l + 1)
      if (l < 0 || r <= l) return v.substringBefore(';').trim()
      return v.substring(l + 1, r)
    }
  }
}
