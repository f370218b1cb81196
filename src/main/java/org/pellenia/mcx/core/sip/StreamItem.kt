/*
 * Wraps what SipStreamParser.feed returns: a whole message or a pong.
 */
package org.pellenia.mcx.core.sip

/** One item out of a stream: a completed SIP message, or a keep-alive pong. */
sealed interface StreamItem {
    data class Message(val message: SipMessage) : StreamItem
    data object Pong : StreamItem
}
