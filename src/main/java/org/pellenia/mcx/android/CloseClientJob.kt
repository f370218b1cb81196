/*
 * Closes a client as a suspending job run by a coroutine scope.
 */
package org.pellenia.mcx.android

import kotlinx.coroutines.CoroutineScope
import org.pellenia.mcx.core.McxClient

/** Closes the client; a failure is only logged. */
private class CloseClientJob(
    private val client: McxClient,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            client.close()
        } catch (e: Exception) {
            AppLog.failure("client close failed", e)
        }
    }
}
