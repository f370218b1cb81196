/*
 * A SIP request, whose start-line joins the method, Request-URI and SIP/2.0.
 */
package org.pellenia.mcx.core.sip

class SipRequest(val method: String, val uri: String, headers: List<Header>, body: ByteArray = ByteArray(0)) :
  SipMessage(headers, body) {
  override fun startLine() = "$method $uri SIP/2.0"
}
