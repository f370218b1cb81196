/*
 * Queue data from a message; receive reads only position.
 */
package org.pellenia.mcx.core.floor

public data class QueueInfo(
    val position: Int,
    val priority: Int,
)
