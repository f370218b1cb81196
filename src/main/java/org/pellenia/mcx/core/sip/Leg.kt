/*
 * Immutable record of one leg's own URI, Call-ID, From tag, Via host, Contact and User-Agent
 * strings.
 */
package org.pellenia.mcx.core.sip

data class Leg(
    val ownUri: String,
    val callId: String,
    val fromTag: String,
    val viaHost: String,
    val contact: String,
    val userAgent: String,
)
