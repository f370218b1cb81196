package org.pellenia.mcx.core.sip

/** Thrown when a SIP message cannot be parsed. */
class SipParseException(message: String) : Exception(message)
