package org.pellenia.mcx.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

internal class ConversationSaveAction(
    private val message: MessageItem,
    private val save: ManagedActivityResultLauncher<String, Uri?>,
    private val saving: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // Remember which message is being saved, then ask for the target document.
        saving.value = message.id
        save.launch(message.fileName ?: "file")
    }
}
