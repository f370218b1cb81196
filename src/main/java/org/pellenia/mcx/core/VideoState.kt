package org.pellenia.mcx.core

/** The video leg's floor state and which call kind it carries. */
data class VideoState(
    val groupUri: String,
    val transmission: FloorState,
    val transmitter: String?,
    val kind: CallKind,
    val caller: String? = null,
)
