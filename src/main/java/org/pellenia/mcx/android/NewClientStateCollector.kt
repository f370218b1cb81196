/*
 * Hands each client state to the service's onClientState, passing the client with every value.
 */
package org.pellenia.mcx.android

import kotlinx.coroutines.flow.FlowCollector
import org.pellenia.mcx.core.ClientState
import org.pellenia.mcx.core.McxClient

/** Hands each client state to the service. */
internal class NewClientStateCollector(
    private val service: McxService,
    private val client: McxClient,
) : FlowCollector<ClientState> {

    /**
     * The flow's emitter waits here until onClientState returns.
     */
    override suspend fun emit(value: ClientState) {
        service.onClientState(client, value)
    }
}
