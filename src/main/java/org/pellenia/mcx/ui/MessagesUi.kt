package org.pellenia.mcx.ui

/** State of the Messages screen: thread list, the open thread with its messages, and a status line. */
data class MessagesUi(
    val threads: List<ThreadItem> = emptyList(),
    val open: ThreadItem? = null,
    val items: List<MessageItem> = emptyList(),
    val canSend: Boolean = false,
    val status: String? = null,
)
