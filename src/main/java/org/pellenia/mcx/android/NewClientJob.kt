/*
 * Collects the client's state flow, handing each value to the service through a collector bound to
 * this client and service.
 */
package org.pellenia.mcx.android

import kotlinx.coroutines.CoroutineScope
import org.pellenia.mcx.core.McxClient

/** Follows the new client's states; the collection does not end. */
private class NewClientJob(
    private val client: McxClient,
    private val service: McxService,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        client.state.collect(NewClientStateCollector(service = service, client = client))
    }
}
