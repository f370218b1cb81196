package org.pellenia.mcx.core

/** A data-service chat line. */
data class DataMessage(
    val id: String,
    val conversation: String,
    val thread: String,
    /** True when this line belongs to a group. */
    val group: Boolean,
    val from: String,
    val outgoing: Boolean,
    val text: String? = null,
    val file: DataFile? = null,
    val atMillis: Long,
    val status: DataStatus,
    val disposition: Int = 0)
