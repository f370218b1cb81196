package org.pellenia.mcx.ui

/** One conversation. */
data class ThreadItem(
    val id: String,
    val name: String,
    val group: Boolean,
    val last: String? = null,
    val unread: Int = 0,
    val atMillis: Long? = null,
)
