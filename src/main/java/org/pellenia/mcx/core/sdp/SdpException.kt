package org.pellenia.mcx.core.sdp

/** An SDP answer this client cannot make sense of or work with. */
class SdpException(message: String) : Exception(message)
