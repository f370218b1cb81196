/*
 * Immutable display state of one video call, with its transmitter and two flags.
 */
package org.pellenia.mcx.ui

data class VideoCallUi(
    val name: String,
    val label: String,
    /** Current transmitter, if any. */
    val transmitter: String?,
    val sending: Boolean,
    val waiting: Boolean,
)
