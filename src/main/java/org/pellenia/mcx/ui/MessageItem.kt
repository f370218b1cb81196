/*
 * Holds the display values for one message row, with time and size already formatted as strings.
 */
package org.pellenia.mcx.ui

import androidx.compose.runtime.Immutable

/**
 * Lets Compose skip recomposing a row when an equal item is passed again.
 */
@Immutable
data class MessageItem(
    val id: String,
    val outgoing: Boolean,
    val sender: String?,
    val text: String?,
    val fileName: String?,
    val fileSize: String?,
    val fileType: String?,
    val canDownload: Boolean,
    val time: String,
    val status: String?,
    val failed: Boolean,
)
