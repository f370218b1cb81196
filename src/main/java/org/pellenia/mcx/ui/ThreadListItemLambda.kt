/*
 * Renders one row of a lazy thread list: it looks up its thread by index, shows it in a full-width
 * card, and sends clicks to the shared open callback.
 */
package org.pellenia.mcx.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * One row of the thread list: a full-width card that reports the thread
 * to [MessagesActions] when clicked.
 */
@Composable
internal fun LazyItemScope.ThreadListItem(
    items: List<ThreadItem>,
    actions: MessagesActions,
    index: Int,
) {
    // The index must lie within items, or the lookup throws IndexOutOfBoundsException.
    val item = items[index]
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = ThreadListOpenAction(actions, item)),
        content = ThreadListCardContent(item),
    )
}
