/*
 * Wraps the service's first registration of a client with a session as a suspending job; the scope
 * it receives goes unused.
 */
package org.pellenia.mcx.android

import kotlinx.coroutines.CoroutineScope
import org.pellenia.mcx.core.McxClient

/** Begin: the client's first registration with the session. */
private class BeginRegisterJob(
    private val service: McxService,
    private val client: McxClient,
    private val session: Session,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        service.firstRegister(client, session)
    }
}
