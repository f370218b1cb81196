/*
 * Draws a Compose messaging screen that shows either a list of threads or one conversation,
 * depending on whether `state.open` is null. All data comes in through `MessagesUi`, and every
 * user action goes out through `MessagesActions` callbacks. The composables keep only local UI
 * state: the draft text, the id of the message waiting to be saved, and the scroll position.
 * `Conversation` opens system document pickers to attach and to save files. For saving, it stores
 * the message id before launching the create-document picker, so the result callback can pair the
 * chosen uri with that message. `Bubble` renders a single message.
 */
package org.pellenia.mcx.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import org.pellenia.mcx.core.McxClient

@Composable
fun MessagesScreen(state: MessagesUi, actions: MessagesActions, modifier: Modifier = Modifier) {
    // The back handler is registered in both modes and always calls `onBack`, so the caller
    // decides whether back closes the conversation or leaves the screen.
    BackHandler { actions.onBack() }
    val open = state.open
    if (open == null) {
        ThreadList(state, actions, modifier)
    } else {
        Conversation(state, open, actions, modifier)
    }
}

@Composable
private fun ThreadList(ui: MessagesUi, actions: MessagesActions, modifier: Modifier) {
    Column(modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        ScreenHeader("Messages", actions.onBack)
        // A non-null status is shown as small error-coloured text above the content.
        ui.status?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        // The hint sits above the `LazyColumn`, which is still composed with zero items.
        if (ui.threads.isEmpty()) {
            Text(
                "No conversations yet: your groups and people appear here once you are online.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by thread id, so their state follows a thread when the list
            // reorders. Lazy lists reject duplicate keys, so ids must be unique.
            items(ui.threads, key = { it.id }) { thread ->
                Card(
                    modifier = Modifier.fillMaxWidth().clickable { actions.onOpen(thread.id) },
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
                    content = ThreadListCardContent(thread),
                )
            }
        }
    }
}

@Composable
private fun Conversation(ui: MessagesUi, thread: ThreadItem, actions: MessagesActions, modifier: Modifier) {
    // Keying `rememberSaveable` on `thread.id` keeps the draft across recreation but starts an
    // empty draft whenever a different thread is opened.
    var input by rememberSaveable(thread.id) { mutableStateOf("") }
    // Holds the message id between launching the save picker and receiving its result. It uses
    // plain `remember`, so after activity recreation the callback sees null and calls no download.
    var downloadId by remember { mutableStateOf<String?>(null) }
    val pick =
        rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) actions.onAttach(uri)
        }
    val save =
        rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            val id = downloadId
            // The id is cleared before the check, so a cancelled picker (null uri) also discards
            // the pending id.
            downloadId = null
            if (uri != null && id != null) actions.onDownload(id, uri)
        }
    val listState = rememberLazyListState()
    val focus = LocalFocusManager.current
    // Keyed on the item count, so this scrolls to the last index whenever the count changes, for
    // example to index 4 when there are 5 items. Edits to an existing item do not trigger it.
    LaunchedEffect(ui.items.size) {
        if (ui.items.isNotEmpty()) listState.animateScrollToItem(ui.items.size - 1)
    }
    // The guard repeats the Send button's enabled rule because the keyboard's send action reaches
    // here without going through the button. The draft is cleared only after `onSend` has received
    // it.
    fun send() {
        if (ui.canSend && input.isNotBlank()) {
            actions.onSend(input)
            input = ""
        }
    }
    Column(
        modifier.fillMaxSize().imePadding().padding(horizontal = 12.dp),
    ) {
        ScreenHeader(thread.name, actions.onBack)
        ui.status?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
        }
        LazyColumn(
            Modifier.weight(1f)
                .fillMaxWidth()
                .pointerInput(Unit) { detectTapGestures(onTap = { focus.clearFocus() }) },
            state = listState,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The empty-state text is a list item, so it scrolls with the list and is replaced
            // once messages arrive.
            if (ui.items.isEmpty()) {
                item {
                    Text(
                        "No messages yet.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
            // `onSave` is reachable only from bubbles with a non-null `fileName`, so
            // `downloadId` is set before the picker opens. The file name is passed as the
            // suggested document title.
            items(ui.items, key = { it.id }) { message ->
                Bubble(
                    message = message,
                    onSave = {
                        downloadId = message.id
                        save.launch(message.fileName ?: "attachment")
                    },
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(onClick = { pick.launch(arrayOf("*/*")) }, enabled = ui.canSend) { Text("File") }
            // An edit that would exceed the cap is rejected whole, leaving the previous text
            // unchanged. For example, a paste that pushes the size past 8192 bytes is ignored
            // rather than truncated. `toByteArray()` encodes as UTF-8 by default.
            OutlinedTextField(
                value = input,
                // Input is capped at 8192 bytes of UTF-8.
                onValueChange = { if (it.toByteArray().size <= McxClient.MAX_SDS_BYTES) input = it },
                modifier = Modifier.weight(1f),
                placeholder = { Text("Encrypted-only in v1 β") },
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { send() }),
                singleLine = true,
            )
            // The enabled state mirrors the guard in `send`, so a blank draft or `canSend ==
            // false` greys the button out.
            Button(onClick = { send() }, enabled = ui.canSend && input.isNotBlank()) { Text("Send") }
        }
    }
}

@Composable
internal fun Bubble(message: MessageItem, onSave: () -> Unit) {
    // Outgoing messages align to the end of the row and incoming ones to the start.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = if (message.outgoing) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Bubbles never grow wider than 300dp; shorter content keeps them narrower.
        Card(
            modifier = Modifier.widthIn(max = 300.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (message.outgoing) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ),
        ) {
            Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                message.sender?.let { Text(it, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium) }
                message.text?.let { Text(it, style = MaterialTheme.typography.bodyLarge) }
                // The size is appended only when present. For example, "a.pdf" with size "12 KB"
                // gives "File: a.pdf (12 KB)", and a null size gives "File: a.pdf".
                message.fileName?.let { name ->
                    Text(
                        "File: $name${message.fileSize?.let { " ($it)" } ?: ""}",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Because the Save button sits inside the `fileName` block, `canDownload` has
                    // no effect on messages without a file.
                    if (message.canDownload) {
                        TextButton(onClick = onSave) { Text("Save…") }
                    }
                }
                // The footer joins the non-null time and status with two spaces. For example,
                // "10:02" with a null status gives "10:02", and both null gives an empty line. It
                // turns error-coloured when the message has failed.
                Text(
                    listOfNotNull(message.time, message.status).joinToString("  "),
                    color = if (message.failed) {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
