/*
 * A suspending job that reads the saved session from the service's vault, which may yield null.
 */
package org.pellenia.mcx.android

import kotlinx.coroutines.CoroutineScope

/** Begin: the session kept in the vault. */
private class BeginStoredLoader(
    private val service: McxService,
) : suspend (CoroutineScope) -> Session? {

    override suspend fun invoke(scope: CoroutineScope) = service.vault.load()
}
