package org.pellenia.mcx.android

/** A live MCX group as the network reports it (GMS XDM `/groups`). */
data class LiveGroup(val uri: String, val name: String, val members: List<String>)
