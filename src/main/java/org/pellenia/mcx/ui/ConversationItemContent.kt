/*
 * Builds the body of each lazy conversation list row: it looks up the message at the index and
 * draws it as a Bubble with its own save action.
 */
package org.pellenia.mcx.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * The save action is rebuilt only when the message or launcher changes, and the index must lie
 * within items.
 */
fun ConversationItemContent(
    items: List<MessageItem>,
    save: ManagedActivityResultLauncher<String, Uri?>,
    saving: MutableState<String?>
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val item = items[index]
    val onSave = remember(item, save) { ConversationSaveAction(item, save, saving) }
    Bubble(item, onSave)
}
