package org.pellenia.mcx.ui

/**
 * Sidebar list item. [joined] = we're on this group's call.
 * [listening] = we receive its floor traffic. [selected] = we're viewing it (drives the highlight).
 * [canJoin] = joining is offered now.
 */
data class GroupItem(
    val uri: String,
    val name: String,
    val joined: Boolean,
    val canJoin: Boolean,
    val listening: Boolean = true,
    val selected: Boolean = false,
)
