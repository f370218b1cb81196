package org.pellenia.mcx.ui

import android.net.Uri

import androidx.compose.runtime.Immutable

/** Callbacks for the messages screen. */
@Immutable
class MessagesActions(
    val onOpen: (String) -> Unit,
    val onBack: () -> Unit,
    val onSend: (String) -> Unit,
    val onAttach: (Uri) -> Unit,
    val onDownload: (String, Uri) -> Unit,
)
