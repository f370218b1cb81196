/*
 * Lays out one thread card as a row: a left column stacks a Group or Person label, the thread name
 * and an optional last-message preview, and the right end holds an unread badge. The unread count
 * controls both the name's weight and whether the badge appears.
 */
package org.pellenia.mcx.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Badge
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

internal fun ThreadListCardContent(thread: ThreadItem): @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the text column all width the badge leaves, so long names ellipsize
        // instead of pushing the badge off.
        Column(modifier = Modifier.weight(1.0F)) {
            Text(
                if (thread.group) "Group" else "Person",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelSmall
            )
            // Bold only when unread is above zero: unread 3 gives a bold name and a badge reading
            // 3, unread 0 a normal name and no badge.
            Text(
                thread.name,
                fontWeight = if (thread.unread > 0) FontWeight.Bold else FontWeight.Normal,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium
            )
            // Read once into a local so the null check covers the value passed to Text; null drops
            // the preview line.
            val last = thread.last
            if (last != null) {
                Text(
                    last,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        if (thread.unread > 0) {
            Badge {
                Text(thread.unread.toString())
            }
        }
    }
}
