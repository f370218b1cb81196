/*
 * Immutable video screen state holding groups, an optional call and status text.
 */
package org.pellenia.mcx.ui

/**
 * All fields have defaults, so VideoUi() is an empty state with no call and controls disabled.
 */
data class VideoUi(
    /** The video groups. */
    val groups: List<GroupItem> = emptyList(),
    /** The active call, if any. */
    val call: VideoCallUi? = null,
    /** Whether a call can be joined. */
    val canJoin: Boolean = false,
    /** Short status line. */
    val status: String? = null,
    /** Room counters line. */
    val counters: String? = null,
    /** Whether the cam-flip control is enabled. */
    val canFlip: Boolean = false,
)
