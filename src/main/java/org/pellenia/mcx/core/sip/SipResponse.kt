/*
 * Holds one SIP response and renders its status line; headers and body live in SipMessage.
 */
package org.pellenia.mcx.core.sip

/** An immutable SIP response: status [code] and free-text [reason]. */
class SipResponse(
    val code: Int,
    val reason: String,
    headers: List<Header>,
    body: ByteArray = ByteArray(0),
) : SipMessage(headers, body) {

    override fun startLine(): String = "SIP/2.0 $code $reason"

    /**
     * Codes 100 to 199 are provisional; everything from 200 up is final.
     */
    val isFinal: Boolean get() = code >= 200
}
