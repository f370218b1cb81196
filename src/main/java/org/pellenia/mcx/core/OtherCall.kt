package org.pellenia.mcx.core

/** A call on another group, with its urgency, caller and time. */
data class OtherCall(val groupUri: String, val urgency: Urgency, val caller: String?, val atMillis: Long)
